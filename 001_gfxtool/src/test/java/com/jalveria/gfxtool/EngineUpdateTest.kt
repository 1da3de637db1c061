/*
 * Tests the engine update offer. offer writes an EngineConfig entry and its dex file into the
 * Firebase folder, and a snackbar with the update text appears only for a newer version within the
 * bounds. Its Update action opens ConfigUpdateActivity, which downloads the dex, stores its
 * version and path in LAST_USAGE and finishes.
 */
package com.jalveria.gfxtool

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.jalveria.gfxtool.activity.ConfigUpdateActivity
import com.jalveria.gfxtool.activity.MainActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

class EngineUpdateTest : AppTest() {
    /**
     * The bytes depend on their position, so the stored copy can be compared exactly.
     */
    private val engine = ByteArray(10_000) { (it * 7).toByte() }

    private fun offer(version: Int, min: Int, max: Int) {
        File(firebase, "database.json").apply { parentFile!!.mkdirs() }
            .writeText("""{"EngineConfig": {"version": $version, "min": $min, "max": $max, "name": "engine-$version.dex"}}""")
        File(firebase, "storage/engine/engine-$version.dex").apply { parentFile!!.mkdirs() }.writeBytes(engine)
    }

    /**
     * Depth-first search for the first TextView whose text equals text exactly.
     */
    private fun find(view: View, text: String): TextView? = when {
        view is TextView && view.text.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), text) }
        else -> null
    }

    private fun snackbar(activity: MainActivity): TextView? {
        // The fixed second of settling gives the snackbar time to appear, so a null also means it
        // never came.
        settle(1000)
        return find(activity.window.decorView, activity.getString(R.string.update_available))
    }

    @Test
    fun aNewerEngineIsOfferedAndDownloaded() {
        offer(version = 3, min = 25, max = 35)
        val activity = start()
        settle { snackbar(activity) != null }
        find(activity.window.decorView, activity.getString(R.string.update))!!.performClick()
        // The update action's intent is built again into the update screen below.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(ConfigUpdateActivity::class.java.name, intent.component!!.className)

        val update = Robolectric.buildActivity(ConfigUpdateActivity::class.java, intent).setup().get()
        update.findViewById<View>(R.id.update).performClick()
        assertTrue(settle { update.isFinishing })
        val preferences = app.getSharedPreferences("LAST_USAGE", 0)
        assertEquals(3, preferences.getInt("engineVersion", -1))
        // The stored path must hold the exact bytes from storage.
        assertArrayEquals(engine, File(preferences.getString("engineStoredPath", null)!!).readBytes())
    }

    @Test
    fun noOfferOutsideTheBoundsOrWithoutANewerVersion() {
        // Each offer fails one condition: bounds above, bounds below, then a version that isn't
        // newer.
        offer(version = 3, min = 31, max = 40)
        assertNull(snackbar(start()))
        offer(version = 3, min = 20, max = 29)
        assertNull(snackbar(start()))
        offer(version = 2, min = 25, max = 35)
        assertNull(snackbar(start()))
    }

    @Test
    fun updateWithoutANameFinishes() {
        val update = Robolectric.buildActivity(ConfigUpdateActivity::class.java, Intent()).setup().get()
        // Without a name the click finishes at once, with no settling.
        update.findViewById<View>(R.id.update).performClick()
        assertTrue(update.isFinishing)
        // a name that Storage doesn't hold fails the download
        val missing = Intent().putExtra("name", "missing.dex").putExtra("version", 4)
        val failed = Robolectric.buildActivity(ConfigUpdateActivity::class.java, missing).setup().get()
        failed.findViewById<View>(R.id.update).performClick()
        // The failure shows a toast before finishing.
        assertTrue(settle { ShadowToast.getTextOfLatestToast() == "Downloading engine failed" && failed.isFinishing })
    }

    @Test
    fun backCloses() {
        val update = Robolectric.buildActivity(ConfigUpdateActivity::class.java, Intent()).setup().get()
        update.findViewById<View>(R.id.actionBack).performClick()
        assertTrue(update.isFinishing)
    }
}
