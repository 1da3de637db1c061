/*
 * Starts the app the way the launcher would, with Robolectric in Android's place, and lets it run
 * for at least two seconds. It then saves a picture of the screen to target/start.png and prints
 * every visible text.
 */
package com.jalveria.gfxtool

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.jalveria.gfxtool.activity.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * The start: Robolectric plays Android's part. It starts the launcher activity, lets the app
 * settle, writes target/start.png of what shows and prints the texts on screen.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // The !! fails the run when the manifest declares no launcher activity.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).setup().get()
        // Each round runs the main looper's pending work, then sleeps 20 ms so background
        // coroutines can post their results; 100 rounds give them at least 2 s.
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        val screen = activity.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        screen.draw(canvas)
        val views = mutableListOf(screen)
        // A dialog has its own window outside the activity's decor view. The latest one still
        // showing is drawn over the screenshot, placed by its window gravity inside the screen's
        // bounds, and its texts are printed too.
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.let { window ->
            val dialog = window.decorView
            val place = Rect()
            Gravity.apply(window.attributes.gravity, dialog.width, dialog.height, Rect(0, 0, screen.width, screen.height), place)
            canvas.translate(place.left.toFloat(), place.top.toFloat())
            dialog.draw(canvas)
            views.add(dialog)
        }
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/start.png")
        views.forEach { printTexts(it) }
    }

    private fun printTexts(view: View) {
        // Hidden views and their whole subtrees print nothing.
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) println("  " + view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
