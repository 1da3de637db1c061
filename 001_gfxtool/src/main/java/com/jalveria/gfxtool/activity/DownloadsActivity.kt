/*
 * Shows the download service's downloaders in a list. onCreate attaches a PackagesAdapter to the
 * RecyclerView, and onStart binds to DownloadService only while the service is alive. The
 * connection then passes the service's hashMap to the adapter, and onStop unbinds and clears the
 * flag.
 */
package com.jalveria.gfxtool.activity

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jalveria.gfxtool.R
import com.jalveria.gfxtool.adapters.PackagesAdapter
import com.jalveria.gfxtool.services.DownloadService

/**
 * Lists the running service's downloaders; each card expands into its parts.
 */
class DownloadsActivity : AppCompatActivity() {
    private val adapter by lazy { PackagesAdapter(this, lifecycleScope) }
    /**
     * True only after bindService succeeded; onStop reads it so unbindService is never called for
     * a connection that isn't bound, which Android rejects with an exception.
     */
    private var bound = false

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            // The cast holds only for the service's in-process LocalBinder.
            adapter.hashMap = (service as DownloadService.LocalBinder).getService().hashMap
        }

        // A disconnect leaves the adapter with the last map it got.
        override fun onServiceDisconnected(arg0: ComponentName) = Unit
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_downloads)
        findViewById<RecyclerView>(R.id.packages).run {
            layoutManager = LinearLayoutManager(this@DownloadsActivity)
            adapter = this@DownloadsActivity.adapter
        }
    }

    override fun onStart() {
        super.onStart()
        // Binds only to a running service, as DownloadFragment does.
        if (DownloadService.isAlive())
            bound = bindService(Intent(this, DownloadService::class.java), connection, Context.BIND_AUTO_CREATE)
    }

    override fun onStop() {
        super.onStop()
        if (bound) unbindService(connection)
        bound = false
    }
}
