/*
 * Supplies the activity's AdView, looked up by id each time it is invoked.
 */
package com.jalveria.gfxtool.activity

import com.google.android.gms.ads.AdView
import com.jalveria.gfxtool.R

internal class AdViewProvider(private val activity: MainActivity) : () -> AdView {

	override operator fun invoke() = activity.findViewById<AdView>(R.id.adView)

}
