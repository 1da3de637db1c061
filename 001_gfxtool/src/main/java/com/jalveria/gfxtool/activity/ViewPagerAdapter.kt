/*
 * Feeds the version pager its pages from the activity's fragment list, while the versions array
 * sets the page count.
 */
package com.jalveria.gfxtool.activity

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.jalveria.gfxtool.enums.Versions

class ViewPagerAdapter(
    private val owner: MainActivity,
    private val versions: Array<Versions>,
    fragmentManager: FragmentManager,
    behavior: Int
): FragmentPagerAdapter(fragmentManager, behavior) {

    /**
     * Returns the fragment already built at that index instead of creating a new one.
     */
    override fun getItem(position: Int): Fragment {
        return owner.fragmentVersionFragments[position]
    }

    /**
     * The count follows versions, so the fragment list needs at least that many entries.
     */
    override fun getCount(): Int {
        return versions.size
    }
}
