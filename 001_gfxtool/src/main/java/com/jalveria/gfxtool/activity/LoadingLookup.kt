/*
 * Returns the ProgressBar with id loading from the MainActivity's views on each call, with no
 * caching.
 */
package com.jalveria.gfxtool.activity

import android.widget.ProgressBar
import com.jalveria.gfxtool.R

internal class LoadingLookup(private val activity: MainActivity) : () -> ProgressBar {
    override fun invoke(): ProgressBar  {
        return activity.findViewById(R.id.loading)
    }
}
