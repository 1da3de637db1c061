// Replacement for Cloud Firestore: a document is the JSON file <firebase.dir>/firestore/<collection>/<document>.json;
// set() replaces it in one step (written beside it, then moved over it), get() reads it. Tasks are real play-services Tasks.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.firebaseFile
import com.google.firebase.fromJson
import org.json.JSONObject
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption

enum class Source { DEFAULT, SERVER, CACHE }

class FirebaseFirestore private constructor() {
    fun collection(collectionPath: String) = CollectionReference(collectionPath)

    companion object {
        private val shared by lazy { FirebaseFirestore() }
        @JvmStatic fun getInstance() = shared
    }
}

class CollectionReference internal constructor(private val path: String) {
    fun document(documentPath: String) = DocumentReference("$path/$documentPath")
}

class DocumentReference internal constructor(path: String) {
    private val file = firebaseFile("firestore/$path.json")

    fun get(source: Source = Source.DEFAULT): Task<DocumentSnapshot> = try {
        @Suppress("UNCHECKED_CAST")
        Tasks.forResult(DocumentSnapshot(if (file.exists()) fromJson(JSONObject(file.readText())) as Map<String, Any> else null))
    } catch (e: Exception) {
        Tasks.forException(e)
    }

    fun set(data: Any): Task<Void> = try {
        file.parentFile?.mkdirs()
        val next = File(file.path + ".next").apply { writeText(JSONObject(data as Map<*, *>).toString()) }
        Files.move(next.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        Tasks.forResult(null)
    } catch (e: Exception) {
        Tasks.forException(e)
    }
}

class DocumentSnapshot internal constructor(val data: Map<String, Any>?) {
    fun exists() = data != null
}
