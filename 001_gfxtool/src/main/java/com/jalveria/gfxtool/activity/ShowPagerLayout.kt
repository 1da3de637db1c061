/*
 * Switches the MainActivity to the pager layout: it shows viewPager, removes manualVersion from
 * the layout, and sets the ic_view_comfy icon.
 */
package com.jalveria.gfxtool.activity

import android.view.View
import com.jalveria.gfxtool.R
import kotlinx.coroutines.coroutineScope

internal suspend fun MainActivity.showPagerLayout() = coroutineScope {
    manualVersion.visibility = View.GONE
    viewPager.visibility = View.VISIBLE
    displayController.setImageResource(R.drawable.ic_view_comfy)
}
