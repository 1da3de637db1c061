/*
 * Starts loading the reward ad, loads a fresh request into the banner, then checks for an engine
 * update, in that order.
 */
package com.jalveria.gfxtool.activity

import com.google.android.gms.ads.AdRequest

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AdLoader(private val activity: MainActivity) {

    suspend fun run() {
        val adRequest = AdRequest.Builder().build()
        activity.loadRewardAd()
        // The banner is a view, so it loads on the main thread.
        withContext(Dispatchers.Main) {
            activity.adView.loadAd(adRequest)
        }
        activity.checkEngineUpdate()
    }
}
