/*
 * Downloads named file parts over HTTPS into external storage, with resume, pause and stop.
 * OBBDownloader keeps Part objects in a map keyed by tag, start() launches each part that is
 * allowed and not yet complete, and downloadIsRunning() reports whether any part is active. Each
 * Part copies its data in an IO coroutine on the shared scope and records a companion status code
 * in downloadingStatus. It posts status and progress to optional listeners on the main dispatcher.
 * Pausing parks the copy loop on a Mutex created locked, which stop() or resume() unlocks.
 */
package com.jalveria.gfxtool.downloader

import android.content.Context
import android.os.Environment
import android.util.Log
import com.jalveria.gfxtool.tools.TAG
import java.io.File
import java.io.FileOutputStream
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

class OBBDownloader(private val applicationContext: Context, val applicationPackage: String, private val scope: CoroutineScope) {
    lateinit var version:String

    var releaseDate:Long = -1
    /**
     * Putting a part under an existing tag replaces the earlier one.
     */
    val partHashMap: HashMap<String, Part> by lazy { HashMap() }

    fun downloadIsRunning(): Boolean {

        partHashMap.values.forEach {
            if (it.isRunning()) {
                return true
            }
        }

        return false
    }

    fun start() {
        partHashMap.values.forEach {
            if (it.isAllowedDownload()) {
                Log.d(TAG,it.tagName+" allowed")
                it.start()
            } else {
                Log.d(TAG,it.tagName+" not allowed")
            }
        }
    }

    fun put(tag: String, part: Part) {
        this.partHashMap[tag] = part
    }

    /**
     * Only listeners are dropped; parts stay in the map and running transfers continue.
     */
    fun clear() {
        partHashMap.values.forEach {
            it.clearListeners()
        }
    }

    @Suppress("ReplacePutWithAssignment")
    inner class Part(val tagName: String, private val metadata: MetaData) {

        /**
         * Created locked so await() suspends; each unlock lets one waiting lock() through, which
         * leaves the mutex held again for the next pause.
         */
        private val mutex = Mutex(true)

        var allowedDownload:Boolean = false

        private var isRunning:Boolean = false


        /**
         * A missing file has length 0, so it counts as complete only when metadata.length is 0.
         */
        private fun isComplete():Boolean {
            return getPartFile(metadata.name).length() == metadata.length
        }


        private var downloadingLength:Long = 0

        fun isAllowedDownload():Boolean {
            return this.allowedDownload && !isComplete()
        }

        fun clearListeners() {
            statusListener = null
            progressListener = null
        }

        /**
         * Assigning a listener publishes current progress at once, so it sees state before the
         * next chunk; statusListener does the same with the status.
         */
        var progressListener: ((part: Part, downloadLength: Long, percentage: Long) -> Unit)? = null
            set(value) {
                field = value
                publishProgress()
            }

        fun isRunning():Boolean {
            return this.isRunning
        }

        // suspends while paused until stop() or resume() releases the lock
        internal suspend fun await() {
            mutex.lock()
        }


        var statusListener: ((part: Part, status: Int) -> Unit)? = null
            set(value) {
                field = value
                publishStatus(this.downloadingStatus)
            }

        val file: File by lazy {
            getPartFile(metadata.name)
        }

        val totalLength:Long get() { return metadata.length }

        var downloadingStatus : Int= STATUS_UNCALLED
            private set


        @Suppress("BlockingMethodInNonBlockingContext")
        fun start() {
            // isRunning is cleared by the completion handler, so start() can run again after a
            // transfer ends.
            if (isRunning) {
                return
            }

            isRunning = true

            scope.launch (Dispatchers.IO) {
                publishStatus(STATUS_START)
                try {
                    publishStatus(STATUS_RUNNING)

                    val con: HttpsURLConnection = metadata.url.openConnection() as HttpsURLConnection

                    // resume from the end of an existing partial file

                    if (file.exists()) {
                        if (isComplete()) {
                            return@launch
                        }
                        // Asks for the rest of the file, e.g. a 3000000-byte partial file sends
                        // bytes=3000000-.
                        con.setRequestProperty("Range", "bytes=" + (file.length()) + "-")
                    }

                    // request complete because response code is okay
                    // in detail, 200 means overwriting and 206 means resuming

                    val outputStream: FileOutputStream = when(con.responseCode) {
                        // Any other code reports STATUS_FAILURE and ends without opening the
                        // output file.
                        200 -> FileOutputStream(file, false)
                        206 -> FileOutputStream(file, true)
                        else -> {
                            downloadingFail()
                            con.disconnect()
                            return@launch
                        }
                    }
                    outputStream.use { output ->
                        con.inputStream.use { input ->
                            val buffer = ByteArray(1024 * 8)
                            var byteTranser = input.read(buffer)
                            while (byteTranser != -1) {
                                // Stop and pause are checked between 8 KiB chunks; a stop keeps
                                // the bytes already written, so a later start() requests only the
                                // remainder.
                                if (downloadingStatus == STATUS_STOP) {
                                    con.disconnect()
                                    publishStatus(STATUS_STOP)
                                    return@use
                                }
                                if (downloadingStatus == STATUS_PAUSE) {
                                    publishStatus(STATUS_PAUSE)
                                    // After a stop during the pause, this chunk is still written
                                    // and the loop ends at the next check.
                                    await()
                                    if(downloadingStatus != STATUS_STOP) {
                                        publishStatus(STATUS_RUNNING)
                                    }
                                }
                                output.write(buffer, 0, byteTranser)
                                // Adds to whatever downloadingLength already holds, which
                                // notifyComplete() sets from the file size.
                                downloadingLength += byteTranser
                                publishProgress()
                                byteTranser = input.read(buffer)
                            }
                            publishStatus(STATUS_COMPLETE)
                        }
                    }
                    con.disconnect()
                } catch (ex: Exception) {
                    // Any exception, including an I/O error mid-copy, is reported as
                    // STATUS_FAILURE.
                    isRunning = false
                    downloadingFail()
                }
            }.invokeOnCompletion { isRunning = false }
        }

        internal fun downloadingFail() {
            publishStatus(STATUS_FAILURE)
        }

        fun stop() {
            downloadingStatus = STATUS_STOP
            // Mutex.unlock() throws on an unlocked mutex, hence the check; unlocking lets a paused
            // loop wake and see STATUS_STOP.
            if (mutex.isLocked) {
                mutex.unlock()
            }
        }

        fun pause() {
            downloadingStatus = STATUS_PAUSE
        }

        fun resume() {
            downloadingStatus = STATUS_RUNNING
            if (mutex.isLocked) {
                mutex.unlock()
            }
        }

        internal fun getPartFile(fileName: String): File {

            // The "apk" tag goes under the external cache dir as cache/package/apk/name; other
            // tags go under external storage as Android/tag/package/name.
            val folder: File = if (tagName == "apk") {
                val path: String = applicationContext.externalCacheDir!!.absolutePath + "/" + applicationPackage + "/" + tagName
                File(path)
            } else {
                val path: String = Environment.getExternalStorageDirectory().absolutePath + "/Android/" + tagName + "/" + applicationPackage
                File(path)
            }


            folder.mkdirs()

            val file: String = folder.absolutePath + "/" + fileName
            return File(file)
        }

        fun notifyComplete(): Part {
            // Syncs state from disk without notifying listeners: a file of exactly totalLength
            // bytes marks the part complete, anything else resets it to STATUS_UNCALLED.
            downloadingLength = file.let { if (it.exists()) it.length() else 0L }
            downloadingStatus = if (downloadingLength == totalLength) STATUS_COMPLETE else STATUS_UNCALLED
            return this
        }

        internal fun publishStatus(status: Int) {

            // Status is stored on the calling thread but listeners run later on the main
            // dispatcher, so downloadingStatus may already be newer than the status delivered.
            downloadingStatus = status
            scope.launch (Dispatchers.Main) {
                statusListener?.invoke(this@Part, status)
            }
        }

        internal fun publishProgress() {
            val percentage = calculatePercentage(downloadingLength, metadata.length)
            scope.launch (Dispatchers.Main) {
                progressListener?.invoke(this@Part, downloadingLength, percentage)
            }
        }

        fun delete() {
            stop()
            val _obbFolder: File = File(applicationContext.externalCacheDir?.absolutePath+"/"+applicationPackage+"/"+tagName)
            _obbFolder.listFiles()?.forEach {
                it.delete()
            }

            _obbFolder.delete()
            publishStatus(STATUS_DELETE_COMPLETE)
        }

    }

    private fun calculatePercentage(obtained: Long, total: Long): Long {
        // Truncates toward zero, e.g. 2500 of 10000 bytes gives 25; a total of 0 makes the
        // division throw ArithmeticException.
        return obtained * 100 / total
    }

    data class MetaData(
        val url: URL,
        val length: Long,
        val name:String
    )

    companion object {
        const val STATUS_STOP = 0
        const val STATUS_PAUSE = 1
        const val STATUS_RUNNING = 2
        const val STATUS_COMPLETE = 3
        const val STATUS_UNCALLED = 4
        const val STATUS_FAILURE = 5
        const val STATUS_START = 6
        const val STATUS_DELETE_COMPLETE = 7

    }

}
