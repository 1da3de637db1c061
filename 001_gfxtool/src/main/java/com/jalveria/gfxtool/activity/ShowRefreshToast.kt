/*
 * Shows the given toast, whose text and duration the caller sets beforehand.
 */
package com.jalveria.gfxtool.activity

import android.widget.Toast

internal suspend fun showRefreshToast(toast: Toast) {
    toast.show()
}
