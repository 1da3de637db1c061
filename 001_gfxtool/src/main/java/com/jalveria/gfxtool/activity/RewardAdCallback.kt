package com.jalveria.gfxtool.activity

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class RewardAdCallback(
    private val mainActivity: MainActivity,
    private val continuation: Continuation<Any?>
): FullScreenContentCallback() {

    override fun onAdShowedFullScreenContent() {
        // Drops the stored ad once shown, since a rewarded ad can be shown only once.
        mainActivity.mRewardedAd = null
    }

    // The waiting caller goes on once the ad is closed or could not be shown.
    override fun onAdDismissedFullScreenContent() {
        continuation.resume(Unit)
    }

    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
        continuation.resume(Unit)
    }
}
