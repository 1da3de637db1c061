/*
 * Builds a new StorageDialog on every call and ties it to the activity and its lifecycle coroutine
 * scope, which is cancelled when the activity is destroyed.
 */
package com.jalveria.gfxtool.activity

import androidx.lifecycle.lifecycleScope

import com.jalveria.gfxtool.dialogs.StorageDialog

internal class StorageDialogProvider(private val activity: MainActivity) : () -> StorageDialog {

    override fun invoke(): StorageDialog {
        return StorageDialog(activity, activity.lifecycleScope)
    }
}
