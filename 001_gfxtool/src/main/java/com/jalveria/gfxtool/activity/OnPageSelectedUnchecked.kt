package com.jalveria.gfxtool.activity

import android.view.View
import com.jalveria.gfxtool.R
import kotlin.jvm.internal.Ref

fun onPageSelectedUnchecked(child: Ref.ObjectRef<View>) {
    // Gives an indicator back the not-current look it gets at setup.
    child.element.setBackgroundResource(R.drawable.circle_unchecked)
}
