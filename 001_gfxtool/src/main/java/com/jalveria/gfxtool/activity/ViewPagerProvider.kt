/*
 * Looks up the versionPager view pager on each call, and needs the activity's content view set
 * before it runs.
 */
package com.jalveria.gfxtool.activity

import androidx.viewpager.widget.ViewPager

import com.jalveria.gfxtool.R

internal class ViewPagerProvider(private val activity: MainActivity) : () -> ViewPager {

    override fun invoke(): ViewPager {
        return activity.findViewById(R.id.versionPager)
    }
}
