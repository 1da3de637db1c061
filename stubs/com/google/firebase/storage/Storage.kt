// Replacement for Cloud Storage: an object is the plain file <firebase.dir>/storage/<path>.
package com.google.firebase.storage

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.firebaseFile
import java.io.FileNotFoundException
import java.io.InputStream

class FirebaseStorage private constructor() {
    val reference = StorageReference("")

    companion object {
        private val shared by lazy { FirebaseStorage() }
        @JvmStatic fun getInstance() = shared
    }
}

class StorageReference internal constructor(private val path: String) {
    fun child(pathString: String) = StorageReference(if (path.isEmpty()) pathString else "$path/$pathString")

    /** Opens the object for reading; a missing object fails the task. */
    val stream: Task<StreamDownloadTask.TaskSnapshot>
        get() {
            val source = TaskCompletionSource<StreamDownloadTask.TaskSnapshot>()
            val file = firebaseFile("storage/$path")
            if (file.isFile) source.setResult(StreamDownloadTask.TaskSnapshot(source.task, file.inputStream(), file.length()))
            else source.setException(FileNotFoundException("no object at $path"))
            return source.task
        }
}

object StreamDownloadTask {
    class TaskSnapshot internal constructor(val task: Task<TaskSnapshot>, val stream: InputStream, val totalByteCount: Long)
}
