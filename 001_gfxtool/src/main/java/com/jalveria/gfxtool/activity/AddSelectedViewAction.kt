/*
 * Adds the given view to the activity's selectedLinear container when run is called.
 */
package com.jalveria.gfxtool.activity

import android.view.View

class AddSelectedViewAction(
    private val outer: OnCreateHandler,
    private val view: View
) {
    fun run() {
        outer.activity.selectedLinear.addView(view)
    }
}
