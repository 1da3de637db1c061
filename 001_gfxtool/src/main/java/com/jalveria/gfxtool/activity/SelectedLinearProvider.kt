/*
 * Looks up the selected_linear layout on each call, which needs the activity's content view
 * already in place.
 */
package com.jalveria.gfxtool.activity

import android.widget.LinearLayout

import com.jalveria.gfxtool.R

internal class SelectedLinearProvider(private val activity: MainActivity) : () -> LinearLayout {

    override fun invoke(): LinearLayout {
        return activity.findViewById(R.id.selected_linear)
    }
}
