/*
 * Marks one page indicator circle as not selected by resetting its drawable.
 */
package com.jalveria.gfxtool.activity

import android.view.View
import com.jalveria.gfxtool.R

fun onPageSelectedUnchecked(child: View) {
    child.setBackgroundResource(R.drawable.circle_unchecked)
}
