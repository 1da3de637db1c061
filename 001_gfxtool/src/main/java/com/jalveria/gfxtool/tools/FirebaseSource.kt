/*
 * Chooses whether Firestore reads go to the local cache or use the default source, based on the
 * calendar day of the last update time kept in private preferences.
 */
package com.jalveria.gfxtool.tools

import android.content.Context
import android.content.SharedPreferences
import com.google.firebase.firestore.Source
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class FirebaseSource(context: Context) {

    private val preferences =  context.getSharedPreferences("FirebaseSource",Context.MODE_PRIVATE)
    private val formatter = SimpleDateFormat("dd-MM-yyyy", Locale.getDefault())

    // Serve from cache if the last update happened today
    fun getSource(): Source {
        // With no saved value the default 0 formats as a 1970 date, so DEFAULT is used until
        // update() runs.
        val lastUpdate = preferences.getLong("last",0)
        val today = formatter.format(Calendar.getInstance().time)
        // Compares day strings rather than elapsed time, so an update just before midnight stops
        // counting at midnight.
        return when(formatter.format(lastUpdate) == today) {
            true -> Source.CACHE
            else -> Source.DEFAULT
        }
    }

    fun update() = preferences.edit().run {
        putLong("last", Calendar.getInstance().timeInMillis)
        apply()
    }
}
