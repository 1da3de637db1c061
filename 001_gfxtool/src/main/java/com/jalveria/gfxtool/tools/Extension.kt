/*
 * Shared helpers: lazily created Firebase singletons, toast, snackbar and log shortcuts, byte-size
 * formatting and fragment view lookup, plus the log tag, the engine preference keys and the
 * currentVersion that EngineLoader compares against.
 */
package com.jalveria.gfxtool.tools

import android.content.Context
import android.graphics.Color
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.annotation.IdRes
import androidx.fragment.app.Fragment
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import java.text.DecimalFormat
import kotlin.math.log10
import kotlin.math.pow

val firebaseFirestore: FirebaseFirestore by lazy { FirebaseFirestore.getInstance() }
val firebaseStorage: FirebaseStorage by lazy { FirebaseStorage.getInstance() }
val firebaseAuth: FirebaseAuth by lazy { FirebaseAuth.getInstance() }

fun Context.toast(text: String, length: Int = Toast.LENGTH_SHORT) =
        Toast.makeText(this, text, length).apply { show() }

/**
 * With an exception the message is logged as an error with its stack trace; without one it is
 * logged at debug level, both under TAG.
 */
fun puts(message: Any = "exception", ex: Throwable? = null) {
    val msg = message.toString()
    if (ex != null)
        Log.e(TAG, msg, ex)
    else
        Log.d(TAG, msg)
}

fun View.snack(text: String,
               actionText: String,
               length: Int = Snackbar.LENGTH_LONG,
               action: () -> Unit) {
    Snackbar.make(this, text, length).setAction(actionText) { action() }.apply {
        setActionTextColor(Color.RED)
        show()
    }
}

/** data space calculate **/
val Long.readableSize: String
    get() {
        // Zero is handled first because log10(0) is negative infinity.
        if (this == 0L) return ""
        val units = arrayOf("B", "KB", "MB", "GB", "TB")
        // Computes the 1024-power group, so 1536 gives about 1.06, which becomes 1; 1536/1024 =
        // 1.5, so the result is "1.5 KB".
        val digitGroups = (log10(this.toDouble()) / log10(1024.0)).toInt()
        val format = DecimalFormat("#,##0.#").run {
            return@run format(this@readableSize / 1024.0.pow(digitGroups.toDouble()))
        }
        return "$format ${units[digitGroups]}"
    }

/**
 * requireView throws if the fragment's view has not been created yet.
 */
fun <T : View> Fragment.findViewById(@IdRes id: Int): T = requireView().findViewById(id)

const val TAG = "TAGx"
const val ENGINE_CODE = "engineVersion"
const val ENGINE_PATH = "engineStoredPath"

const val currentVersion = 2
