/*
 * Shows a rewarded ad over the activity, and earning the reward triggers nothing.
 */
package com.jalveria.gfxtool.activity

import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.rewarded.RewardedAd

fun showRewardAd(reward: RewardedAd, activity: MainActivity) {
    reward.show(activity, rewardEarnedListener)
}

/**
 * Empty listener, so the earned reward is ignored.
 */
val rewardEarnedListener = OnUserEarnedRewardListener { }
