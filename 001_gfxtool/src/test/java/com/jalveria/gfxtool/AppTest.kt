package com.jalveria.gfxtool

import android.Manifest
import android.app.Application
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.google.firebase.auth.FirebaseAuth
import com.jalveria.gfxtool.activity.MainActivity
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** What the tests share: the app with its storage permissions, a clean Firebase folder, and waiting. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app: Application get() = RuntimeEnvironment.getApplication()
    val firebase = File(System.getProperty("firebase.dir")!!)

    @Before
    fun cleanState() {
        firebase.deleteRecursively()
        FirebaseAuth.getInstance().signOut()
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    fun install(packageName: String, versionName: String = "1.0") = shadowOf(app.packageManager).installPackage(
        PackageInfo().also {
            it.packageName = packageName
            it.versionName = versionName
            it.applicationInfo = ApplicationInfo().also { info -> info.packageName = packageName }
        })

    fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { settle() }

    /** Runs the main looper and lets the app's background coroutines go on: [millis], or until [done] holds. */
    fun settle(millis: Long = 500, done: (() -> Boolean)? = null): Boolean {
        val end = System.currentTimeMillis() + (if (done == null) millis else 10_000)
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done?.invoke() == true) return true
            if (System.currentTimeMillis() > end) return done == null
            Thread.sleep(20)
        }
    }
}
