/*
 * Handles the run button on an IO coroutine, reading the button label and current pager page on
 * the main thread. An uninstalled version plays an ad and calls downloadFragment.put. Any label
 * other than apply launches that version's package and finishes the activity. Otherwise it plays
 * an ad, records the time, applies the config and relabels the button as run_game.
 */
package com.jalveria.gfxtool.activity

import android.content.Intent
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.jalveria.gfxtool.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RunButtonClickListener(private val outer: OnCreateHandler) : View.OnClickListener {

    override fun onClick(v: View) {
        outer.activity.lifecycleScope.launch(Dispatchers.IO) {
            // Both reads hop to Main through the helpers below, because this coroutine runs on IO
            // and touches views.
            val rawText = getRunningText()
            val version = getCurrentPosition()
            // The page index doubles as the index into fragmentVersionFragments, so both must stay
            // in the same order.
            val selectedFragmentVersionFragment = outer.activity.fragmentVersionFragments[version]
            if (!selectedFragmentVersionFragment.isInstalled) {
                outer.activity.playRewardAd()
                outer.activity.downloadFragment.put()
                return@launch
            }
            // Any label other than "apply" means the config is already applied, so start the game
            if (rawText != outer.activity.getString(R.string.apply)) {
                val launchIntent: Intent? = outer.activity.packageManager
                    .getLaunchIntentForPackage(selectedFragmentVersionFragment.getPackageName())
                if (launchIntent != null) {
                    outer.activity.startActivity(launchIntent)
                }
                // Finishes even when no launch intent exists for the package.
                outer.activity.finish()
                return@launch
            }
            outer.activity.playRewardAd()
            launch(Dispatchers.Main) {
                outer.activity.loading.visibility = View.VISIBLE
                outer.activity.running.visibility = View.GONE
            }
            // Stores the current time in milliseconds under the package name as key, before the
            // config is applied.
            outer.activity.preferences.edit()
                .putLong(selectedFragmentVersionFragment.getPackageName(), System.currentTimeMillis())
                .apply()
            outer.activity.configFragment.applyConfig()
            val text: String = outer.activity.getString(R.string.run_game)
            // Once relabelled to run_game, the next click no longer equals apply and takes the
            // launch branch.
            launch(Dispatchers.Main) {
                outer.activity.loading.visibility = View.GONE
                outer.activity.running.visibility = View.VISIBLE
                outer.activity.running.text = text
            }
        }
    }

    suspend fun getRunningText(): CharSequence {
        return withContext(Dispatchers.Main) {
            outer.activity.running.text
        }
    }

    suspend fun getCurrentPosition() : Int{
        return withContext(Dispatchers.Main) {
            outer.activity.viewPager.currentItem
        }
    }
}
