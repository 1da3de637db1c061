/*
 * Unchecks all seven version checkboxes, so that none stays selected, and then returns the view
 * pager's current page index, which counts from zero.
 */
package com.jalveria.gfxtool.activity

internal suspend fun resetChecksAndReadPage(activity: MainActivity): Int {
    activity.betaCheck.isChecked = false
    activity.gbCheck.isChecked = false
    activity.vnCheck.isChecked = false
    activity.twCheck.isChecked = false
    activity.liteCheck.isChecked = false
    activity.krCheck.isChecked = false
    activity.cnCheck.isChecked = false
    return activity.viewPager.currentItem
}
