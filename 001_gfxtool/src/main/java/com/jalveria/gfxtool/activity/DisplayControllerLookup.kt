/*
 * Looks up the displayController ImageButton in the given MainActivity on each call, without
 * caching the result.
 */
package com.jalveria.gfxtool.activity

import android.widget.ImageButton
import com.jalveria.gfxtool.R

internal class DisplayControllerLookup(private val activity: MainActivity) :
    () -> ImageButton {
    override fun invoke(): ImageButton {
        return activity.findViewById(R.id.displayController)
    }
}
