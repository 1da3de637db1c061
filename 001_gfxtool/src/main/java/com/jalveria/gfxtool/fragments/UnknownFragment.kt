/*
 * Shown when no download data exists for the selected package. It tells the user which variant is
 * unavailable and offers a card that opens that package's store page. The message is rebuilt on
 * every onResume from string resources. getVersionFromPackage turns the package id stored on the
 * main activity into a readable name. The activity comes from FragmentHelper at construction, so
 * it must be set before this fragment is created.
 */
package com.jalveria.gfxtool.fragments

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.jalveria.gfxtool.R

class UnknownFragment : Fragment() {

    /**
     * The view is looked up on first use, which happens inside updateText after the view exists.
     */
    private val unknownText by lazy { requireView().findViewById<TextView>(R.id.unknown_text) }

    private val activity = FragmentHelper.mainActivity!!

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.unknown_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        val installing = requireView().findViewById<CardView>(R.id.installing)
        installing.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                try {
                    // The market: scheme needs a store app to handle it. If none does,
                    // startActivity throws ActivityNotFoundException and the https page is opened
                    // instead.
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.applicationSelected)))
                } catch (anfe: ActivityNotFoundException) {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + activity.applicationSelected)))
                }
            }
        })
    }

    fun updateText(){
        // The update waits for STARTED, so calling this before the view exists does not touch a
        // missing TextView.
        lifecycleScope.launchWhenStarted {
            // The three parts are joined by single spaces, for example the sorry text, then the
            // lite name, then the not-available text.
            unknownText.text = String.format(
                "%s %s %s",
                getString(R.string.sorry_),
                getVersionFromPackage(),
                getString(R.string.not_available)
            )
        }
    }

    override fun onResume() {
        super.onResume()
        updateText()
    }

    /**
     * Each known package id maps to a localized string. Any other id, including an unset one,
     * gives the literal "Unknown version", which is not translated.
     */
    private fun getVersionFromPackage(): String {
        return when(activity.applicationSelected){
            "com.vng.pubgmobile" -> {
                return getString(R.string.vietnamese_version)
            }
            "com.pubg.krmobile" -> {
                return getString(R.string.korean_version)
            }
            "com.tencent.iglite" -> {
                return getString(R.string.lite_version)
            }
            "com.rekoo.pubgm" -> {
                return getString(R.string.taiwan_version)
            }
            "com.tencent.igce" -> {
                return getString(R.string.beta_version)
            }
            "com.tencent.tmgp.pubgmhd" -> {
                return getString(R.string.game_for_peace)
            }
            "com.tencent.ig" -> {
                return getString(R.string.global_version)
            }
            else -> "Unknown version"
        }
    }
}
