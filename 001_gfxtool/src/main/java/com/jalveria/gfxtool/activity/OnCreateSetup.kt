package com.jalveria.gfxtool.activity

import android.util.DisplayMetrics
import android.view.View
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.jalveria.gfxtool.R
import com.jalveria.gfxtool.adapters.SizeChangeListener
import com.jalveria.gfxtool.enums.Versions
import com.jalveria.gfxtool.fragments.FragmentHelper
import com.jalveria.gfxtool.tools.ConfigJson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * coroutineScope returns only after every launched child, including the IO and Main blocks, has
 * finished.
 */
suspend fun MainActivity.onCreateSetup(): Unit = coroutineScope {
    launch {
        runStartupChecks()
    }

    with(ConfigJson.single_instance) {
        context = this@onCreateSetup.applicationContext
        synchronizingConfigListener = synchronizingConfigListener()
    }

    val onSizeChanged = sizeChangeListener()
    with(FragmentHelper) {
        mainActivity = this@onCreateSetup
        clickListener = this@onCreateSetup.clickListener
        changesListener = onSizeChanged
        manager = this@onCreateSetup.packageManager
    }

    launch(Dispatchers.IO) {
        loadAds()
    }

    displayController.setOnClickListener(displayClickListener())
    val versions = Versions.values()
    versions.forEach { addVersionFragment() }
    val metrics = DisplayMetrics()
    windowManager.defaultDisplay.getMetrics(metrics)
    // A quarter of the screen width in pixels; a 1080 px wide display gives 270.
    val size = (metrics.widthPixels / 4)

    // Only the visible fragment reaches RESUMED; the others stop at STARTED.
    val adapter = ViewPagerAdapter(this@onCreateSetup, versions, supportFragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT)
    val changeListener = PagerChangeListener(this@onCreateSetup)
    // Listener and adapter are attached to the pager on the main thread.
    launch(Dispatchers.Main) {
        setUpVersionPager(size, versions, changeListener, adapter)
    }

    // Indicator circles are 7 dp across with 5 dp side margins.
    val diameter = convertDpToPixel(7F)
    val margin = convertDpToPixel(5F)
    val params = LinearLayout.LayoutParams(diameter, diameter)

    // Every circle shares this one params object.
    params.setMargins(margin, 0, margin, 0)

    val fragmentAdapter = object : FragmentStateAdapter(this@onCreateSetup) {
        override fun getItemCount(): Int = fragmentVersionFragments.size

        override fun createFragment(position: Int): Fragment = fragmentVersionFragments[position]
    }
    // withContext suspends until the fragments pager is set up on Main, so the circles are built
    // only after it.
    withContext(Dispatchers.Main) {
        setUpFragmentsPager(fragmentAdapter)
    }

    // One indicator circle per version; the first one starts checked
    var counter = 0
    // Runs versions.size times; with no versions, no circle is made.
    while (counter < versions.size) {
        val circle = View(this@onCreateSetup.applicationContext)
        circle.layoutParams = params
        circle.setBackgroundResource(if (counter == 0) R.drawable.circle_checked else R.drawable.circle_unchecked)
        // Each circle is handed to the main thread one at a time, in version order.
        withContext(Dispatchers.Main) {
            addIndicator(circle)
        }
        counter++
    }

    running.setOnClickListener(runningClickListener())

    notifyFragmentSelected()

    loadDisplayIcon()

    Unit
}

/**
 * Launched first, on the setup scope.
 * */
private suspend fun MainActivity.runStartupChecks() {
    StartupChecks(this).run()
}

/**
 * Listener attached to the shared config instance.
 * */
private fun MainActivity.synchronizingConfigListener() = ConfigSyncListener(this)

/**
 * Size change listener handed to [FragmentHelper].
 * */
private fun MainActivity.sizeChangeListener() = RunningSizeListener(OnCreateHandler(this))

/**
 * Runs on the IO dispatcher.
 * */
private suspend fun MainActivity.loadAds() {
    AdLoader(this).run()
}

/**
 * Click listener of the display controller.
 * */
private fun MainActivity.displayClickListener() =
    DisplayTypeClick(this)

/**
 * Attaches the page change listener and the adapter to the pager.
 */
private fun MainActivity.setUpVersionPager(
    size: Int,
    versions: Array<Versions>,
    pagerChanges: PagerChangeListener,
    adapter: ViewPagerAdapter
) {
    PagerSetup(this, size, versions, pagerChanges, adapter).run()
}

/**
 * Runs on the main thread with the fragment adapter.
 * */
private fun MainActivity.setUpFragmentsPager(fragmentAdapter: FragmentStateAdapter) {
    ApplyFragmentAdapter(OnCreateHandler(this), MainFragmentAdapter(OnCreateHandler(this), this)).run()
}

/**
 * Runs on the main thread for each indicator circle.
 * */
private fun MainActivity.addIndicator(circle: View) {
    AddSelectedViewAction(OnCreateHandler(this), circle).run()
}

/**
 * Click listener of the running button.
 * */
private fun MainActivity.runningClickListener(): View.OnClickListener =
    RunButtonClickListener(OnCreateHandler(this))
