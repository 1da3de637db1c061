/*
 * Turns a one-shot Realtime Database read into a suspend call.
 */
package com.jalveria.gfxtool.tools

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Resumes with a DataSnapshot on success or with a DatabaseError on cancellation, so callers must
 * check the type of the returned Any?.
 */
suspend fun DatabaseReference.singleValueEvent() =
    suspendCoroutine<Any?> { continuation->
        addListenerForSingleValueEvent(object : ValueEventListener{
            override fun onCancelled(error: DatabaseError) {
                continuation.resume(error)
            }

            override fun onDataChange(snapshot: DataSnapshot) {
                continuation.resume(snapshot)
            }
        })
    }
