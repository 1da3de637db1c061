/*
 * Each call asks the activity for its private shared preferences named LAST_USAGE, so repeated
 * calls reach the same stored values.
 */
package com.jalveria.gfxtool.activity

import android.content.Context
import android.content.SharedPreferences

internal class PreferencesProvider(private val activity: MainActivity) : () -> SharedPreferences {

    override fun invoke(): SharedPreferences {
        return activity.getSharedPreferences("LAST_USAGE", Context.MODE_PRIVATE)
    }
}
