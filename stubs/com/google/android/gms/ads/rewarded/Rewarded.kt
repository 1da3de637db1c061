// Stand-in for rewarded ads: every load answers onAdFailedToLoad, so no ad is ever shown.
package com.google.android.gms.ads.rewarded

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnUserEarnedRewardListener

interface RewardItem

abstract class RewardedAd {
    abstract var fullScreenContentCallback: FullScreenContentCallback?

    abstract fun show(activity: Activity, listener: OnUserEarnedRewardListener)

    companion object {
        const val NO_FILL = 3

        @JvmStatic fun load(context: Context, adUnitId: String, request: AdRequest, callback: RewardedAdLoadCallback) =
            callback.onAdFailedToLoad(LoadAdError(NO_FILL, "no ad: stand-in"))
    }
}

abstract class RewardedAdLoadCallback {
    open fun onAdLoaded(ad: RewardedAd) = Unit
    open fun onAdFailedToLoad(adError: LoadAdError) = Unit
}
