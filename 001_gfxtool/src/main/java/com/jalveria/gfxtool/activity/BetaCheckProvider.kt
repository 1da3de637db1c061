/*
 * Supplies the activity's beta CheckBox, looked up by id on each invocation.
 */
package com.jalveria.gfxtool.activity

import android.widget.CheckBox
import com.jalveria.gfxtool.R

internal class BetaCheckProvider(private val activity: MainActivity) : () -> CheckBox {

    override operator fun invoke() = activity.findViewById<CheckBox>(R.id.beta)

}
