/*
 * Sets cnCheck to checked; nothing here ever clears it.
 */
package com.jalveria.gfxtool.activity

class NotifyCnChecked(private val activity: MainActivity) {

    fun run() {
        activity.cnCheck.isChecked = true
    }
}
