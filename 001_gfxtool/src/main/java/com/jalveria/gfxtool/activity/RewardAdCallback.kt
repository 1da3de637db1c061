package com.jalveria.gfxtool.activity

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import kotlin.coroutines.Continuation

internal class RewardAdCallback(
    private val mainActivity: MainActivity,
    private val continuation: Continuation<Any?>
): FullScreenContentCallback() {

    override fun onAdShowedFullScreenContent() {
        // Drops the stored ad once shown, since a rewarded ad can be shown only once.
        mainActivity.mRewardedAd = null
    }

    override fun onAdDismissedFullScreenContent() {
    }

    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
    }
}
