/*
 * Builds a new GoogleLoginDialog on each call, bound to the given MainActivity and its
 * lifecycleScope, which is cancelled when the activity is destroyed.
 */
package com.jalveria.gfxtool.activity

import androidx.lifecycle.lifecycleScope
import com.jalveria.gfxtool.dialogs.GoogleLoginDialog

internal class GoogleLoginDialogFactory(private val activity: MainActivity) : () -> GoogleLoginDialog {
    override fun invoke(): GoogleLoginDialog {
        return GoogleLoginDialog(activity, activity.lifecycleScope)
    }
}
