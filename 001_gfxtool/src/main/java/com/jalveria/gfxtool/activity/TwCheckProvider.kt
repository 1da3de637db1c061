/*
 * Finds the tw checkbox by id on each call, after the activity's layout is set.
 */
package com.jalveria.gfxtool.activity

import android.widget.CheckBox

import com.jalveria.gfxtool.R

internal class TwCheckProvider(private val activity: MainActivity) : () -> CheckBox {

    override fun invoke(): CheckBox {
        return activity.findViewById(R.id.tw)
    }
}
