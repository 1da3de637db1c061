/*
 * Holds process-wide references that fragments read when they are constructed: the main activity,
 * listeners and a PackageManager. It also holds a shared counter that steps through Versions.
 */
package com.jalveria.gfxtool.fragments

import android.content.pm.PackageManager
import com.jalveria.gfxtool.activity.MainActivity
import com.jalveria.gfxtool.adapters.SizeChangeListener
import com.jalveria.gfxtool.enums.Versions

object FragmentHelper {

    var mainActivity : MainActivity? = null

    var changesListener: SizeChangeListener? = null

    var manager: PackageManager? = null

    var clickListener: VersionFragment.ClickListener? = null

    /**
     * Starting at -1 makes the first getPosition call return 0.
     */
    private var position = -1

    // Cycles through the available versions, wrapping back to the first one
    fun getPosition() : Int{
        // If Versions has 3 values, max is 2 and successive calls return 0, 1, 2, 0, and so on.
        // The counter is shared by every caller.
        val max = Versions.values().size - 1
        position = if(position >= max) 0 else position+1
        return position
    }
}
