/*
 * Drives downloads against a local HTTPS server that serves a beta apk and obb of known bytes.
 * serve builds the server and seeds the archive entry that points at it. The first test ticks both
 * parts on the main screen and checks the saved files, the notification and the installer intent,
 * while the others drive a single Part directly. The gate field halts a whole-file answer halfway,
 * so pause, resume, stop and restart run at a known file length.
 */
package com.jalveria.gfxtool

import android.content.Intent
import android.os.Environment
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar
import com.jalveria.gfxtool.activity.DownloadsActivity
import com.jalveria.gfxtool.downloader.OBBDownloader
import com.jalveria.gfxtool.enums.Versions
import com.jalveria.gfxtool.services.DownloadService
import com.jalveria.gfxtool.tools.readableSize
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetSocketAddress
import java.net.URL
import java.security.KeyStore
import java.util.concurrent.CountDownLatch
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

class DownloadTest : AppTest() {
    private val beta = Versions.Beta.packageName
    /**
     * Each byte depends on its position, so a skipped, repeated or shifted chunk fails the
     * byte-for-byte checks.
     */
    private val apk = ByteArray(150_000) { (it % 251).toByte() }
    private val obb = ByteArray(300_000) { (it % 241).toByte() }
    private lateinit var server: HttpsServer

    /** When set, a whole-file answer sends half its bytes and waits for it before the rest. */
    @Volatile private var gate: CountDownLatch? = null

    /** A local HTTPS file server with a self-signed certificate that the app's connections trust. */
    @Before
    fun serve() {
        // Only the unused path is kept, so keytool creates a new PKCS12 store there instead of
        // reading an empty file.
        val store = File.createTempFile("local", ".p12").apply { delete() }
        ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", store.path,
            "-storetype", "PKCS12", "-storepass", "secret", "-alias", "local", "-keyalg", "RSA",
            "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-validity", "2").start().waitFor()
        val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, "secret".toCharArray()) } }
        val tls = SSLContext.getInstance("TLS")
        // The same store serves as key material and as trust store, so clients trust this
        // self-signed certificate.
        tls.init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, "secret".toCharArray()) }.keyManagers,
            TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(keys) }.trustManagers, null)
        // Every HttpsURLConnection opened later in the process, the app's included, takes this
        // factory.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.socketFactory)
        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.httpsConfigurator = HttpsConfigurator(tls)
        // Several threads keep one answer blocked on the gate from holding up other requests.
        server.executor = java.util.concurrent.Executors.newCachedThreadPool()
        server.createContext("/") { exchange ->
            val body = mapOf("/beta.apk" to apk, "/main.obb" to obb)[exchange.requestURI.path]
            if (body == null) exchange.sendResponseHeaders(404, -1) else {
                // Only the open-ended form "bytes=N-" is read; with no Range header the answer
                // starts at byte 0.
                val from = exchange.requestHeaders.getFirst("Range")?.removePrefix("bytes=")?.removeSuffix("-")?.toInt() ?: 0
                // For example, a Range from 150000 on the obb gets 206 with 150000 bytes left.
                exchange.sendResponseHeaders(if (from > 0) 206 else 200, (body.size - from).toLong())
                val gate = gate.takeIf { from == 0 }
                // With a gate, the obb answer sends bytes 0..149999, flushes so the client sees
                // them, waits, then sends the rest; without one, the first write covers everything
                // and the second writes nothing.
                val half = if (gate != null) body.size / 2 else body.size
                exchange.responseBody.write(body, from, half - from)
                exchange.responseBody.flush()
                gate?.await()
                exchange.responseBody.write(body, half, body.size - half)
            }
            exchange.close()
        }
        server.start()
        // The archive entry for beta names version 2.8.0 and each part's URL, length and file name
        // on this server.
        File(firebase, "firestore/archive/packages.json").apply { parentFile!!.mkdirs() }.writeText("""{"$beta": {"r": 1700000000000, "v": "2.8.0",
            "apk": {"u": "${url("beta.apk")}", "l": ${apk.size}, "n": "beta.apk"},
            "obb": {"u": "${url("main.obb")}", "l": ${obb.size}, "n": "main.obb"}}}""")
    }

    @After
    fun stop() {
        // Opening the gate frees a handler still blocked on it before the server stops.
        gate?.countDown()
        server.stop(0)
    }

    private fun url(name: String) = "https://127.0.0.1:${server.address.port}/$name"

    /**
     * Builds a lone Part on its own OBBDownloader, apart from the service.
     */
    private fun part(tag: String, name: String, length: Int): OBBDownloader.Part =
        OBBDownloader(app, beta, CoroutineScope(Dispatchers.IO)).Part(tag, OBBDownloader.MetaData(URL(url(name)), length.toLong(), name))

    @Test
    fun tickedPartsDownloadByteForByteAndTheApkInstalls() {
        install(Versions.Global.packageName)
        val activity = start()
        // Only Global is installed, so moving to the beta page makes the main screen show the
        // download page (item 1), with one row per part.
        activity.viewPager.currentItem = activity.fragmentVersionFragments.indexOfFirst { it.getPackageName() == beta }
        val rows by lazy { activity.downloadFragment.requireView().findViewById<RecyclerView>(R.id.downloads_rec) }
        assertTrue(settle { activity.downloadFragment.view != null && rows.childCount == 2 })
        assertEquals(1, activity.fragments.currentItem)
        (0..1).forEach { rows.getChildAt(it).findViewById<View>(R.id.downloadCheck).performClick() }
        // With both parts ticked, the button shows the sum of both sizes.
        assertTrue(settle { activity.running.text == activity.getString(R.string.download) + " : " + (apk.size + obb.size).toLong().readableSize })

        activity.running.performClick()
        // the foreground notification's action opens the downloads screen
        assertTrue(settle { shadowOf(downloadService).lastForegroundNotification != null })
        val notification = shadowOf(downloadService).lastForegroundNotification
        // The first action's pending intent must open DownloadsActivity.
        assertEquals(DownloadsActivity::class.java.name, shadowOf(notification.actions[0].actionIntent).savedIntent.component!!.className)
        // The apk lands in the app's external cache under the package name, and the obb in shared
        // storage's Android/obb folder.
        val apkFile = File(activity.externalCacheDir, "$beta/apk/beta.apk")
        val obbFile = File(Environment.getExternalStorageDirectory(), "Android/obb/$beta/main.obb")
        assertTrue(settle { apkFile.length() == apk.size.toLong() && obbFile.length() == obb.size.toLong() })
        assertArrayEquals(apk, apkFile.readBytes())
        assertArrayEquals(obb, obbFile.readBytes())
        val apkRow = (0..1).map { rows.getChildAt(it) }.first { it.findViewById<TextView>(R.id.downloadName).text == "apk" }
        assertTrue(settle { apkRow.findViewById<RoundCornerProgressBar>(R.id.downloadProgress).progress == 100f })

        // Apply on the finished apk row starts the installer with a content uri it may read.
        apkRow.findViewById<View>(R.id.downloadApply).performClick()
        val installer = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("content", installer.data!!.scheme)
        assertEquals("application/vnd.android.package-archive", installer.type)
        assertTrue(installer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    /** A part whose download has written half the file, with the server holding the rest until [gate] opens. */
    private fun halfDownloaded(): OBBDownloader.Part {
        // The gate is set before start, so the first whole-file answer stops at half.
        gate = CountDownLatch(1)
        val part = part("obb", "main.obb", obb.size)
        // Removing a leftover file makes the wait below measure only this run's bytes.
        part.file.delete()
        part.start()
        assertTrue(settle { part.file.length() == obb.size / 2L })
        return part
    }

    @Test
    fun pauseHoldsTheFileUntilResumeAndAStoppedPartResumesWhereItStopped() {
        val paused = halfDownloaded()
        // After pause the server may send the rest, yet the file must stay at half for 300 ms
        // until resume.
        paused.pause()
        gate!!.countDown()
        settle(300)
        assertEquals(obb.size / 2L, paused.file.length())
        paused.resume()
        assertTrue(settle { paused.downloadingStatus == OBBDownloader.STATUS_COMPLETE })
        assertArrayEquals(obb, paused.file.readBytes())

        val stopped = halfDownloaded()
        // After stop, the part reports STATUS_STOP and is no longer running, with the file short;
        // starting again must finish it byte for byte.
        stopped.stop()
        gate!!.countDown()
        assertTrue(settle { stopped.downloadingStatus == OBBDownloader.STATUS_STOP && !stopped.isRunning() })
        assertTrue(stopped.file.length() < obb.size)
        stopped.start()
        assertTrue(settle { stopped.downloadingStatus == OBBDownloader.STATUS_COMPLETE })
        assertArrayEquals(obb, stopped.file.readBytes())
    }

    @Test
    fun anAnswerOtherThan200Or206PublishesTheFailure() {
        val missing = part("obb", "missing.obb", 10)
        var status = -1
        // The listener's second argument is the status; missing.obb gets a 404 from the server.
        missing.statusListener = { _, it -> status = it }
        missing.start()
        assertTrue(settle { status == OBBDownloader.STATUS_FAILURE })
    }

    @Test
    fun downloadsScreenListsTheDownloaderAndExpandsItsParts() {
        // Asking the service for beta adds a downloader to its hashMap, which the downloads screen
        // then lists.
        downloadService.get(beta, object : DownloadService.LoadingListener {
            override fun onComplete(applicationPackage: OBBDownloader?) = Unit
        })
        check(settle { downloadService.hashMap.containsKey(beta) })
        val screen = Robolectric.buildActivity(DownloadsActivity::class.java).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.packages)
        assertTrue(settle { list.childCount == 1 })
        settle()
        val card = list.getChildAt(0)
        assertTrue(card.findViewById<TextView>(R.id.package_version).text.endsWith("2.8.0"))
        card.findViewById<View>(R.id.arrow).performClick()
        // Expanding adds one view per part, two here.
        assertEquals(2, card.findViewById<LinearLayout>(R.id.parent).childCount)
        // a rebound card starts collapsed, and a tap expands it again
        list.adapter!!.notifyDataSetChanged()
        assertTrue(settle { list.getChildAt(0)?.findViewById<LinearLayout>(R.id.parent)?.childCount == 0 })
        list.getChildAt(0).findViewById<View>(R.id.arrow).performClick()
        assertEquals(2, list.getChildAt(0).findViewById<LinearLayout>(R.id.parent).childCount)
    }
}
