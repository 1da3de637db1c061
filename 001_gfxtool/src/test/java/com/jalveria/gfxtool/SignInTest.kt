/*
 * Tests the start-up dialogs and Google sign-in. The main screen first asks for storage through
 * StorageDialog, then offers sign-in in GoogleLoginDialog unless skip_ever stored showGoogleSignIn
 * as false. Sign-in answers are delivered by hand through the shadow activity. The Firebase folder
 * holds the user's settings document, which sign-in reads and apply writes back.
 */
package com.jalveria.gfxtool

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.view.KeyEvent
import android.view.View
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.firebase.auth.FirebaseAuth
import com.jalveria.gfxtool.activity.MainActivity
import com.jalveria.gfxtool.dialogs.GoogleLoginDialog
import com.jalveria.gfxtool.dialogs.StorageDialog
import com.jalveria.gfxtool.enums.Attributes
import com.jalveria.gfxtool.enums.Versions
import com.jalveria.gfxtool.tools.Config
import com.jalveria.gfxtool.tools.ConfigJson
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

class SignInTest : AppTest() {
    private val storage = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    /**
     * A getter, so each use reads the latest dialog shown.
     */
    private val dialog get() = ShadowDialog.getLatestDialog()

    /** Starts without storage permissions and answers the request that "allow" makes. */
    private fun answerStorageRequest(granted: Boolean): MainActivity {
        // Denied storage makes start show StorageDialog instead of the sign-in offer.
        shadowOf(app).denyPermissions(*storage)
        val activity = start()
        assertTrue(dialog is StorageDialog && dialog.isShowing)
        dialog.findViewById<View>(R.id.allow).performClick()
        val request = shadowOf(activity).lastRequestedPermission
        // Granting in the shadow too keeps later permission checks in line with the result handed
        // over.
        if (granted) shadowOf(app).grantPermissions(*storage)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // Robolectric shows no system prompt, so the result is delivered directly, one grant value
        // per requested permission.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(result, result))
        settle()
        return activity
    }

    private fun answerSignIn(activity: MainActivity, answer: Intent) {
        dialog.findViewById<View>(R.id.google_in).performClick()
        // The sign-in request is started for a result, possibly after background work, so the test
        // waits for it.
        check(settle { shadowOf(activity).peekNextStartedActivityForResult() != null })
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(GoogleSignIn.ACTION_SIGN_IN, request.intent.action)
        // The answer Intent stands in for the sign-in result; its ID token extra decides who is
        // signed in.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, answer)
        settle()
    }

    @Test
    fun allowingStorageLeadsToTheSignInOffer() {
        val activity = answerStorageRequest(granted = true)
        assertTrue(dialog is GoogleLoginDialog && dialog.isShowing)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun refusingStorageFinishes() {
        assertTrue(answerStorageRequest(granted = false).isFinishing)
    }

    @Test
    fun backOnTheStorageDialogFinishes() {
        shadowOf(app).denyPermissions(*storage)
        val activity = start()
        // Back on the dialog is handled as a refusal and finishes the activity.
        dialog.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun skipEverIsStoredAndTheOfferStaysAway() {
        start()
        assertTrue(dialog is GoogleLoginDialog && dialog.isShowing)
        dialog.findViewById<View>(R.id.skip_ever).performClick()
        assertFalse(dialog.isShowing)
        // skip_ever stores false under showGoogleSignIn in Settings.
        assertFalse(app.getSharedPreferences("Settings", 0).getBoolean("showGoogleSignIn", true))
        // Clearing the shadow's dialog record means a null below proves the second start showed
        // none.
        ShadowDialog.reset()
        start()
        assertNull(dialog)
    }

    @Test
    fun signingInSynchronizesTheSettingsAndApplyWritesThemBack() {
        install(Versions.Global.packageName)
        // The user document seeds graphicsMethod 3 and fpsMethod 2 for the settings key.
        File(firebase, "firestore/users/user-1.json").apply { parentFile!!.mkdirs() }
            .writeText("""{"comtencentig": {"graphicsMethod": 3, "fpsMethod": 2}}""")
        val activity = start()
        answerSignIn(activity, Intent().putExtra(GoogleSignIn.EXTRA_ID_TOKEN, "user-1"))
        // The uid matches the token the answer carried.
        assertEquals("user-1", FirebaseAuth.getInstance().currentUser!!.uid)
        assertTrue(settle { ConfigJson.single_instance.value("comtencentig", Attributes.graphics.methodName) == 3 })
        // The synced settings reach both ConfigJson and the cache file, and the offer closes.
        assertTrue(settle { File(activity.externalCacheDir, "config").let { it.exists() && it.readText().contains("\"fpsMethod\":2") } })
        assertFalse(dialog.isShowing)

        selectFirstPage(activity)
        // A new texture choice made after sign-in must reach the user document when apply runs.
        ConfigJson.single_instance.putAsync("comtencentig", Attributes.textureQuality.methodName, 4)
        activity.running.performClick()
        val user = File(firebase, "firestore/users/user-1.json")
        assertTrue(settle { JSONObject(user.readText()).getJSONObject("comtencentig").optInt(Attributes.textureQuality.methodName) == 4 })
    }

    @Test
    fun aFailedUploadStillAppliesAndKeepsTheCacheWhole() {
        install(Versions.Global.packageName)
        // the users collection can't be written, so the upload fails
        File(firebase, "firestore/users").apply { parentFile!!.mkdirs() }.writeText("")
        val activity = start()
        answerSignIn(activity, Intent().putExtra(GoogleSignIn.EXTRA_ID_TOKEN, "user-1"))
        selectFirstPage(activity)
        ConfigJson.single_instance.putAsync("comtencentig", Attributes.textureQuality.methodName, 4)
        activity.running.performClick()
        // Apply still writes the ini, and the cache keeps the new choice.
        assertTrue(settle { File(Config.getFilePath(Versions.Global.packageName, "UserCustom")).exists() })
        val cache = JSONObject(File(activity.externalCacheDir, "config").readText())
        assertEquals(4, cache.getJSONObject("comtencentig").getInt(Attributes.textureQuality.methodName))
    }

    @Test
    fun anAnswerWithoutAnAccountSignsNobodyIn() {
        val activity = start()
        answerSignIn(activity, Intent())
        // An answer with no token signs nobody in and leaves the offer up.
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertTrue(dialog.isShowing)
    }
}
