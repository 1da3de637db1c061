/*
 * Opens the system installer on a downloaded apk: install wraps the file in a content uri and
 * grants the installer read access to it.
 */
package com.jalveria.gfxtool.tools

import android.app.Activity
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File

/**
 * Hands a downloaded apk to the system installer through the manifest's FileProvider.
 */
class Installing(private val file: File, private val activity: Activity) {

    fun install() {
        // The authority must match the manifest's provider, or getUriForFile throws.
        val uri = FileProvider.getUriForFile(activity, activity.packageName + ".provider", file)
        activity.startActivity(
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        )
    }
}
