/*
 * Turns off user input on the activity's fragments view, then sets the adapter on it, so page
 * changes come only from code.
 */
package com.jalveria.gfxtool.activity

class ApplyFragmentAdapter(
    private val outer: OnCreateHandler,
    private val fragmentAdapter: MainFragmentAdapter
) {
    fun run() {
        outer.activity.fragments.isUserInputEnabled = false
        outer.activity.fragments.adapter = fragmentAdapter
    }
}
