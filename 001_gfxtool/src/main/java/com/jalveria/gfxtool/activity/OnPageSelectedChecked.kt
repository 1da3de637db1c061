package com.jalveria.gfxtool.activity

import android.view.View
import com.jalveria.gfxtool.R
import kotlin.jvm.internal.Ref

fun onPageSelectedChecked(child: Ref.ObjectRef<View>) {
    // Marks the indicator of the current page; the unchecked helper resets it.
    child.element.setBackgroundResource(R.drawable.circle_checked)
}
