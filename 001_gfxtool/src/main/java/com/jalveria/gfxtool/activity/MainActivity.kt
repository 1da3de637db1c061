/*
 * Runs the screen for choosing a game version: the VersionFragment list, in the order the version
 * pager shows it, plus seven region checkboxes, a row of indicator dots and a running button that
 * mirror the current page. onCreate sets the layout and launches a coroutine setup. The suspend
 * helpers do view work on Dispatchers.Main and package lookups on Dispatchers.IO. Package names
 * map to pager positions by their index in fragmentVersionFragments, so that list's order is the
 * pager's order. A single rewarded ad is held in mRewardedAd and loaded again after every show
 * attempt.
 */
package com.jalveria.gfxtool.activity

import android.Manifest
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import androidx.viewpager2.widget.ViewPager2
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.android.material.button.MaterialButton
import com.jalveria.gfxtool.R
import com.jalveria.gfxtool.dialogs.GoogleLoginDialog
import com.jalveria.gfxtool.dialogs.StorageDialog
import com.jalveria.gfxtool.enums.Versions
import com.jalveria.gfxtool.fragments.ConfigFragment
import com.jalveria.gfxtool.fragments.DownloadFragment
import com.jalveria.gfxtool.fragments.UnknownFragment
import com.jalveria.gfxtool.fragments.VersionFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Members are internal so that same-module helpers built with this activity, such as listeners,
 * providers and callbacks, can read and change them.
 */
class MainActivity : AppCompatActivity() {

    /**
     * the ads related part
     */
    internal var mRewardedAd: RewardedAd? = null

    /**
     * The pager showing the version pages
     */
    internal val viewPager by lazy { ViewPagerProvider(this)() }

    /**
     * The view containing all the fragments
     */
    internal val fragments by lazy { FragmentsLookup(this)() }

    /**
     * The view containing the page selector
     */
    internal val selectedLinear by lazy { SelectedLinearProvider(this)() }

    /**
     * The list containing all the version fragments of this application
     */
    internal val fragmentVersionFragments = arrayListOf<VersionFragment>()

    /**
     * The configuration fragment
     */
    internal val configFragment by lazy { ConfigFragmentFactory() }
    /**
     * Like the other lazy members, this is built once on first read and then cached; the provider
     * objects here are invoked with ().
     */
    internal val downloadFragment by lazy { DownloadFragmentFactory() }
    internal val unknownFragment by lazy { UnknownFragmentProvider() }

    /**
     * The [SharedPreferences] of the app
     */
    val preferences: SharedPreferences by lazy { PreferencesProvider(this)() }

    /**
     * All details related to the selecting version ux and functionality
     */
    internal val running by lazy { RunningButtonProvider(this)() }
    internal val loading by lazy { LoadingLookup(this)() }
    val swipeRefresh by lazy { SwipeRefreshProvider(this)() }
    internal val gbCheck by lazy { GbCheckLookup(this)() }
    internal val vnCheck by lazy { VnCheckProvider(this)() }
    internal val twCheck by lazy { TwCheckProvider(this)() }
    internal val liteCheck by lazy { LiteCheckLookup(this)() }
    internal val betaCheck by lazy { BetaCheckProvider(this)() }
    internal val cnCheck by lazy { CnCheckLookup(this)() }
    internal val krCheck by lazy { KrCheckLookup(this)() }
    internal val adView by lazy { AdViewProvider(this)() }
    /**
     * Acts only when a box becomes checked, not when one is unchecked. Any id not listed falls to
     * the Korean package, so krCheck needs no branch of its own. getPositionForPackageName throws
     * if that package has no fragment in the list.
     */
    private val packageCheckListener = CompoundButton.OnCheckedChangeListener { buttonView, isChecked ->
        if (isChecked) {
            val packageName = when (buttonView.id) {
                R.id.versions_global -> Versions.Global.packageName
                R.id.versions_vn -> Versions.Vietnam.packageName
                R.id.versions_tw -> Versions.Taiwan.packageName
                R.id.versions_lite -> Versions.Lite.packageName
                R.id.versions_beta -> Versions.Beta.packageName
                R.id.versions_cn -> Versions.Chines.packageName
                else -> Versions.Korean.packageName
            }
            viewPager.currentItem = getPositionForPackageName(packageName)
        }
    }
    /**
     * This listener, not packageCheckListener, is the one that changeCheckBoxListener attaches to
     * the seven boxes.
     */
    private val checkListener = MainActivityCheckListener(this)
    internal val displayController: ImageButton by lazy { DisplayControllerLookup(this)() }
    internal val clickListener = MainActivityClickListener(this)
    private val pagerClickListener = object : VersionFragment.ClickListener {
        override fun onClick(packageName: String) {
            viewPager.currentItem = getPositionForPackageName(packageName)
        }
    }
    internal val manualVersion by lazy { ManualVersionLookup(this)() }

    /**
     * Launches the google sign in UI
     */
    val launchGoogleSignIn: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult(), GoogleSignInResultCallback(this))

    /**
     * Asks for multiple storage permissions
     */
    val multiplePermissions: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions(), MultiplePermissionsCallback(this))

    internal val googleLoginDialog by lazy { GoogleLoginDialogFactory(this)() }

    internal val storageDialog by lazy { StorageDialogProvider(this)() }

    /**
     * Package name of the version shown in the pager
     */
    val applicationSelected: String
        get() = fragmentVersionFragments[viewPager.currentItem].getPackageName()

    /**
     * Passing false detaches the listener from all seven boxes, so that setting isChecked in code
     * does not call back and move the pager. Passing true attaches the same shared checkListener
     * to every box.
     */
    internal fun changeCheckBoxListener(applyListener: Boolean) {
        if (applyListener) {
            gbCheck.setOnCheckedChangeListener(checkListener)
            liteCheck.setOnCheckedChangeListener(checkListener)
            betaCheck.setOnCheckedChangeListener(checkListener)
            twCheck.setOnCheckedChangeListener(checkListener)
            krCheck.setOnCheckedChangeListener(checkListener)
            cnCheck.setOnCheckedChangeListener(checkListener)
            vnCheck.setOnCheckedChangeListener(checkListener)
        } else {
            gbCheck.setOnCheckedChangeListener(null)
            liteCheck.setOnCheckedChangeListener(null)
            betaCheck.setOnCheckedChangeListener(null)
            twCheck.setOnCheckedChangeListener(null)
            krCheck.setOnCheckedChangeListener(null)
            cnCheck.setOnCheckedChangeListener(null)
            vnCheck.setOnCheckedChangeListener(null)
        }
    }

    /**
     * Does a linear scan and returns the first matching index; for duplicate package names the
     * earlier fragment wins. No match is an error, not -1, so callers must pass a package that is
     * already in the list.
     */
    internal fun getPositionForPackageName(packageChecked: String): Int {
        var i = 0
        for (fragment in fragmentVersionFragments) {
            if (fragment.getPackageName() == packageChecked) {
                return i
            }
            i++
        }
        throw RuntimeException("No position for package $packageChecked")
    }

    /**
     * Returns true only if [action] holds for every value of the map
     */
    internal fun <K, V> Map<K, V>.check(action: (V) -> Boolean): Boolean {
        // An empty map returns true; the scan stops at the first value that fails.
        for (entry in entries) {
            if (!action(entry.value)) {
                return false
            }
        }
        return true
    }

    /**
     * Only PERMISSION_DENIED counts, compared against the application context's grant state.
     */
    internal fun isDenied(permission: String): Boolean =
        ContextCompat.checkSelfPermission(applicationContext, permission) == PackageManager.PERMISSION_DENIED

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before any lazy view member is read, because those are resolved
        // on first access. The setup below is launched afterwards in lifecycleScope, so it is
        // cancelled when the activity is destroyed.
        setContentView(R.layout.activity_scrolling)
        window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // The setup's blocks ask for the permissions, load the ads, wire the display toggle,
        // check the engine and set the icon.
        lifecycleScope.launch { onCreateSetup() }
    }

    /**
     * Inserts a new version fragment, ordered by install state and stored time
     */
    internal fun addVersionFragment() {
        // With an empty list the loop never runs: the fragment is appended and no time is stored
        // for it.
        val fragment = VersionFragment()
        var index = 0
        for (existing in fragmentVersionFragments) {
            // A missing key reads as -1, and the current time is then saved for it. apply()
            // updates the in-memory preferences at once, so later reads in this loop see the saved
            // value.
            var newTime = preferences.getLong(fragment.getPackageName(), -1L)
            var existingTime = preferences.getLong(existing.getPackageName(), -1L)
            if (newTime == -1L) {
                newTime = System.currentTimeMillis()
                preferences.edit().putLong(fragment.getPackageName(), newTime).apply()
            }
            if (existingTime == -1L) {
                existingTime = System.currentTimeMillis()
                preferences.edit().putLong(existing.getPackageName(), existingTime).apply()
            }
            // An installed fragment is placed within the first outer pass, so existingTime here is
            // the time of the list's first entry. Example: list [A installed t=100, B not
            // installed], new installed with t=50. At A, 50>100 is false, so innerIndex becomes 1;
            // B is not installed, so the result is [A, new, B]. If every entry is installed and
            // none is older, the fragment goes to index 0.
            if (fragment.isInstalled) {
                var innerIndex = 0
                for (other in fragmentVersionFragments) {
                    if (!other.isInstalled) {
                        // Each insertion is followed at once by return, so the list is never
                        // iterated again after it has been changed, and no
                        // ConcurrentModificationException can occur.
                        fragmentVersionFragments.add(innerIndex, fragment)
                        return
                    }
                    if (newTime > existingTime) {
                        fragmentVersionFragments.add(innerIndex, fragment)
                        return
                    }
                    innerIndex++
                }
                fragmentVersionFragments.add(0, fragment)
                return
            }
            // A fragment that is not installed passes over installed entries and goes before the
            // first non-installed entry with a smaller stored time. Otherwise it is appended at
            // the end.
            if (!existing.isInstalled && newTime > existingTime) {
                fragmentVersionFragments.add(index, fragment)
                return
            }
            index++
        }
        fragmentVersionFragments.add(fragment)
    }

    internal suspend fun checkEngineUpdate() {
        // getPackageInfo runs on IO, and each label update hops to Main. The isInstalled guard
        // keeps the lookup to packages that should exist, and a null versionName skips that
        // fragment.
        withContext(Dispatchers.IO) {
            for (fragment in fragmentVersionFragments) {
                if (fragment.isInstalled) {
                    val versionName = packageManager.getPackageInfo(fragment.getPackageName(), 0).versionName ?: continue
                    withContext(Dispatchers.Main) { fragment.updateVersion(versionName) }
                }
            }
        }
        // Runs only after every installed fragment has shown its version.
        EngineUpdateCheck(this)()
    }

    internal suspend fun playRewardAd() {
        // When no ad is loaded, nothing is shown, but a new load still starts below.
        mRewardedAd?.let { ad ->
            withContext(Dispatchers.Main) {
                // The reward callback ignores the earned reward; the ad is only shown.
                ad.show(this@MainActivity) { _ -> }
            }
            // The reference is cleared only when the ad is dismissed, not when show is called.
            ad.fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    mRewardedAd = null
                }
            }
        }
        loadRewardAd()
    }

    /**
     * The result arrives later through the callback, so mRewardedAd can still be null, or still
     * hold the previous ad, right after this returns.
     */
    internal suspend fun loadRewardAd() {
        val adRequest = AdRequest.Builder().build()
        val callback = object : RewardedAdLoadCallback() {
            override fun onAdLoaded(ad: RewardedAd) {
                mRewardedAd = ad
            }

            override fun onAdFailedToLoad(error: LoadAdError) {
                mRewardedAd = null
            }
        }
        withContext(Dispatchers.Main) {
            // The ad unit id comes from the string resource R.string.rewarded, and the load call
            // is made on the main thread.
            RewardedAd.load(this@MainActivity, getString(R.string.rewarded), adRequest, callback)
        }
    }

    internal suspend fun loadDisplayIcon() {
        // A missing "DisplayType" reads as 0, which is the manual mode: the checkboxes are hidden,
        // manualVersion is shown and the icon becomes ic_abc. Any other value shows the checkboxes
        // and the ic_arrow icon.
        if (preferences.getInt("DisplayType", 0) == 0) {
            changeCheckBoxListener(false)
            withContext(Dispatchers.Main) {
                gbCheck.visibility = View.GONE
                liteCheck.visibility = View.GONE
                betaCheck.visibility = View.GONE
                twCheck.visibility = View.GONE
                krCheck.visibility = View.GONE
                cnCheck.visibility = View.GONE
                vnCheck.visibility = View.GONE
                manualVersion.visibility = View.VISIBLE
                displayController.setImageDrawable(getDrawable(R.drawable.ic_abc))
            }
            return
        }
        // The box is checked while the listeners are still detached. Attaching them first would
        // let this programmatic check call back and reposition the pager.
        refreshCheckers()
        changeCheckBoxListener(true)
        withContext(Dispatchers.Main) {
            gbCheck.visibility = View.VISIBLE
            liteCheck.visibility = View.VISIBLE
            betaCheck.visibility = View.VISIBLE
            twCheck.visibility = View.VISIBLE
            krCheck.visibility = View.VISIBLE
            cnCheck.visibility = View.VISIBLE
            vnCheck.visibility = View.VISIBLE
            manualVersion.visibility = View.GONE
            displayController.setImageDrawable(getDrawable(R.drawable.ic_arrow))
        }
    }

    /**
     * Only the box for the current page is set to checked. Each branch hops to Main because
     * writing isChecked touches the view.
     */
    private suspend fun refreshCheckers() {
        val index = withContext(Dispatchers.Main) { viewPager.currentItem }
        // Guards against a pager position with no fragment, such as an empty list; that case only
        // shows a long toast.
        if (index < fragmentVersionFragments.size) {
            when (fragmentVersionFragments[index].getPackageName()) {
                Versions.Beta.packageName -> withContext(Dispatchers.Main) { betaCheck.isChecked = true }
                Versions.Global.packageName -> withContext(Dispatchers.Main) { gbCheck.isChecked = true }
                Versions.Vietnam.packageName -> withContext(Dispatchers.Main) { vnCheck.isChecked = true }
                Versions.Taiwan.packageName -> withContext(Dispatchers.Main) { twCheck.isChecked = true }
                Versions.Lite.packageName -> withContext(Dispatchers.Main) { liteCheck.isChecked = true }
                Versions.Korean.packageName -> withContext(Dispatchers.Main) { krCheck.isChecked = true }
                Versions.Chines.packageName -> withContext(Dispatchers.Main) { cnCheck.isChecked = true }
            }
            return
        }
        withContext(Dispatchers.Main) {
            Toast.makeText(applicationContext, "unknwon error please restart the application", Toast.LENGTH_LONG).show()
        }
    }

    internal suspend fun notifyFragmentSelected() {
        // Has no bounds check, unlike refreshCheckers, so it requires a fragment at the current
        // pager position. The label is the Versions constant's enum name, not its package name.
        val index = withContext(Dispatchers.Main) { viewPager.currentItem }
        when (fragmentVersionFragments[index].getPackageName()) {
            Versions.Beta.packageName -> withContext(Dispatchers.Main) { running.text = Versions.Beta.name }
            Versions.Global.packageName -> withContext(Dispatchers.Main) { running.text = Versions.Global.name }
            Versions.Vietnam.packageName -> withContext(Dispatchers.Main) { running.text = Versions.Vietnam.name }
            Versions.Taiwan.packageName -> withContext(Dispatchers.Main) { running.text = Versions.Taiwan.name }
            Versions.Lite.packageName -> withContext(Dispatchers.Main) { running.text = Versions.Lite.name }
            Versions.Korean.packageName -> withContext(Dispatchers.Main) { running.text = Versions.Korean.name }
            Versions.Chines.packageName -> withContext(Dispatchers.Main) { running.text = Versions.Chines.name }
        }
    }

    fun loadUnknownFragment() {
        running.visibility = View.GONE
        // Switches the outer fragments pager to page 2 with a smooth scroll before the unknown
        // fragment's text is refreshed.
        fragments.setCurrentItem(2, true)
        unknownFragment.updateText()
    }

    fun loadDownloadingFragment(version: String) {
        // Shows the running button with the download icon and moves the outer pager to page 1. The
        // version text goes to the fragment at the version pager's current position.
        running.icon = getDrawable(R.drawable.download_icon)
        running.visibility = View.VISIBLE
        fragments.setCurrentItem(1, true)
        fragmentVersionFragments[viewPager.currentItem].updateVersion(version)
    }

    /**
     * Only the indicator child at position gets the checked circle. The running button shows the
     * play icon only when the selected version is installed.
     */
    suspend fun onPageSelected(position: Int) {
        // Indicator children are paired with fragments by index, so selectedLinear must hold at
        // least as many children as there are fragments. Example: with 3 fragments and position 1,
        // child 1 is drawn checked and children 0 and 2 unchecked.
        notifyFragmentSelected()
        var index = 0
        while (index < fragmentVersionFragments.size) {
            val child = selectedLinear.getChildAt(index)
            if (index == position) {
                withContext(Dispatchers.Main) { onPageSelectedChecked(child) }
            } else {
                withContext(Dispatchers.Main) { onPageSelectedUnchecked(child) }
            }
            index++
        }
        // Throws if position is outside the list. The play drawable is loaded from resources
        // before the hop to Main; for a version that is not installed the button is hidden
        // instead.
        if (fragmentVersionFragments[position].isInstalled) {
            val drawable = resources.getDrawable(R.drawable.ic_play, theme)
            withContext(Dispatchers.Main) { onPageSelectedDrawable(drawable) }
        } else {
            withContext(Dispatchers.Main) {
                running.visibility = View.GONE
                onPageSelectedData()
            }
        }
    }

    /**
     * Scales by densityDpi over the 160 dpi baseline and truncates toward zero. Example: 8dp at
     * 480 dpi gives 8 × 3 = 24 px, and 1.5dp at 240 dpi gives 2.25, which becomes 2.
     */
    internal fun convertDpToPixel(dp: Float): Int =
        (dp * (resources.displayMetrics.densityDpi / 160f)).toInt()

    companion object {
        const val TAG = "TAGx"
    }
}
