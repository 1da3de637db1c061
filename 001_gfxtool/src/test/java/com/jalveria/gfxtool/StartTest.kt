package com.jalveria.gfxtool

import android.view.View
import com.jalveria.gfxtool.enums.Versions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test

class StartTest : AppTest() {

    @Test
    fun mainActivityStartsWithItsScreenLaidOut() {
        val activity = start()
        listOf(R.id.versionPager, R.id.fragments, R.id.mainSwipe, R.id.displayController, R.id.manualVersion,
            R.id.gb, R.id.vn, R.id.tw, R.id.lite, R.id.beta, R.id.cn, R.id.kr, R.id.selected_linear,
            R.id.running, R.id.loading, R.id.adView).forEach { assertNotNull(activity.findViewById<View>(it)) }
        assertEquals(Versions.values().size, activity.findViewById<android.widget.LinearLayout>(R.id.selected_linear).childCount)
    }
}
