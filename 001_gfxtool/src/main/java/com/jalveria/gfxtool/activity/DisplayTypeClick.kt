/*
 * Click handler that flips the stored display type, then reloads the display icon, on a background
 * coroutine.
 */
package com.jalveria.gfxtool.activity

import android.view.View

import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DisplayTypeClick(private val activity: MainActivity) : View.OnClickListener {

    override fun onClick(view: View?) {
        activity.lifecycleScope.launch(Dispatchers.Default) {
            // Toggle the stored display type between 0 and 1
            with(activity.preferences.edit()) {
                // A missing value reads as 0, so the first click stores 1; any nonzero value goes
                // back to 0.
                putInt("DisplayType", if (activity.preferences.getInt("DisplayType", 0) == 0) 1 else 0)
                apply()
            }
            activity.loadDisplayIcon()
        }
    }
}
