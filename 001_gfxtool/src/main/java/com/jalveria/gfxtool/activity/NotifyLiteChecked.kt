/*
 * Sets liteCheck to checked; nothing here ever clears it.
 */
package com.jalveria.gfxtool.activity

class NotifyLiteChecked(private val activity: MainActivity) {

    fun run() {
        activity.liteCheck.isChecked = true
    }
}
