// Stand-in support for the Firebase replacements (Firestore, Storage, Realtime Database): they keep
// their data in files under one folder, set by the system property "firebase.dir".
package com.google.firebase

import org.json.JSONArray
import org.json.JSONObject
import java.io.File

internal fun firebaseFile(path: String) = File(System.getProperty("firebase.dir", "firebase"), path)

/** JSON as Firebase hands it out: whole numbers as Long, objects as HashMap, arrays as ArrayList. */
internal fun fromJson(value: Any?): Any? = when (value) {
    is JSONObject -> HashMap<String, Any?>().also { map -> value.keys().forEach { map[it] = fromJson(value.get(it)) } }
    is JSONArray -> ArrayList<Any?>().also { list -> for (i in 0 until value.length()) list.add(fromJson(value.get(i))) }
    is Int -> value.toLong()
    JSONObject.NULL -> null
    else -> value
}
