/*
 * Tests the main screen's pager, indicator, version check boxes, settings rules and running
 * button, each with Global installed. spinner and choose reach a settings row by the attribute's
 * ordinal. They wait for ConfigJson to hold the choice, since it is stored in the background.
 */
package com.jalveria.gfxtool

import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatSpinner
import androidx.recyclerview.widget.RecyclerView
import com.jalveria.gfxtool.activity.MainActivity
import com.jalveria.gfxtool.enums.Attributes
import com.jalveria.gfxtool.enums.Versions
import com.jalveria.gfxtool.tools.Config
import com.jalveria.gfxtool.tools.ConfigJson
import com.jalveria.gfxtool.tools.decrypt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config as RobolectricConfig
import java.io.File

class MainActivityTest : AppTest() {
    private val global = Versions.Global.packageName

    private fun spinner(activity: MainActivity, attribute: Attributes): AppCompatSpinner {
        val list = activity.configFragment.requireView().findViewById<RecyclerView>(R.id.attrs)
        // findViewHolderForAdapterPosition gives null for a row that isn't laid out, so the !!
        // needs the row on screen; the rules test asks for a 4000dp tall screen for that reason.
        return list.findViewHolderForAdapterPosition(attribute.ordinal)!!.itemView.findViewById(R.id.spinner)
    }

    private fun choose(activity: MainActivity, attribute: Attributes, position: Int) {
        spinner(activity, attribute).setSelection(position)
        // The stored value, not the spinner, decides when the choice counts as made.
        check(settle { ConfigJson.single_instance.value("comtencentig", attribute.methodName) == position })
    }

    @Test
    fun pagerPutsTheInstalledVersionFirstWithItsSettingsPage() {
        install(global, "3.1.0")
        val activity = start()
        // There is one version page per Versions value; the installed Global comes first and is
        // selected, with its settings page (item 0) shown.
        assertEquals(Versions.values().size, activity.fragmentVersionFragments.size)
        assertEquals(global, activity.applicationSelected)
        assertEquals(0, activity.fragments.currentItem)
        // The version text comes from the installed package's versionName.
        assertTrue(settle { activity.fragmentVersionFragments[0].requireView().findViewById<TextView>(R.id.ver).text == "3.1.0" })
        assertEquals(activity.getString(R.string.global_version),
            activity.fragmentVersionFragments[0].requireView().findViewById<TextView>(R.id.name).text)
    }

    @Test
    fun tappingAVersionNotInstalledMovesTheIndicatorHidesTheRunningButtonAndAsksTheDownloadPage() {
        install(global)
        val activity = start()
        // a tap on a card moves the pager to it
        activity.fragmentVersionFragments[1].requireView().findViewById<View>(R.id.card_icon).performClick()
        assertEquals(1, activity.viewPager.currentItem)
        // Each indicator dot is checked or unchecked by the page it stands for.
        assertTrue(settle { shadowOf(activity.selectedLinear.getChildAt(1).background).createdFromResId == R.drawable.circle_checked })
        assertEquals(R.drawable.circle_unchecked, shadowOf(activity.selectedLinear.getChildAt(0).background).createdFromResId)
        // the archive lacks it, so the download page answers with the unknown page
        assertTrue(settle { activity.fragments.currentItem == 2 })
        // Showing the unknown page hides the running button and adds no downloader to the service.
        assertEquals(View.GONE, activity.running.visibility)
        assertTrue(downloadService.hashMap.isEmpty())
        val unknown = activity.unknownFragment.requireView().findViewById<TextView>(R.id.unknown_text)
        assertTrue(settle { unknown.text.startsWith("sorry ") && unknown.text.endsWith(" not available") })
    }

    @Test
    fun displayToggleShowsTheCheckBoxesAndTickingOneMovesThePager() {
        install(global)
        val activity = start()
        // The check boxes start hidden, and the toggle swaps them with manualVersion.
        assertEquals(View.GONE, activity.gbCheck.visibility)
        activity.displayController.performClick()
        assertTrue(settle { activity.gbCheck.visibility == View.VISIBLE && activity.manualVersion.visibility == View.GONE })
        // The installed Global's box starts ticked; ticking Lite selects Lite and clears the
        // Global box.
        assertTrue(activity.gbCheck.isChecked)
        activity.liteCheck.performClick()
        assertTrue(settle { activity.applicationSelected == Versions.Lite.packageName })
        assertTrue(activity.liteCheck.isChecked)
        assertFalse(activity.gbCheck.isChecked)
    }

    @Test
    @RobolectricConfig(qualifiers = "h4000dp")
    fun settingsRulesDisableDependentRows() {
        install(global)
        val activity = start()
        // Rendering quality 1 enables shadows; 0, later, disables shadows and shadow distance and
        // resets the stored shadows choice to 0.
        choose(activity, Attributes.renderingQuality, 1)
        assertTrue(settle { spinner(activity, Attributes.shadows).isEnabled })
        choose(activity, Attributes.shadows, 3)
        choose(activity, Attributes.graphics, 2)
        // With shadows 3 and graphics 2, moving shadows is off while shadow distance stays on.
        assertFalse(spinner(activity, Attributes.movingShadows).isEnabled)
        assertTrue(spinner(activity, Attributes.shadowDistance).isEnabled)
        // the framework may report a selection while the spinner shows no row view
        spinner(activity, Attributes.fps).onItemSelectedListener!!.onItemSelected(null, null, 2, 2)
        assertTrue(settle { ConfigJson.single_instance.value("comtencentig", Attributes.fps.methodName) == 2 })
        choose(activity, Attributes.renderingQuality, 0)
        assertTrue(settle { !spinner(activity, Attributes.shadows).isEnabled && !spinner(activity, Attributes.shadowDistance).isEnabled })
        assertEquals(0, ConfigJson.single_instance.value("comtencentig", Attributes.shadows.methodName))
    }

    @Test
    fun runningButtonAppliesTheChoicesThenRunsTheGame() {
        install(global)
        val activity = start()
        selectFirstPage(activity)
        choose(activity, Attributes.graphics, 4)
        activity.running.performClick()
        // The first click applies and flips the button to run_game. The ini gets graphics 4 as
        // r.UserQualitySetting=3, and the cache file holds graphicsMethod 4.
        assertTrue(settle { activity.running.text == activity.getString(R.string.run_game) })
        val ini = File(Config.getFilePath(global, "UserCustom"))
        assertTrue(settle { ini.exists() && ini.readLines().map(::decrypt).contains("+CVars=r.UserQualitySetting=3") })
        val cache = File(activity.externalCacheDir, "config").readText()
        assertTrue(cache, cache.contains("\"graphicsMethod\":4"))

        // The second click starts the Global game and finishes the main screen.
        activity.running.performClick()
        assertTrue(settle { activity.isFinishing })
        assertEquals(global, shadowOf(app).nextStartedActivity.`package`)
    }
}
