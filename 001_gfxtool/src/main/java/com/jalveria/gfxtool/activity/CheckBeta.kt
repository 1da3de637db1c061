/*
 * Sets the beta checkbox to checked and changes no other state.
 */
package com.jalveria.gfxtool.activity

internal suspend fun checkBeta(activity: MainActivity) {
    activity.betaCheck.isChecked = true
}
