/*
 * Downloads an engine file, named by the launching intent, from Firebase Storage into a private
 * app directory, then saves its version and path in the "LAST_USAGE" preferences. Tapping the
 * update card calls start on a lazily built EngineDownloader. That launches an IO coroutine on the
 * lifecycle scope, which streams the file in 4096-byte chunks and posts progress and status jobs
 * to the main thread. Status changes toggle the progress bar and update card, and completion
 * finishes the activity. The isRunning flag keeps repeated taps from starting parallel downloads.
 */
package com.jalveria.gfxtool.activity

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.lifecycle.lifecycleScope
import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar
import com.google.firebase.storage.FirebaseStorage
import com.jalveria.gfxtool.R
import com.jalveria.gfxtool.downloader.OBBDownloader
import com.jalveria.gfxtool.tools.ENGINE_CODE
import com.jalveria.gfxtool.tools.ENGINE_PATH
import com.jalveria.gfxtool.tools.firebaseStorage
import com.jalveria.gfxtool.tools.toast
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext

class ConfigUpdateActivity : AppCompatActivity() {
    private val update by lazy { findViewById<CardView>(R.id.update) }
    private val downloadProgress by lazy { findViewById<RoundCornerProgressBar>(R.id.downloadProgress) }
    private val downloadPercentage by lazy { findViewById<TextView>(R.id.downloadPercentage) }
    private val progressBar by lazy { findViewById<ProgressBar>(R.id.progressBar) }

    val preferences: SharedPreferences by lazy { getSharedPreferences("LAST_USAGE", MODE_PRIVATE) }
    private val storage: FirebaseStorage by lazy { firebaseStorage }

    /**
     * Built on the first tap. When extras are missing, the fallbacks "null" and -1 call finish,
     * but a downloader is still returned so start can bail out through isFinishing.
     */
    private val engineDownloader by lazy {
        val name = intent?.extras?.getString("name") ?: "null"
        val version = intent?.extras?.getInt("version") ?: -1
        if (version == -1 || name == "null")
            finish()
        EngineDownloader(name, version)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        setContentView(R.layout.activity_config_update)

        findViewById<ImageButton>(R.id.actionBack).setOnClickListener {
            this.finish()
        }

        update.setOnClickListener {
            engineDownloader.start()
        }
    }

    inner class EngineDownloader(val name: String, val version: Int) {
        /**
         * totalLength comes from the snapshot and downloadingLength sums the bytes read;
         * publishProgress turns both into a percent. isRunning is set by start and cleared only in
         * the completion handler.
         */
        var totalLength: Long = 0
        var downloadingLength: Long = 0
        var isRunning = false

        fun start() {
            // Without a name or version the activity is already finishing, so nothing is fetched.
            if (isRunning || isFinishing)
                return
            isRunning = true
            lifecycleScope.launch(Dispatchers.IO) {
                publishStatus(OBBDownloader.STATUS_START)

                // The canonical-path check rejects a name that resolves outside the engine
                // directory. For example, "../x" lands beside EngineDex and fails the prefix test.
                if (!isInsideOutDir(getOutFile())) {
                    withContext(Dispatchers.Main) {
                        toast("Downloading engine failed")
                    }
                    this@ConfigUpdateActivity.finish()
                    return@launch
                }

                val ref = storage.reference.child("engine/$name")
                // runCatching turns a thrown request failure into null, so the else branch covers
                // both exceptions and unsuccessful tasks.
                val snapshot = runCatching { ref.stream.await() }.getOrNull()
                if (snapshot?.task?.isSuccessful == true) {
                    snapshot.stream.use { input ->
                        totalLength = snapshot.totalByteCount
                        val buffer = ByteArray(4096)
                        // The read before the loop primes length. Each pass counts, reports,
                        // writes and reads again, until read returns -1 at end of stream.
                        var length = input.read(buffer)

                        val outFile = getOutFile()
                        FileOutputStream(outFile).use { out ->
                            while (length != -1) {
                                downloadingLength += length

                                // One main-thread job is launched per chunk, and it reads the
                                // shared counters when it runs, so the shown percent can trail the
                                // bytes actually written.
                                publishProgress()
                                out.write(buffer, 0, length)
                                length = input.read(buffer)
                            }
                        }
                        // The preferences are written only after the output stream has closed, so
                        // the stored path points to a fully written file.
                        val edit = preferences.edit()
                        edit.putInt(ENGINE_CODE, version)
                        edit.putString(ENGINE_PATH, outFile.absolutePath)
                        edit.apply()
                    }
                } else {
                    withContext(Dispatchers.Main) {
                        toast("Downloading engine failed")
                    }
                    this@ConfigUpdateActivity.finish()
                }

            }.invokeOnCompletion { e ->
                publishStatus(if (e != null) OBBDownloader.STATUS_FAILURE else OBBDownloader.STATUS_COMPLETE)
                // A non-null e means the coroutine was cancelled or threw. An early return after
                // finish counts as normal completion and publishes STATUS_COMPLETE.
                isRunning = false
            }
        }

        private fun publishStatus(status: Int): Job = lifecycleScope.launch(Dispatchers.Main) {
            when (status) {
                OBBDownloader.STATUS_START -> {
                    progressBar.visibility = View.VISIBLE
                    update.visibility = View.INVISIBLE
                }
                OBBDownloader.STATUS_FAILURE -> {
                    update.visibility = View.VISIBLE
                }
                OBBDownloader.STATUS_COMPLETE -> {
                    progressBar.visibility = View.GONE
                    this@ConfigUpdateActivity.finish()
                }
            }
        }

        private fun publishProgress(): Job = lifecycleScope.launch(Dispatchers.Main) {
            val percent = calculatePercentage(downloadingLength, totalLength)
            downloadProgress.progress = percent.toFloat()
            downloadPercentage.text = "$percent%"
        }


        /**
         * Integer division truncates: 2,500 of 10,000 bytes gives 250000 / 10000 = 25. A total of
         * zero throws ArithmeticException.
         */
        private fun calculatePercentage(obtained: Long, total: Long): Long {
            return obtained * 100 / total
        }

        private fun getOutFile(): File {
            // The same base expression appears in isInsideOutDir, so the two must stay identical
            // or the containment check breaks.
            val absolutePath = (getDir("EngineDex", Context.MODE_PRIVATE)?.absolutePath
                    ?: cacheDir.canonicalPath)
            val outPath = File(absolutePath)

            outPath.mkdirs()
            return File(outPath.absolutePath + "/" + name)
        }

        private fun isInsideOutDir(file: File): Boolean {
            val base = File(
                getDir("EngineDex", Context.MODE_PRIVATE)?.absolutePath
                    ?: cacheDir.canonicalPath
            ).canonicalPath
            // Appending the separator stops a sibling such as "EngineDexOther" from passing the
            // prefix test.
            return file.canonicalPath.startsWith(base + File.separator)
        }
    }
}
