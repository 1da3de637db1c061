/*
 * Mirrors the current length on the running view: a length of zero hides it, and any other value
 * shows the download label, " : ", then the length formatted by readableSize.
 */
package com.jalveria.gfxtool.activity

import android.view.View
import com.jalveria.gfxtool.R
import com.jalveria.gfxtool.adapters.SizeChangeListener
import com.jalveria.gfxtool.tools.readableSize

class RunningSizeListener(private val outer: OnCreateHandler) : SizeChangeListener {
    override fun onChange(currentLength: Long) {

        if (currentLength == 0L) {
            outer.activity.running.visibility = View.GONE
        } else {
            outer.activity.running.visibility = View.VISIBLE
            outer.activity.running.text = outer.activity.getString(R.string.download) +
                    " : " + currentLength.readableSize
        }
    }
}
