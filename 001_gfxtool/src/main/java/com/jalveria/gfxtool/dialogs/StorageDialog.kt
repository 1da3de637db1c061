/*
 * Shows a storage-permission dialog anchored to the bottom of the screen. build() launches a
 * coroutine in the given lifecycle scope that inflates the layout on the main dispatcher and wires
 * the allow button to the activity's multiple-permission launcher. It also makes the back key
 * finish the activity, styles the window, and calls show() last on the main dispatcher. The layout
 * must be set before findViewById looks up the allow button.
 */
package com.jalveria.gfxtool.dialogs

import android.Manifest
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.KeyEvent
import android.view.WindowManager
import androidx.lifecycle.LifecycleCoroutineScope
import com.google.android.material.button.MaterialButton
import com.jalveria.gfxtool.R
import com.jalveria.gfxtool.activity.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Suppress("DEPRECATION")
class StorageDialog(private val mainActivity: MainActivity, private val lifecycle: LifecycleCoroutineScope) : Dialog(mainActivity) {

    fun build(): Job = lifecycle.launch(Dispatchers.Default) {
        this@StorageDialog.setCanceledOnTouchOutside(false)
        withContext(Dispatchers.Main) { this@StorageDialog.setContentView(R.layout.external_storage_dialog)}

        this@StorageDialog.findViewById<MaterialButton>(R.id.allow).setOnClickListener {
            // The dialog does not dismiss itself here; any reaction to the grant result belongs to
            // mainActivity.multiplePermissions.
            mainActivity.multiplePermissions.launch(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE))
        }
        // Back key closes the whole activity instead of only the dialog
        this@StorageDialog.setOnKeyListener { _, keycode, _ ->
            when (keycode){
                KeyEvent.KEYCODE_BACK -> {
                    mainActivity.finish()
                    true
                }
                else -> false
            }
        }

        this@StorageDialog.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // A fresh LayoutParams copies the current attributes first, so only the size and
            // gravity change: full width, content height, pinned to the bottom edge.
            attributes = WindowManager.LayoutParams().apply {
                copyFrom(attributes)
                width = WindowManager.LayoutParams.MATCH_PARENT
                height = WindowManager.LayoutParams.WRAP_CONTENT
                gravity = Gravity.BOTTOM
            }
        }
        withContext(Dispatchers.Main) { this@StorageDialog.show() }
    }
}
