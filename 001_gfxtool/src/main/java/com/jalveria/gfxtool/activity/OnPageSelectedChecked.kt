/*
 * Marks one page indicator circle as the selected one.
 */
package com.jalveria.gfxtool.activity

import android.view.View
import com.jalveria.gfxtool.R

fun onPageSelectedChecked(child: View) {
    child.setBackgroundResource(R.drawable.circle_checked)
}
