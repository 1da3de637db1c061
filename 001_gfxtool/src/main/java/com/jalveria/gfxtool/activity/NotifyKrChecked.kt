/*
 * Sets krCheck to checked; nothing here ever clears it.
 */
package com.jalveria.gfxtool.activity

class NotifyKrChecked(private val activity: MainActivity) {

    fun run() {
        activity.krCheck.isChecked = true
    }
}
