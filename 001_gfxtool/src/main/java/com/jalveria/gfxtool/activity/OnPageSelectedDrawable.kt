/*
 * Shows the running button with the apply label and the given icon, and returns the fragments
 * pager to its first page.
 */
package com.jalveria.gfxtool.activity

import android.graphics.drawable.Drawable
import android.view.View
import com.jalveria.gfxtool.R

fun MainActivity.onPageSelectedDrawable(drawable: Drawable) {
    running.apply {
        visibility = View.VISIBLE
        // Passing true animates the scroll to page 0.
        fragments.setCurrentItem(0, true)
        configFragment.notifyAdapter()
        setText(R.string.apply)
        icon = drawable
    }
}
