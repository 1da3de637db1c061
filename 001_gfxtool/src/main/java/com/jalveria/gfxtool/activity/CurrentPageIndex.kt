/*
 * Reports the index of the page the view pager now shows.
 */
package com.jalveria.gfxtool.activity

class CurrentPageIndex(private val activity: MainActivity) {

    fun run(): Int {
        return activity.viewPager.currentItem
    }
}
