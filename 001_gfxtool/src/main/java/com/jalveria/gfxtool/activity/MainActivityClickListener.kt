/*
 * Turns a package name from a VersionFragment click into a pager position: it scans
 * fragmentVersionFragments in order and jumps to the first match, leaving the pager unchanged if
 * none matches.
 */
package com.jalveria.gfxtool.activity

import com.jalveria.gfxtool.fragments.VersionFragment

class MainActivityClickListener(private val activity: MainActivity) : VersionFragment.ClickListener {
    override fun onClick(packageName: String) {
        var index = 0
        activity.fragmentVersionFragments.forEach {
            if(packageName.equals(it.getPackageName())) {
                activity.viewPager.setCurrentItem(index, true)
                return
            }
            index++
        }
    }
}
