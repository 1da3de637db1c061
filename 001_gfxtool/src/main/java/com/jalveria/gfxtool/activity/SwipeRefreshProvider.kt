/*
 * Finds the mainSwipe refresh layout in the activity's current view hierarchy on each call, with
 * no caching of the result.
 */
package com.jalveria.gfxtool.activity

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.jalveria.gfxtool.R

internal class SwipeRefreshProvider(private val activity: MainActivity) : () -> SwipeRefreshLayout {

    override fun invoke(): SwipeRefreshLayout {
        return activity.findViewById(R.id.mainSwipe)
    }
}
