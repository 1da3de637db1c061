/*
 * Relays ViewPager page selections to the activity's onPageSelected, off the main thread.
 */
package com.jalveria.gfxtool.activity

import androidx.lifecycle.lifecycleScope
import androidx.viewpager.widget.ViewPager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PagerChangeListener(private val mainActivity: MainActivity): ViewPager.SimpleOnPageChangeListener() {

    override fun onPageSelected(position: Int) {
        // Launched on the Default dispatcher in the activity's lifecycle scope, so pending work is
        // cancelled when the activity is destroyed.
        mainActivity.lifecycleScope.launch(Dispatchers.Default) {
            mainActivity.onPageSelected(position)
        }
    }
}
