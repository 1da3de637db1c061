package com.jalveria.gfxtool

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import com.google.firebase.auth.FirebaseAuth
import com.jalveria.gfxtool.activity.MainActivity
import com.jalveria.gfxtool.services.DownloadService
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** What the tests share: the app with its storage permissions, a clean Firebase folder, and waiting. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app: Application get() = RuntimeEnvironment.getApplication()
    val firebase = File(System.getProperty("firebase.dir")!!)
    lateinit var downloadService: DownloadService

    @Before
    fun cleanState() {
        firebase.deleteRecursively()
        FirebaseAuth.getInstance().signOut()
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // The host's part: Android creates the service that the app binds to.
        downloadService = Robolectric.buildService(DownloadService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, DownloadService::class.java), downloadService.onBind(Intent()))
    }

    /** Installs a game package with a launcher activity. */
    fun install(packageName: String, versionName: String = "1.0") {
        shadowOf(app.packageManager).installPackage(PackageInfo().also {
            it.packageName = packageName
            it.versionName = versionName
            it.applicationInfo = ApplicationInfo().also { info -> info.packageName = packageName }
        })
        val main = ComponentName(packageName, "$packageName.Main")
        shadowOf(app.packageManager).addActivityIfNotPresent(main)
        shadowOf(app.packageManager).addIntentFilterForActivity(main,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { settle() }

    /** Pages away and back, so the first (installed) version's page is selected and the running button reads "apply". */
    fun selectFirstPage(activity: MainActivity) {
        activity.viewPager.currentItem = 1
        settle()
        activity.viewPager.currentItem = 0
        check(settle { activity.running.text == activity.getString(R.string.apply) })
    }

    /** Runs the main looper and lets the app's background coroutines go on: [millis], or until [done] holds. */
    fun settle(millis: Long = 500, done: (() -> Boolean)? = null): Boolean {
        val end = System.currentTimeMillis() + (if (done == null) millis else 10_000)
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (done?.invoke() == true) return true
            if (System.currentTimeMillis() > end) return done == null
            Thread.sleep(10)
        }
    }
}
