/*
 * Looks up the running button by id on each call, so it only works once the activity's layout is
 * set.
 */
package com.jalveria.gfxtool.activity

import com.google.android.material.button.MaterialButton

import com.jalveria.gfxtool.R

internal class RunningButtonProvider(private val activity: MainActivity) : () -> MaterialButton {

    override fun invoke(): MaterialButton {
        return activity.findViewById(R.id.running)
    }

}
