/*
 * Checks what the running button writes into the game's ini files. The Global version gets every
 * +CVars line encoded while other sections stay, Lite gets plain lines, and Ini reads an encoded
 * file back and rewrites it without loss. apply stores the choices through ConfigJson, clicks the
 * button and waits for the ini to change.
 */
package com.jalveria.gfxtool

import com.jalveria.gfxtool.enums.Attributes
import com.jalveria.gfxtool.enums.Versions
import com.jalveria.gfxtool.tools.Config
import com.jalveria.gfxtool.tools.ConfigJson
import com.jalveria.gfxtool.tools.Ini
import com.jalveria.gfxtool.tools.decrypt
import com.jalveria.gfxtool.tools.encrypt
import com.jalveria.gfxtool.tools.isCrypt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

class ApplyTest : AppTest() {

    /** Stores the choices for the installed [packageName], applies them with the running button and returns UserCustom.ini. */
    private fun apply(packageName: String, vararg choices: Pair<Attributes, Int>): File {
        install(packageName)
        val activity = start()
        // The running button reads "apply" only once the installed version's page is selected.
        selectFirstPage(activity)
        choices.forEach { (attribute, position) ->
            ConfigJson.single_instance.putAsync(packageName.replace(".", ""), attribute.methodName, position)
        }
        val ini = File(Config.getFilePath(packageName, "UserCustom"))
        // Holding the old text lets the wait below end only on a fresh write, not on a file that
        // was already there.
        val before = ini.takeIf { it.exists() }?.readText()
        activity.running.performClick()
        check(settle { activity.running.text == activity.getString(R.string.run_game) && ini.exists() && ini.readText() != before })
        return ini
    }

    @Test
    fun globalChoicesAreWrittenEncodedKeepingTheFilesOtherLines() {
        val global = Versions.Global.packageName
        // Seeds an encoded FPS key that the fps choice 0 must delete, another encoded key that
        // must survive, and a foreign section.
        File(Config.getFilePath(global, "UserCustom")).writeText(
            "[UserCustom DeviceProfile]\n" + encrypt("+CVars=r.PUBGDeviceFPSLow=60") + "\n" +
                encrypt("+CVars=r.Kept=5") + "\n[Other]\nkeep=me\n")
        val ini = apply(global, Attributes.graphics to 4, Attributes.fps to 0, Attributes.shadows to 5, Attributes.soundQuality to 2)
        val lines = ini.readLines()
        assertTrue(lines.filter { it.startsWith("+CVars=") }.all { it.isCrypt })
        val plain = lines.map { if (it.isCrypt) decrypt(it) else it }
        listOf("+CVars=r.UserQualitySetting=3", "+CVars=r.MobileHDR=1", "+CVars=r.Mobile.TonemapperFilm=1",
            "+CVars=r.Shadow.MaxCSMResolution=2048", "+CVars=r.Shadow.CSM.MaxMobileCascades=2",
            "+CVars=diy.SetDecalBakingRTSizeInLobby=1024", "+CVars=r.Kept=5", "[Other]", "keep=me")
            .forEach { assertTrue(it, plain.contains(it)) }
        // fps 0 deletes the FPS keys
        assertFalse(plain.any { it.contains("PUBGDeviceFPSLow") })
        // Sound quality goes to UserSettings, written plainly and holding only its own section.
        assertEquals(listOf("[SoundQuality]", "+CVars=SoundQualityType=1"), File(Config.getFilePath(global, "UserSettings")).readLines())
    }

    @Test
    fun liteChoicesAreWrittenPlainly() {
        val ini = apply(Versions.Lite.packageName, Attributes.fps to 3, Attributes.graphicsApi to 2)
        val lines = ini.readLines()
        // The section header stays plain and is the first line.
        assertEquals("[UserCustom DeviceProfile]", lines[0])
        listOf("+CVars=r.DeviceFPSLevel=6", "+CVars=r.PUBGDeviceFPSHigh=60", "+CVars=r.UserVulkanSetting=1")
            .forEach { assertTrue(it, lines.contains(it)) }
    }

    @Test
    fun anEncodedFileIsReadBackAndRewrittenWithoutLoss() {
        val file = File(app.filesDir, "UserCustom.ini")
        val text = "; head\n[UserCustom DeviceProfile]\n" + encrypt("+CVars=r.MobileHDR=1") + "\n\n[Other]\nAspectRatioAxisConstraint=AspectRatio_MaintainsYFOV\n"
        file.writeText(text)
        // Rewriting with no changes must give back the same text, with the comment, the blank line
        // and the foreign key included.
        Ini(file).apply()
        assertEquals(text, file.readText())
        // a value set again replaces its line; a removed key goes
        val ini = Ini(file)
        // One section is addressed without brackets and the other with them; the expected text
        // below shows both edits landing.
        ini["UserCustom DeviceProfile"]["+CVars=r.MobileHDR"] = "0"
        ini["[Other]"].remove("AspectRatioAxisConstraint")
        ini.apply()
        // The changed line stays encoded in its place, and the removed key's line is gone.
        assertEquals("; head\n[UserCustom DeviceProfile]\n" + encrypt("+CVars=r.MobileHDR=0") + "\n\n[Other]\n", file.readText())
    }
}
