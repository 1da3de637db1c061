/*
 * Switches the MainActivity to the column layout: it shows manualVersion, removes viewPager from
 * the layout, and sets the ic_view_column icon.
 */
package com.jalveria.gfxtool.activity

import android.view.View
import com.jalveria.gfxtool.R
import kotlinx.coroutines.coroutineScope

internal suspend fun MainActivity.showColumnLayout() = coroutineScope {
    manualVersion.visibility = View.VISIBLE
    viewPager.visibility = View.GONE
    displayController.setImageResource(R.drawable.ic_view_column)
}
