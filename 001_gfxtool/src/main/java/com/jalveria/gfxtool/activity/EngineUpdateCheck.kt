/*
 * Fetches the EngineConfig node from the Firebase database and decides whether to offer an engine
 * config update. When the remote version is above the stored engine code and its min and max
 * bounds include 30, it shows an indefinite snackbar on the main thread whose action opens
 * ConfigUpdateActivity with the version and name.
 */
package com.jalveria.gfxtool.activity

import android.content.Intent
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import com.jalveria.gfxtool.R
import com.jalveria.gfxtool.tools.ENGINE_CODE
import com.jalveria.gfxtool.tools.currentVersion
import com.jalveria.gfxtool.tools.singleValueEvent
import com.jalveria.gfxtool.tools.snack
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class EngineUpdateCheck(private val activity: MainActivity) {

	suspend operator fun invoke() {
		// Any result that is not a DataSnapshot ends the check with no snackbar.
		val snapshot = Firebase.database.reference.child("EngineConfig").singleValueEvent() as? DataSnapshot ?: return
		// Absent fields read as -1; against the stored default of currentVersion, a missing
		// version never offers.
		val version = snapshot.child("version").getValue(Int::class.java) ?: -1
		val max = snapshot.child("max").getValue(Int::class.java) ?: -1
		val min = snapshot.child("min").getValue(Int::class.java) ?: -1
		// Offer the update only for a newer engine config whose bounds fit this app
		if (version <= activity.preferences.getInt(ENGINE_CODE, currentVersion) || max < 30 || min > 30) return

		withContext(Dispatchers.Main) {
			activity.swipeRefresh.snack(activity.getString(R.string.update_available),
				activity.getString(R.string.update), BaseTransientBottomBar.LENGTH_INDEFINITE) {
					activity.startActivity(
						Intent(activity, ConfigUpdateActivity::class.java)
						.putExtra("version", version)
						.putExtra("name", snapshot.child("name").getValue(String::class.java)))
				}
		}
	}

}
