/*
 * A single shared reward callback that receives the reward item and returns without reading it or
 * changing any state.
 */
package com.jalveria.gfxtool.activity

import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.rewarded.RewardItem

internal object MainActivityRewardEarnedListener : OnUserEarnedRewardListener {

    override fun onUserEarnedReward(item: RewardItem) {
        return
    }
}
