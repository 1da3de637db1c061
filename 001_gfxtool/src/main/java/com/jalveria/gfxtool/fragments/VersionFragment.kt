/*
 * Shows one game edition as a card. The edition is the Versions entry at the index
 * FragmentHelper.getPosition() returns when the fragment is constructed, so that position must be
 * set before each instance is created. Once the view exists, a background coroutine picks the
 * label and icon for the package and posts them to the main thread. It then reads the installed
 * package's version name into the ver text. Taps on the icon card go to the shared
 * FragmentHelper.clickListener.
 */
package com.jalveria.gfxtool.fragments

import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.jalveria.gfxtool.R
import com.jalveria.gfxtool.enums.Versions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class VersionFragment : Fragment() {

    val version = Versions.values()[FragmentHelper.getPosition()]

    /**
     * True when the package manager finds getPackageName(), and false on NameNotFoundException. It
     * is computed once on first read and needs FragmentHelper.manager to be non-null, because the
     * !! throws otherwise.
     */
    val isInstalled: Boolean by lazy {
        try {
            FragmentHelper.manager!!.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }
    private val clickListener = FragmentHelper.clickListener
    /**
     * Looked up through requireView, so the first read must come after onCreateView has returned a
     * view. The TextView found then is cached.
     */
    private val versionName by lazy { requireView().findViewById<TextView>(R.id.ver) }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        return inflater.inflate(
            R.layout.version, container, false
        )
    }

    fun getPackageName() = version.packageName

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        lifecycleScope.launch(Dispatchers.Default) {
            val name: String
            val icon: Drawable

            // Matches the exact package string. For example, com.rekoo.pubgm gives the Taiwan
            // label and the tw icon, while any unlisted package falls through to the
            // game_for_peace label and ch icon.
            when (version.packageName) {
                "com.tencent.ig" -> {
                    name = getString(R.string.global_version)
                    icon =
                        AppCompatResources.getDrawable(requireContext(), R.drawable.gb)!!
                }
                "com.rekoo.pubgm" -> {
                    name = getString(R.string.taiwan_version)
                    icon =
                        AppCompatResources.getDrawable(requireContext(), R.drawable.tw)!!
                }
                "com.pubg.krmobile" -> {
                    name = getString(R.string.korean_version)
                    icon =
                        AppCompatResources.getDrawable(requireContext(), R.drawable.kr)!!
                }
                "com.vng.pubgmobile" -> {
                    name = getString(R.string.vietnamese_version)
                    icon =
                        AppCompatResources.getDrawable(requireContext(), R.drawable.vn)!!
                }
                "com.tencent.iglite" -> {
                    name = getString(R.string.lite_version)
                    icon =
                        AppCompatResources.getDrawable(requireContext(), R.drawable.lite)!!
                }
                "com.tencent.igce" -> {
                    name = getString(R.string.beta_version)
                    icon =
                        AppCompatResources.getDrawable(requireContext(), R.drawable.beta)!!
                }
                else -> {
                    name = getString(R.string.game_for_peace)
                    icon =
                        AppCompatResources.getDrawable(requireContext(), R.drawable.ch)!!
                }
            }

            // Views may only be touched on the main thread, so the values picked on Default are
            // applied here.
            withContext(Dispatchers.Main) {
                view.findViewById<TextView>(R.id.name).text = name
                view.findViewById<ImageView>(R.id.icon).setImageDrawable(icon)
            }

            try {
                // A null manager gives a null result and the Unknown version text. A missing
                // package throws, and the label keeps its inflated text.
                val version = FragmentHelper.manager?.getPackageInfo(getPackageName(), 0)
                val ver = version?.versionName ?: "Unknown version"

                withContext(Dispatchers.Main) {
                    versionName.text = ver
                }
            } catch (ignored: PackageManager.NameNotFoundException) {}
        }


        view.findViewById<View>(R.id.card_icon).setOnClickListener {
            clickListener?.onClick(version.packageName)
        }
    }

    /**
     * launchWhenStarted holds the update until the fragment is at least STARTED, which comes after
     * its view exists.
     */
    fun updateVersion(versionName: String) = lifecycleScope.launchWhenStarted { this@VersionFragment.versionName.text = versionName }

    /**
     * Receives the package name of the tapped card.
     */
    interface ClickListener {
        fun onClick(packageName: String)
    }
}
