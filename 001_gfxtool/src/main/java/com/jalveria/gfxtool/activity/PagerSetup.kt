/*
 * Sets up the activity's view pager with side padding, listener and adapter, and turns off
 * swipe-to-refresh.
 */
package com.jalveria.gfxtool.activity

import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.jalveria.gfxtool.enums.Versions

class PagerSetup(
    private val activity: MainActivity,
    private val paddingToSet: Int,
    private val versions: Array<Versions>,
    private val pagerChangeListener: ViewPager.OnPageChangeListener,
    private val viewPagerAdapter: PagerAdapter
) {

    fun run() {
        activity.swipeRefresh.isEnabled = false
        // With clipping off, the side padding lets neighboring pages show at the edges.
        activity.viewPager.clipToPadding = false
        activity.viewPager.setPadding(paddingToSet, 0, paddingToSet, 0)
        // A limit equal to the version count keeps every page loaded while swiping.
        activity.viewPager.offscreenPageLimit = versions.size
        activity.viewPager.addOnPageChangeListener(pagerChangeListener)
        activity.viewPager.adapter = viewPagerAdapter
    }
}
