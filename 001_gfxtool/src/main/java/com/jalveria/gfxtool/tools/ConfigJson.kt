/*
 * Keeps a table of integer settings per application, mirrored to a JSON file in the external cache
 * directory and to a Firestore document in "users" keyed by the signed-in user's uid. Assigning
 * context loads the file. If the file is missing, it pulls the Firestore document instead, fills
 * the table, notifies the listener and writes the file. putAsync edits the table and marks it
 * changed. applyConfig later uploads the table and rewrites the file on an IO coroutine, then runs
 * its callback. Reads go through value and loadCollection.
 */
package com.jalveria.gfxtool.tools

import android.content.Context
import com.google.firebase.auth.FirebaseUser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream

/**
 * The private constructor makes the lazily created single_instance the only way to obtain this
 * class.
 */
class ConfigJson private constructor() {

    interface SynchronizingConfigListener {
        fun complete()
    }

    companion object {
        val single_instance by lazy { ConfigJson() }
        private const val fileName = "/config"
    }

    /**
     * Outer key is an application name; the inner map goes from method name to its integer value.
     */
    private val attributes by lazy{ HashMap<String, HashMap<String, Int>>() }
    /**
     * Set by putAsync; while false, applyConfig skips the upload and the file write.
     */
    private var containsChanges = false

    /**
     * Assigning a context loads the config at once, so the context needs an external cache
     * directory or loadConfig throws.
     */
    var context: Context? = null
        set(value) {
            field = value
            loadConfig()
        }

    var synchronizingConfigListener: SynchronizingConfigListener? = null

    private fun loadConfig() {
        val configFilePath = context!!.externalCacheDir!!.absolutePath + "/$fileName"
        val configFile = File(configFilePath)
        if (configFile.exists()) {
            // The file is an object of objects. For example, {"com":{"fps":60}} yields
            // attributes["com"] = {"fps": 60}. getInt throws on a value that is not numeric.
            val stringKey = configFile.inputStream().use { String(it.readBytes()) }
            val json = JSONObject(stringKey)

            for (key in json.keys()) {
                val configItem = HashMap<String, Int>()
                val subObject = json.getJSONObject(key)

                for (subKey in subObject.keys()) {
                    configItem[subKey] = subObject.getInt(subKey)
                }

                attributes[key] = configItem
            }
        }
        else{ firebaseAuth.currentUser?.apply{ synchronizingConfig(this) } }
    }

    /**
     * Firestore returns integers as Long, hence the cast and toInt below. A field that is not a
     * map becomes an empty entry.
     */
    fun synchronizingConfig(currentUser: FirebaseUser) {
        firebaseFirestore.collection("users").document(currentUser.uid).get().addOnSuccessListener {
            if (it.exists()) {
                it.data?.apply {
                    for (key in keys) {
                        val hashMap = HashMap<String, Int>()
                        val subData = (this[key] as? HashMap<String, Any>) ?: hashMapOf()

                        subData.keys.forEach { subKey -> hashMap[subKey] = (subData[subKey] as Long).toInt() }

                        attributes[key] = hashMap
                    }
                }

                // The listener fires before the cache file is written, once the table is filled.
                synchronizingConfigListener?.complete()

                //write local file
                val configFilePath = context!!.externalCacheDir!!.absolutePath + "$fileName"
                FileOutputStream(configFilePath).use { fileOutputStream ->
                    val json = JSONObject()

                    attributes.forEach { (key, value) ->
                        val sub = JSONObject()
                        value.forEach { (subKey, subValue) -> sub.put(subKey, subValue) }

                        json.put(key, sub)
                    }

                    fileOutputStream.write(json.toString().toByteArray())
                }
            }
        }
    }

    /**
     * func runs on an IO thread in every case, so it must not touch views directly.
     */
    fun applyConfig(func: () -> Unit): Job = GlobalScope.launch(Dispatchers.IO) {
        if (!containsChanges) {
            func()
            return@launch
        }

        val configFilePath = context!!.externalCacheDir!!.absolutePath + "$fileName"

        val json = JSONObject()

        // await suspends until each Firestore set completes, so func runs after the upload. A
        // failed upload leaves the cache file and func to go on.
        val mCurrentUser = firebaseAuth.currentUser

        attributes.forEach { (key, value) ->
            val sub = JSONObject()
            value.forEach { (subKey, subValue) -> sub.put(subKey, subValue) }

            json.put(key, sub)

            //Upsert
            mCurrentUser?.apply { runCatching { firebaseFirestore.collection("users").document(uid).set(attributes).await() } }
        }

        // The cache file is truncated only once the upload is over, so it is never left empty.
        FileOutputStream(configFilePath).use { fileOutputStream ->
            fileOutputStream.write(json.toString().toByteArray())
        }

        func()
    }

    fun loadCollection(applicationSelected: String, result: (HashMap<String, Int>)->Unit)
    {
        // Dots are stripped before lookup, so "com.example.game" is read under the key
        // "comexamplegame".
        val applicationName = applicationSelected.replace("[.]".toRegex(),"")

        if(attributes.containsKey(applicationName)) result(attributes[applicationName]!!)
        else result(hashMapOf())
    }

    /**
     * Returns 0 for an unknown application or an unknown method.
     */
    fun value(applicationName: String, methodName: String)
            = if(attributes.containsKey(applicationName)) attributes[applicationName]?.get(methodName)?: 0 else 0

    fun putAsync(applicationName: String, methodName: String, methodValue: Int)
    {
        if(attributes.containsKey(applicationName))
        {
            // Storing an equal value is a no-op and leaves containsChanges as it was.
            if(attributes[applicationName]!![methodName] == methodValue) return

            attributes[applicationName]?.set(methodName, methodValue)

            containsChanges = true
        }
        else {
            // A new application gets an empty map first, so the set below has a target.
            attributes[applicationName] = hashMapOf()
            containsChanges = true
            attributes[applicationName]?.set(methodName, methodValue)
        }
    }
}
