/*
 * Finds the LinearLayout with id manualVersion in the given MainActivity each time it is invoked,
 * without caching it.
 */
package com.jalveria.gfxtool.activity

import android.widget.LinearLayout
import com.jalveria.gfxtool.R

internal class ManualVersionLookup(private val activity: MainActivity) : () -> LinearLayout {
    override fun invoke(): LinearLayout {
        return activity.findViewById(R.id.manualVersion)
    }
}
