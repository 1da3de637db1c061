/*
 * Runs startup checks: a denied storage permission shows the storage dialog; otherwise a
 * signed-out user gets the Google sign-in dialog.
 */
package com.jalveria.gfxtool.activity

import android.Manifest
import android.content.Context

import com.jalveria.gfxtool.tools.firebaseAuth

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class StartupChecks(private val activity: MainActivity) {

    suspend fun run() {
        if (activity.isDenied(Manifest.permission.WRITE_EXTERNAL_STORAGE) || activity.isDenied(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            // Dialogs are built on the main thread, whatever context calls run.
            withContext(Dispatchers.Main) {
                activity.storageDialog.build()
            }
        } else if (firebaseAuth.currentUser == null) {
            // Defaults to true, so the prompt appears until the flag is stored false.
            if (activity.getSharedPreferences("Settings", Context.MODE_PRIVATE).getBoolean("showGoogleSignIn", true)) {
                withContext(Dispatchers.Main) {
                    activity.googleLoginDialog.build()
                }
            }
        }
    }
}
