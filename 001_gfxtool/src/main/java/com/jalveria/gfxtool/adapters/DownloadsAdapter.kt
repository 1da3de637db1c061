/*
 * Shows each part of an OBBDownloader's partHashMap as one list row with a name, description, size
 * text, progress bar, checkbox and controls. load supplies the downloader, and a row position is
 * mapped to a part through the map's key order. Each bind wires the checkbox, stop, pause/resume
 * and install clicks to the part, and registers progress and status callbacks that update that
 * row's views. Binding runs on Dispatchers.Default, with text and checkbox updates posted to
 * Dispatchers.Main. Whenever a part is bound or toggled, the total length of the parts allowed to
 * download is sent to the SizeChangeListener on the main dispatcher.
 */
package com.jalveria.gfxtool.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.cardview.widget.CardView
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.recyclerview.widget.RecyclerView
import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar
import com.jalveria.gfxtool.R
import com.jalveria.gfxtool.downloader.OBBDownloader
import com.jalveria.gfxtool.downloader.OBBDownloader.Part
import com.jalveria.gfxtool.tools.Installing
import com.jalveria.gfxtool.tools.readableSize
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The activity supplies the inflater, string resources and the context for installing; the
 * lifecycle scope runs the bind and size-report coroutines.
 */
class DownloadsAdapter(private val activity: AppCompatActivity, private val lifecycle: LifecycleCoroutineScope, private val changesListener: SizeChangeListener) : RecyclerView.Adapter<DownloadsAdapter.Holder>() {
    /**
     * Stays null until load receives a non-null downloader.
     */
    private var fileDownloader: OBBDownloader? = null
    private val inflater by lazy { LayoutInflater.from(activity) }
    /**
     * A null argument is ignored, so the previous downloader and rows stay. A non-null one
     * replaces it and redraws every row.
     */
    fun load(applicationPackage: OBBDownloader?) {
        applicationPackage?.let {
            fileDownloader = it
            this.notifyDataSetChanged()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view = inflater.inflate(R.layout.download_item, parent, false)
        return Holder(view)
    }

    /**
     * Takes the position-th key of partHashMap's key set and looks that key up, so row order
     * follows the map's iteration order. If the keys iterate as A then B, position 1 returns B's
     * part. With no downloader the result is null.
     */
    private fun getElementByIndex(index: Int): Part? {
        val map = fileDownloader?.partHashMap
        return map?.get(fileDownloader?.partHashMap?.keys?.toTypedArray()?.get(index) ?: 0)
    }

    /**
     * Adds totalLength only for parts whose allowedDownload is true. With an allowed part of 50 MB
     * and an unallowed one of 1 GB, the report is 50 MB. With no downloader it reports 0.
     */
    private fun notifySizeChanges() {
        var size = 0L
        fileDownloader?.let { downloader ->
            downloader.partHashMap.values.forEach { part ->
                if (part.allowedDownload)
                    size += part.totalLength
            }
        }
        // The listener is called on the main dispatcher, even when the sum was computed on a
        // background dispatcher.
        lifecycle.launch(Dispatchers.Main) {
            changesListener.onChange(size)
        }
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        // The nested launches below are children of this coroutine and move the view updates onto
        // Main.
        lifecycle.launch(Dispatchers.Default) {
            getElementByIndex(position)?.let { element ->
                // Toggling the box changes whether the part downloads and reports the new total.
                // It is attached before the box is set, so a recycled row's old listener never
                // sees this part's state.
                holder.downloadCheck.setOnCheckedChangeListener { _, isChecked ->
                    element.allowedDownload = isChecked
                    notifySizeChanges()
                }
                // Setting isChecked fires the listener attached above, so restoring the state also
                // writes it back to the part and reports the size again.
                launch(Dispatchers.Main) {
                    holder.downloadCheck.isChecked = element.isAllowedDownload()
                }
                // Computed once and captured, so the progress callback can fall back to the plain
                // total.
                val readableSize = element.totalLength.readableSize

                launch(Dispatchers.Main) {
                    holder.downloadPercentage.text = readableSize
                    holder.downloadName.text = element.tagName
                    holder.downloadDescription.text = when (element.tagName) {
                        "apk" -> getString(R.string.apk_description)
                        "obb" -> getString(R.string.obb_description)
                        else -> ""
                    }
                }
                holder.downloadStop.setOnClickListener {
                    element.stop()
                }
                // Replaces the part's single progress callback with one tied to this holder, so
                // the most recent bind of a part decides which row shows its progress. When
                // nothing has been downloaded, only the total is shown. Otherwise the text reads
                // "downloaded : total".
                element.progressListener = { element, downloadedSize, percentage ->
                    holder.downloadProgress.progress = percentage.toFloat()
                    holder.downloadPercentage.text = if (downloadedSize == 0L) {
                        readableSize
                    } else {
                        "${downloadedSize.readableSize} : ${element.totalLength.readableSize}"

                    }
                }

                // Each status change reshapes this holder's controls through handlingStatus.
                element.statusListener = { element, downloadingStatus ->
                    handlingStatus(downloadingStatus, element, holder)
                }
                // Only running and paused parts respond. The icon is switched right away instead
                // of waiting for the status callback.
                holder.downloadStatus.setOnClickListener {
                    when (element.downloadingStatus) {
                        OBBDownloader.STATUS_RUNNING -> {
                            element.pause()
                            holder.downloadStatusIcon.setImageResource(R.drawable.play_downloading)
                        }
                        OBBDownloader.STATUS_PAUSE -> {
                            element.resume()
                            holder.downloadStatusIcon.setImageResource(R.drawable.pause_downloading)
                        }
                    }
                }
                // Installs the part's downloaded file using the activity.
                holder.downloadApply.setOnClickListener {
                    Installing(element.file, activity).install()
                }
                // Every bind reports the total again, so the size listener is called at least once
                // per bound row.
                notifySizeChanges()
            }
        }
    }

    private fun getString(id: Int): String {
        return activity.getString(id)
    }

    private fun handlingStatus(downloadingStatus: Int, element: Part, holder: Holder) {
        // A stopped, uncalled or failed part shows only the checkbox. A paused or running part
        // shows the stop and pause/resume controls. A complete part hides the controls and offers
        // install only for "apk". A starting part unchecks and hides the checkbox.
        when (downloadingStatus) {
            OBBDownloader.STATUS_STOP, OBBDownloader.STATUS_UNCALLED, OBBDownloader.STATUS_FAILURE -> {
                holder.downloadCheck.visibility = View.VISIBLE
                holder.downloadStop.visibility = View.GONE
                holder.downloadStatus.visibility = View.GONE
                holder.downloadCheck.visibility = View.VISIBLE
                holder.downloadApply.visibility = View.GONE
            }
            OBBDownloader.STATUS_PAUSE -> {
                holder.downloadCheck.visibility = View.INVISIBLE
                holder.downloadStop.visibility = View.VISIBLE
                holder.downloadStatus.visibility = View.VISIBLE
                holder.downloadApply.visibility = View.GONE
                holder.downloadStatusIcon.setImageResource(R.drawable.play_downloading)
            }
            OBBDownloader.STATUS_RUNNING -> {
                holder.downloadCheck.visibility = View.INVISIBLE
                holder.downloadStop.visibility = View.VISIBLE
                holder.downloadStatus.visibility = View.VISIBLE
                holder.downloadApply.visibility = View.GONE
                holder.downloadStatusIcon.setImageResource(R.drawable.pause_downloading)
                holder.downloadApply.visibility = View.GONE
            }
            OBBDownloader.STATUS_COMPLETE -> {
                holder.downloadStop.visibility = View.GONE
                holder.downloadStatus.visibility = View.GONE
                holder.downloadCheck.visibility = View.GONE
                when (element.tagName) {
                    "apk" -> {
                        holder.downloadApply.visibility = View.VISIBLE
                        // Labels the apply button for installing the finished apk.
                        holder.downloadText.text = getString(R.string.install)
                    }
                    else -> {
                        holder.downloadApply.visibility = View.GONE
                    }
                }
            }
            // Unchecking fires the checkbox listener, which clears allowedDownload and reports a
            // smaller total.
            OBBDownloader.STATUS_START -> {
                holder.downloadCheck.isChecked = false
                holder.downloadCheck.visibility = View.GONE
                holder.downloadApply.visibility = View.GONE
            }
        }
    }

    override fun getItemCount(): Int {
        // There are no rows until load supplies a downloader.
        return if (fileDownloader == null) 0 else fileDownloader!!.partHashMap.size
    }

    /**
     * Each view is looked up on first access and then cached for the life of the holder.
     */
    class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val downloadName: TextView by lazy { findViewById(R.id.downloadName) }
        val downloadDescription: TextView by lazy { findViewById(R.id.downloadDescription) }
        val downloadPercentage: TextView by lazy { findViewById(R.id.downloadPercentage) }
        val downloadProgress: RoundCornerProgressBar by lazy { findViewById(R.id.downloadProgress) }
        val downloadCheck: AppCompatCheckBox by lazy { findViewById(R.id.downloadCheck) }
        val downloadStop: CardView by lazy { findViewById(R.id.downloadStop) }
        val downloadStatus: CardView by lazy { findViewById(R.id.downloadStatus) }
        val downloadStatusIcon: ImageView by lazy { findViewById(R.id.downloadStatusIcon) }
        val downloadApply: CardView by lazy { findViewById(R.id.downloadApply) }
        val downloadText: TextView by lazy { findViewById(R.id.downloadText) }

        /**
         * Generic so each lazy property infers the view type from its declared type.
         */
        private fun <T : View> findViewById(id: Int): T {
            return itemView.findViewById(id)
        }
    }
}
