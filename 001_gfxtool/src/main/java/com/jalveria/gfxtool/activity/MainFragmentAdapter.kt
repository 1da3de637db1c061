/*
 * Feeds a FragmentStateAdapter three pages by returning fragment instances the activity already
 * holds, rather than building new ones on each call.
 */
package com.jalveria.gfxtool.activity

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter

class MainFragmentAdapter(
    private val outer: OnCreateHandler,
    activity: FragmentActivity
) : FragmentStateAdapter(
    activity
) {
    /**
     * Must match the number of branches in createFragment: a larger count makes the pager ask for
     * a position that reaches the throwing else branch.
     */
    override fun getItemCount(): Int {
        return 3
    }

    override fun createFragment(position: Int): Fragment {
        return when (position) {
            0 -> {
                outer.activity.configFragment
            }

            1 -> {
                outer.activity.downloadFragment
            }

            2 -> {
                outer.activity.unknownFragment
            }

            else -> throw RuntimeException("please add the fragment for index $position")
        }
    }
}
