// Replacement for the Firebase Realtime Database: the whole tree is one JSON file,
// <firebase.dir>/database.json, read on each single-value event.
package com.google.firebase.database

import com.google.firebase.firebaseFile
import com.google.firebase.fromJson
import org.json.JSONObject

class FirebaseDatabase private constructor() {
    val reference = DatabaseReference(emptyList())

    companion object {
        private val shared by lazy { FirebaseDatabase() }
        @JvmStatic fun getInstance() = shared
    }
}

class DatabaseReference internal constructor(private val path: List<String>) {
    fun child(pathString: String) = DatabaseReference(path + pathString.split('/').filter { it.isNotEmpty() })

    fun addListenerForSingleValueEvent(listener: ValueEventListener) {
        val tree = try {
            val file = firebaseFile("database.json")
            if (file.exists()) fromJson(JSONObject(file.readText())) else null
        } catch (e: Exception) {
            listener.onCancelled(DatabaseError(e.toString()))
            return
        }
        listener.onDataChange(path.fold(DataSnapshot(tree)) { snapshot, key -> snapshot.child(key) })
    }
}

class DataSnapshot internal constructor(private val value: Any?) {
    fun child(path: String): DataSnapshot =
        DataSnapshot(path.split('/').fold(value) { node, key -> (node as? Map<*, *>)?.get(key) })

    /** Whole numbers are stored as Long; an Int is asked for as the game config's fields are. */
    @Suppress("UNCHECKED_CAST")
    fun <T> getValue(valueType: Class<T>): T? =
        (if (valueType == Int::class.java && value is Number) value.toInt() else value) as T?
}

class DatabaseError internal constructor(val message: String)

interface ValueEventListener {
    fun onDataChange(snapshot: DataSnapshot)
    fun onCancelled(error: DatabaseError)
}
