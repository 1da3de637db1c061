/*
 * Makes the version checkboxes behave as a single-choice group that also drives the view pager. A
 * check starts a coroutine on the default dispatcher that calls playRewardAd, clears every box,
 * re-checks the tapped one, looks up that version's pager position by package name and scrolls
 * there. The programmatic box changes happen between changeCheckBoxListener(false) and
 * changeCheckBoxListener(true).
 */
package com.jalveria.gfxtool.activity

import android.widget.CompoundButton
import androidx.lifecycle.lifecycleScope
import com.jalveria.gfxtool.R
import com.jalveria.gfxtool.enums.Versions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivityCheckListener(private val activity: MainActivity): CompoundButton.OnCheckedChangeListener{
    override fun onCheckedChanged(view: CompoundButton?, isChecked: Boolean) {
        // Unchecking is undone by forcing the box back on, so tapping the selected box cannot
        // leave the group empty; the early return skips the ad and the pager move.
        if(isChecked.not()) {
            view?.isChecked = true
            return
        }

        // Widget writes below are each wrapped in withContext(Dispatchers.Main), because this
        // block runs on Dispatchers.Default and views must be touched on the main thread.
        activity.lifecycleScope.launch(Dispatchers.Default) {
            activity.playRewardAd()
            activity.changeCheckBoxListener(false)

            // Clearing all seven boxes first means that only the box set in the matching branch
            // below stays checked.
            withContext(Dispatchers.Main) {
                activity.betaCheck.isChecked = false
                activity.twCheck.isChecked = false
                activity.gbCheck.isChecked = false
                activity.vnCheck.isChecked = false
                activity.liteCheck.isChecked = false
                activity.krCheck.isChecked = false
                activity.cnCheck.isChecked = false
            }


            // The else branch covers the cn box, and also a null view, which likewise selects the
            // Chines version.
            val index = when (view?.id) {
                R.id.beta -> {
                    withContext(Dispatchers.Main){
                        activity.betaCheck.isChecked = true
                    }
                    activity.getPositionForPackageName(Versions.Beta.packageName)
                }
                R.id.gb -> {
                    withContext(Dispatchers.Main){
                        activity.gbCheck.isChecked = true
                    }
                    activity.getPositionForPackageName(Versions.Global.packageName)
                }
                R.id.kr -> {
                    withContext(Dispatchers.Main){
                        activity.krCheck.isChecked = true
                    }
                    activity.getPositionForPackageName(Versions.Korean.packageName)
                }
                R.id.lite -> {
                    withContext(Dispatchers.Main){
                        activity.liteCheck.isChecked = true
                    }
                    activity.getPositionForPackageName(Versions.Lite.packageName)
                }
                R.id.tw -> {
                    withContext(Dispatchers.Main){
                        activity.twCheck.isChecked = true
                    }
                    activity.getPositionForPackageName(Versions.Taiwan.packageName)
                }
                R.id.vn -> {
                    withContext(Dispatchers.Main){
                        activity.vnCheck.isChecked = true
                    }
                    activity.getPositionForPackageName(Versions.Vietnam.packageName)
                }
                else -> {
                    withContext(Dispatchers.Main){
                        activity.cnCheck.isChecked = true
                    }
                    activity.getPositionForPackageName(Versions.Chines.packageName)
                }
            }

            withContext(Dispatchers.Main){
                activity.viewPager.setCurrentItem(index, true)
            }
            // This runs only after the pager has been told to move.
            activity.changeCheckBoxListener(true)
        }
    }
}
