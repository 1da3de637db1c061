/*
 * Returns the CheckBox with id cn from the MainActivity's views each time it is invoked, with no
 * caching.
 */
package com.jalveria.gfxtool.activity

import android.widget.CheckBox
import com.jalveria.gfxtool.R

internal class CnCheckLookup(private val activity: MainActivity) : () -> CheckBox {
    override fun invoke(): CheckBox {
        return activity.findViewById(R.id.cn)
    }
}
