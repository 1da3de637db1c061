/*
 * Records the outcome of a rewarded ad load on the MainActivity, so mRewardedAd holds the ad from
 * the latest successful load, or null after a failure.
 */
package com.jalveria.gfxtool.activity

import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

class RewardAdLoadCallback(private val activity: MainActivity) : RewardedAdLoadCallback() {
    override fun onAdFailedToLoad(adError: LoadAdError) {
        // Clearing on failure also drops any ad kept from an earlier successful load.
        activity.mRewardedAd = null
    }

    override fun onAdLoaded(rewardedAd: RewardedAd) {
        activity.mRewardedAd = rewardedAd
    }
}
