/*
 * Keeps a per-id "complete" flag in a JSON object that is mirrored to a file named downloads under
 * the external cache directory. The single instance reads that file once when it is built.
 * isComplete reads only the in-memory object. notifyComplete changes the object, then rewrites the
 * whole file on the IO dispatcher and suspends until the write ends.
 */
package com.jalveria.gfxtool.tools

import android.content.Context
import android.text.TextUtils
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.FileReader
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import org.json.JSONException
import org.json.JSONObject

/**
 * The constructor is private, so instances come only from instance().
 */
class DownloaderJson private constructor(context: Context) {

    companion object {
        private var downloaderJson: DownloaderJson? = null
        /**
         * Only the first caller's context is used; later calls return the same object and ignore
         * their context.
         */
        fun instance(context: Context): DownloaderJson {
            if (downloaderJson == null)
                downloaderJson = DownloaderJson(context)
            return downloaderJson!!
        }
    }

    private val mainObject: JSONObject
    /**
     * Construction throws if externalCacheDir is null.
     */
    private val filePath = "${context.externalCacheDir!!.absolutePath}/downloads"

    init {
        val file = File(filePath)
        val builder = StringBuilder()
        if (file.exists())
            try {
                // Lines are joined without separators, which is harmless for JSON because newlines
                // are only whitespace there.
                BufferedReader(FileReader(file)).use { bfr ->
                    var line = bfr.readLine()
                    while (line != null) {
                        builder.append(line)
                        line = bfr.readLine()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        // An unreadable or corrupt file is discarded and replaced by an empty object
        if (TextUtils.isEmpty(builder))
            mainObject = JSONObject()
        else {
            mainObject = try {
                JSONObject(builder.toString())
            } catch (e: JSONException) {
                file.delete()
                JSONObject()
            }
        }
    }

    /**
     * Returns false when the id is missing or has no "complete" key; for {"a":{"complete":true}},
     * "a" gives true and "b" gives false.
     */
    fun isComplete(id: String) =
            if (mainObject.has(id)) {
                val pObject = mainObject.getJSONObject(id)
                when (pObject.has("complete")) {
                    true -> pObject.getBoolean("complete")
                    else -> false
                }
            } else false

    /**
     * Replaces any earlier entry for the id with {"complete":true}.
     */
    suspend fun notifyComplete(id: String) {
        val itemObject = JSONObject()
        itemObject.put("complete", true)
        mainObject.put(id, itemObject)
        applyChangesAsync().await()
    }

    /**
     * Overwrites the file with the full current object, not just the changed entry.
     */
    private fun applyChangesAsync(): Deferred<Unit> = GlobalScope.async(Dispatchers.IO) {
        FileOutputStream(filePath).apply {
            write(mainObject.toString().toByteArray())
            close()
        }
    }
}
