/*
 * Finds the ViewPager2 with id fragments in the given MainActivity each time it is invoked, with
 * no caching.
 */
package com.jalveria.gfxtool.activity

import androidx.viewpager2.widget.ViewPager2
import com.jalveria.gfxtool.R

internal class FragmentsLookup(private val activity: MainActivity) : () -> ViewPager2 {
    override fun invoke(): ViewPager2 {
        return activity.findViewById(R.id.fragments)
    }
}
