/*
 * Sets the lite checkbox to checked and changes no other state.
 */
package com.jalveria.gfxtool.activity

internal suspend fun checkLite(activity: MainActivity) {
    activity.liteCheck.isChecked = true
}
