/*
 * A bound service that reads package metadata from one Firestore document, builds an OBBDownloader
 * per requested package and caches it in hashMap under the package name so later requests reuse
 * it. A client binds, calls get with a LoadingListener, then calls launchDownload for a cached
 * package, which starts that downloader and moves the service into the foreground with a
 * notification. All coroutines share one IO scope with a SupervisorJob, which is also handed to
 * every downloader and is cancelled in onDestroy. On unbind, the service stops itself only if no
 * downloader is still running.
 */
package com.jalveria.gfxtool.services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.google.firebase.firestore.FirebaseFirestore
import com.jalveria.gfxtool.R
import com.jalveria.gfxtool.activity.DownloadsActivity
import com.jalveria.gfxtool.downloader.OBBDownloader
import com.jalveria.gfxtool.tools.FirebaseSource
import java.net.URL
import java.util.Objects
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.tasks.await

class DownloadService: Service() {
    companion object {
        /**
         * Kept in the companion so other code can ask whether an instance exists without binding;
         * onCreate sets it true and onDestroy sets it false.
         */
        private var isAlive = false
        private const val CHANNEL_ID = "Downloader"
        private fun setAlive(alive:Boolean) {
            isAlive = alive
        }
        fun isAlive():Boolean {
            return isAlive
        }
    }
    /**
     * With SupervisorJob, one failing child coroutine does not cancel its siblings or the scope
     * itself.
     */
    private val scope: CoroutineScope by lazy {
        CoroutineScope(Dispatchers.IO + SupervisorJob())
    }
    private val binder: IBinder = LocalBinder()
    interface LoadingListener {
        fun onStart() {}
        fun onComplete(applicationPackage: OBBDownloader?)
    }
    /**
     * Entries are added only by get and never removed here, so a package's downloader lives as
     * long as the service.
     */
    val hashMap: HashMap<String, OBBDownloader> by lazy { HashMap() }
    private val db: FirebaseFirestore by lazy { FirebaseFirestore.getInstance() }
    private val firebaseSource: FirebaseSource by lazy {
        FirebaseSource(this)
    }
    override fun onBind(intent: Intent): IBinder {
        return binder
    }

    override fun onDestroy() {
        setAlive(false)
        scope.cancel()
        super.onDestroy()
    }

    override fun onCreate() {
        setAlive(true)
        super.onCreate()
        // Notification channels exist only from API 26; on older versions the channel id passed to
        // the builder is not used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                getString(R.string.service_downloader),
                NotificationManager.IMPORTANCE_HIGH
            )
            Objects.requireNonNull(
                getSystemService(NotificationManager::class.java)
            ).createNotificationChannel(channel)
        }
    }

    /**
     * The count comes from hashMap.size, so it includes loaded packages that were never started:
     * with three loaded and one launched, the text still shows 3. Each launchDownload calls this
     * again, which refreshes the text under notification id 230.
     */
    private fun initNotification() = startForeground(230,NotificationCompat.Builder(applicationContext, CHANNEL_ID)
        .setContentTitle(getString(R.string.processing_queue))
        .setSmallIcon(R.mipmap.ic_launcher)
        .setOnlyAlertOnce(true)
        .setContentText("${hashMap.size} ${getString(R.string.downloads_in_progress)}")
        .setOngoing(true)
        .addAction(R.drawable.download, getString(R.string.launch), launcherIntent())
        .setPriority(NotificationCompat.PRIORITY_HIGH).build()
    )
    private fun launcherIntent(): PendingIntent {
        return PendingIntent.getActivity(
            this,
            1,
            Intent(this, DownloadsActivity::class.java),
            0
        )
    }
    fun launchDownload(packageName:String) {
        // Only a package that get has already loaded can be started; any other name does nothing.
        val downloader = hashMap[packageName] ?: return
        downloader.start()
        initNotification()
    }
    private fun clearListeners() {
        for (downloader in hashMap.values) {
            downloader.clear()
        }
    }
    /**
     * Listeners are cleared first so downloaders stop reporting to the client that is leaving.
     * Returning true makes the system call onRebind when a client binds again.
     */
    override fun onUnbind(intent: Intent): Boolean {
        clearListeners()
        var isBusy = false
        for (downloader in hashMap.values) {
            if (downloader.downloadIsRunning()) {
                isBusy = true
                break
            }
        }
        if(!isBusy) {
            stopForeground(true)
            stopSelf()
        }
        return true
    }
    // Paths without a scheme are resolved against the OBB file host
    private fun getAsOBB(path:String): String = if(!path.contains("https://"))
        "https://file.obbdownload.com/file/obbdownload/$path" else path
    // Runs on the main thread, as every other use of hashMap does, and suspends only for the read.
    fun get(packageName: String, loadingListener: LoadingListener) = scope.launch(Dispatchers.Main) {
        withContext(Dispatchers.Main) { loadingListener.onStart() }
        // Every cached downloader is cleared before the lookup, the same step onUnbind takes.
        clearListeners()
        if (hashMap.containsKey(packageName)) withContext(Dispatchers.Main) {
            loadingListener.onComplete(hashMap[packageName])
        } else {
            // Any failure in the read leaves data null, and the listener then receives null.
            val data = getData()
            val element = data?.get(packageName)
            var applicationPackage: OBBDownloader? = null
            if (data != null && data.isNotEmpty() && element != null) {
                // Each package maps to keys where "r" holds the release time and "v" the version,
                // and every other key is a part with "u" for the path, "l" for the length and "n"
                // for the name. For example, "main" mapped to u "x.obb", l 1024 and n "main.obb"
                // gives one part whose path is resolved by getAsOBB. The "r" and "l" values must
                // be numeric text, because toLong parses them.
                val entries = element as HashMap<*, *>
                applicationPackage = OBBDownloader(this@DownloadService,packageName, scope)
                for ((key,value) in entries.entries) {
                    when (key.toString()) {
                        "r" -> applicationPackage.releaseDate = value.toString().toLong()
                        "v" -> applicationPackage.version = value.toString()
                        else -> {
                            val re = value as HashMap<*, *>
                            val part = applicationPackage.Part(key.toString(),OBBDownloader.MetaData(
                                URL(getAsOBB(re["u"].toString())), re["l"].toString().toLong(),re["n"].toString()))
                            applicationPackage.put(key.toString(),
                                part.notifyComplete())
                        }
                    }
                }
                hashMap[packageName] = applicationPackage
                firebaseSource.update()
            }
            withContext(Dispatchers.Main) {
                loadingListener.onComplete(applicationPackage)
            }
        }
    }
    /**
     * Reads archive/packages using the source that firebaseSource.getSource picks, and returns
     * null on any exception, including a failed await.
     */
    private suspend fun getData(): Map<String, Any>? = try {
            val task = db.collection("archive")
                .document("packages")
                .get(firebaseSource.getSource())
            val snapshot = task.await()
            firebaseSource.update()
            snapshot.data
    } catch (e: Exception) {
        null
    }
    /**
     * Gives clients in the same process a direct reference to the service, so they can call get
     * and launchDownload on it.
     */
    inner class LocalBinder: Binder() {
        fun getService(): DownloadService {
            return this@DownloadService
        }
    }
}
