/*
 * Shows one card per OBBDownloader in hashMap and lets each card expand into one row per download
 * part. Binding a card reads the downloader, formats its date and picks a name and icon on a
 * background coroutine, then switches to the main thread to fill the views and set click handlers.
 * Expanding a card inflates a part row for each Part and assigns progress and status listeners
 * that update that row's widgets. Collapsing calls clear() on the downloader and removes the rows.
 * Positions map to the map's key iteration order, and assigning hashMap redraws the whole list.
 */
package com.jalveria.gfxtool.adapters

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources
import androidx.cardview.widget.CardView
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.recyclerview.widget.RecyclerView
import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar
import com.jalveria.gfxtool.R
import com.jalveria.gfxtool.downloader.OBBDownloader
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.log10
import kotlin.math.pow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PackagesAdapter(val activity: AppCompatActivity,private val lifecycle: LifecycleCoroutineScope) : RecyclerView.Adapter<PackagesAdapter.Holder>() {
    private val inflater : LayoutInflater = LayoutInflater.from(activity)
    internal val formatter : SimpleDateFormat by lazy { SimpleDateFormat("MMMM dd yyyy", Locale.getDefault()) }
    /**
     * Any assignment, including null, triggers a full notifyDataSetChanged; while the map is null
     * getItemCount reports zero rows.
     */
    var hashMap : HashMap<String,OBBDownloader>? = null
        set(value) {
            field = value
            notifyDataSetChanged()
        }
    override fun onBindViewHolder(holder: Holder, pos: Int) {
        // pos is captured when binding starts, so the lookup and the later view updates use that
        // index even though they run after onBindViewHolder has returned.
        lifecycle.launch(Dispatchers.Default){
            val downloader : OBBDownloader = getElementByIndex(pos)
            // releaseDate is read as epoch milliseconds. Rows bind in parallel and the formatter
            // is not thread-safe, so one row formats at a time.
            val date : String = synchronized(formatter) { formatter.format(Date(downloader.releaseDate)) }
            val string : String = activity.getString(R.string.updated)
            var applicationName : String
            var icon : Drawable
            // Six package names get their own string and flag drawable; every other package,
            // including an unexpected one, falls through to the game_for_peace string and the ch
            // drawable.
            when(downloader.applicationPackage){
                "com.tencent.ig" -> {applicationName = activity.getString(R.string.global_version);icon = AppCompatResources.getDrawable(activity,R.drawable.gb)!!}
                "com.vng.pubgmobile" -> {applicationName = activity.getString(R.string.vietnamese_version);icon = AppCompatResources.getDrawable(activity,R.drawable.vn)!!}
                "com.pubg.krmobile" -> {applicationName = activity.getString(R.string.korean_version);icon = AppCompatResources.getDrawable(activity,R.drawable.kr)!!}
                "com.rekoo.pubgm" -> {applicationName = activity.getString(R.string.taiwan_version);icon = AppCompatResources.getDrawable(activity,R.drawable.tw)!!}
                "com.tencent.iglite" -> {applicationName = activity.getString(R.string.lite_version);icon = AppCompatResources.getDrawable(activity,R.drawable.lite)!!}
                "com.tencent.igce" -> {applicationName = activity.getString(R.string.beta_version);icon = AppCompatResources.getDrawable(activity,R.drawable.beta)!!}
                else -> {applicationName = activity.getString(R.string.game_for_peace); icon = AppCompatResources.getDrawable(activity,R.drawable.ch)!!}
            }
            // Text, drawables and listeners are applied on the main thread because views may only
            // be touched there.
            withContext(Dispatchers.Main) {
                holder.releaseDate.text = string+" "+date
                holder.version.text = (downloader.applicationPackage+" | "+downloader.version)
                holder.name.text = applicationName
                holder.icon.setImageDrawable(icon)
                // A recycled holder may still show another package's part rows, so it starts
                // collapsed.
                holder.parent.removeAllViews()
                holder.arrow.setImageResource(R.drawable.arrow_down)
                holder.parent.visibility = GONE
                // Tapping the card forwards to the arrow, so both run the same toggle.
                holder.mainHolder.setOnClickListener{
                    holder.arrow.performClick()
                }
                holder.arrow.setOnClickListener {
                    // Whether the card is expanded is judged only by whether part rows exist, with
                    // no separate flag.
                    if(holder.parent.childCount > 0){
                        downloader.clear()
                        holder.parent.removeAllViews()
                        holder.arrow.setImageResource(R.drawable.arrow_down)
                        holder.parent.visibility = GONE
                    }else{
                        holder.parent.visibility = VISIBLE
                        holder.arrow.setImageResource(R.drawable.arrow_up)
                        // Rows are added in the iteration order of partHashMap's values, one per
                        // Part.
                        for (element in downloader.partHashMap.values)
                            initView(holder.parent,element)
                    }
                }
            }
        }
    }

    internal fun getElementByIndex(index : Int) : OBBDownloader{
        // The keys are copied into a new array on every call, so position n is the n-th key in the
        // map's current iteration order. A null value for that key throws IllegalStateException,
        // and an index past the key count fails in the array access.
        return hashMap!![hashMap!!.keys.toTypedArray()[index]] ?: throw IllegalStateException()
    }

    internal fun initView(parent : ViewGroup,element: OBBDownloader.Part){
        // Inflating with attachToRoot false and then calling addView keeps the parent's layout
        // params while still returning the row's own root view.
        val view : View = inflater.inflate(R.layout.part,parent,false)
        parent.addView(view)
        val downloadName: TextView = view.findViewById(R.id.downloadName)
        val downloadPercentage : TextView = view.findViewById(R.id.downloadPercentage)
        val downloadProgress : RoundCornerProgressBar = view.findViewById(R.id.downloadProgress)
        val downloadStop : CardView = view.findViewById(R.id.downloadStop)
        val downloadStatus : CardView = view.findViewById(R.id.downloadStatus)
        val downloadDelete : CardView = view.findViewById(R.id.downloadDelete)
        val downloadStatusIcon : ImageView = view.findViewById(R.id.downloadStatusIcon)

        downloadName.text = element.tagName
        // Each expansion assigns a fresh listener to the Part, so it reports to the newest row. At
        // progress 0 or 100 only the total size is shown; otherwise the text reads downloaded :
        // total, for example "1.5 MB : 3 MB".
        element.progressListener = { manager, downloadedLength, progress ->
            downloadProgress.progress = progress.toFloat()
            downloadPercentage.text = (if(progress == 0L || progress == 100L)
                getReadableSize(element.totalLength) else
                getReadableSize(downloadedLength)+" : "+ getReadableSize(manager.totalLength))
        }
        downloadStop.setOnClickListener { element.stop() }
        // The toggle acts only in the running or paused state; taps in any other status do
        // nothing.
        downloadStatus.setOnClickListener { when(element.downloadingStatus){
            OBBDownloader.STATUS_RUNNING -> {
                element.pause()
                downloadStatusIcon.setImageResource(R.drawable.play_downloading)
            }
            OBBDownloader.STATUS_PAUSE -> {
                element.resume()
                downloadStatusIcon.setImageResource(R.drawable.pause_downloading)
            }
        } }
        downloadDelete.setOnClickListener { element.delete() }
        // On every status change, the delete button's visibility is set from whether the part's
        // file currently exists on disk.
        element.statusListener = { _, status ->
            downloadDelete.visibility = if(element.file.exists()) VISIBLE else INVISIBLE
            when(status){
                // Stop and pause/resume show only while paused, with the play icon, or running,
                // with the pause icon, matching the click handler above.
                OBBDownloader.STATUS_STOP, OBBDownloader.STATUS_UNCALLED, OBBDownloader.STATUS_FAILURE -> {
                    downloadStop.visibility = GONE
                    downloadStatus.visibility = GONE
                }
                OBBDownloader.STATUS_PAUSE -> {
                    downloadStop.visibility = VISIBLE
                    downloadStatus.visibility = VISIBLE
                    downloadStatusIcon.setImageResource(R.drawable.play_downloading)
                }
                OBBDownloader.STATUS_RUNNING -> {
                    downloadStop.visibility = VISIBLE
                    downloadStatus.visibility = VISIBLE
                    downloadStatusIcon.setImageResource(R.drawable.pause_downloading)
                }
                // A completed part hides both controls, the same as stopped, uncalled or failed.
                OBBDownloader.STATUS_COMPLETE -> {
                    downloadStop.visibility = GONE
                    downloadStatus.visibility = GONE
                }
            }
        }
    }
    private fun getReadableSize(size: Long): String {
        val units = arrayOf("B", "KB", "MB", "GB", "TB")
        if (size == 0L) return "0 " + units[0]
        // digitGroups is the whole number of base-1024 steps in size. For 1,572,864 bytes, log10
        // gives 6.1967, and dividing by log10(1024), which is 3.0103, gives 2.058. That truncates
        // to 2, which selects MB, and 1,572,864 / 1024² gives "1.5 MB". For 1000 bytes the result
        // is 0.997, which truncates to 0 and gives "1,000 B".
        val digitGroups = (log10(size.toDouble()) / log10(1024.0)).toInt()
        return DecimalFormat("#,##0.#").format(size / 1024.0.pow(digitGroups.toDouble())) + " " + units[digitGroups]
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view : View = inflater.inflate(R.layout.packager_view,parent,false)
        return Holder(view)
    }
    override fun getItemCount(): Int {
        return hashMap?.size ?: 0
    }

    /**
     * Each child view is looked up once, on first access, and then cached for the life of the
     * holder.
     */
    inner class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val releaseDate : TextView by lazy { findViewById<TextView>(R.id.releaseDate) }
        val mainHolder : CardView by lazy { findViewById<CardView>(R.id.mainHolder) }
        val icon : ImageView by lazy { findViewById<ImageView>(R.id.icon) }
        val name : TextView by lazy { findViewById<TextView>(R.id.name) }
        val version : TextView by lazy { findViewById<TextView>(R.id.package_version) }
        val parent : LinearLayout by lazy { findViewById<LinearLayout>(R.id.parent) }
        val arrow : ImageButton by lazy { findViewById<ImageButton>(R.id.arrow) }

        internal fun <T : View> findViewById(id: Int): T = itemView.findViewById(id)
    }
}
