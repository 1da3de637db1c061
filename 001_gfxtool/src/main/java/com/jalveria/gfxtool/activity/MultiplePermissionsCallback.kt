/*
 * Reacts to the result of a multiple-permission request: when the activity's check extension on
 * the grant map passes with IsGranted, it dismisses the storage dialog and builds the Google login
 * dialog; otherwise it finishes the activity.
 */
package com.jalveria.gfxtool.activity

import androidx.activity.result.ActivityResultCallback

internal class MultiplePermissionsCallback(private val activity: MainActivity) : ActivityResultCallback<Map<String, Boolean>> {
    override fun onActivityResult(map: Map<String, Boolean>) {
        if (with(activity) { map.check(IsGranted) }) {
            activity.storageDialog.dismiss()
            activity.googleLoginDialog.build()
        } else {
            activity.finish()
        }
    }
}
