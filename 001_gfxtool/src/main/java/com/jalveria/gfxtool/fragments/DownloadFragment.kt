/*
 * Shows the download entries for the selected application in a RecyclerView through
 * DownloadsAdapter, and gets that data by binding to DownloadService. When the service is already
 * alive, onViewCreated and onStart bind to it. Otherwise notifyData binds and starts it. In both
 * cases onServiceConnected stores the service, sets mBound and calls notifyData again, which asks
 * the service for the selected application. The service reports back through loadingListener. That
 * listener drives the activity's refresh spinner, picks the next fragment and fills the adapter.
 * onStop unbinds and clears mBound, so each onStart has to bind again.
 */
package com.jalveria.gfxtool.fragments

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jalveria.gfxtool.R
import com.jalveria.gfxtool.activity.MainActivity
import com.jalveria.gfxtool.adapters.DownloadsAdapter
import com.jalveria.gfxtool.downloader.OBBDownloader
import com.jalveria.gfxtool.services.DownloadService

class DownloadFragment : Fragment() {
    /**
     * This is read when the fragment is constructed, so FragmentHelper.mainActivity must already
     * be set or the !! throws.
     */
    val activity : MainActivity = FragmentHelper.mainActivity!!
    /**
     * The adapter is built on first access, and by then FragmentHelper.changesListener must be
     * non-null.
     */
    internal val adapter by lazy {
        DownloadsAdapter(
            activity,
            lifecycleScope,
            FragmentHelper.changesListener!!)
    }

    /**
     * This is true only after onServiceConnected and until onStop or onServiceDisconnected.
     * notifyData uses it to choose between querying the service and starting it.
     */
    var mBound = false

    private var mService: DownloadService? = null

    private val loadingListener = object: DownloadService.LoadingListener{
        override fun onStart() {
            activity.swipeRefresh.isRefreshing = true
        }

        // A null result leads to the unknown fragment. Otherwise the activity shows the
        // downloading fragment for that result's version.
        override fun onComplete(applicationPackage: OBBDownloader?) {
            activity.swipeRefresh.isRefreshing = false
            if(applicationPackage == null){
                activity.loadUnknownFragment()
            }else{
                activity.loadDownloadingFragment(applicationPackage.version)
            }

            // The adapter update waits until the fragment is at least STARTED, so a result that
            // arrives while stopped is applied on the next start.
            lifecycleScope.launchWhenStarted {
                adapter.load(applicationPackage)
            }
        }

    }

    /** Defines callbacks for service binding, passed to bindService()  */
    private val connection = object : ServiceConnection {

        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            // We've bound to DownloadService, cast the IBinder and get the DownloadService instance
            val binder = service as DownloadService.LocalBinder
            mService = binder.getService()
            mBound = true

            // This finishes a request that was pending when notifyData had to start the service
            // first.
            notifyData()
        }

        override fun onServiceDisconnected(arg0: ComponentName) {
            mBound = false
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.download_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        val recycler = requireView().findViewById<RecyclerView>(R.id.downloads_rec)

        recycler.setHasFixedSize(true)
        recycler.layoutManager = LinearLayoutManager(context)
        recycler.adapter = adapter

        // The fragment binds only to a running service, so opening it does not create one.
        // Creation happens only through startService.
        if(isRunning()){
            val intent = Intent(activity, DownloadService::class.java)
            activity.bindService(intent, connection, Context.BIND_AUTO_CREATE)
        }
    }

    private fun getSelectedApplication() = activity.applicationSelected

    private fun isRunning() = DownloadService.isAlive()


    override fun onStart() {
        super.onStart()
        if (isRunning()) {
            // Bind to DownloadService
            val intent = Intent(activity, DownloadService::class.java)
            activity.bindService(intent, connection, Context.BIND_AUTO_CREATE)
        }
    }

    /**
     * Starting the service as well as binding to it keeps it running after onStop unbinds.
     */
    private fun startService(){

        // Bind to DownloadService
        val intent = Intent(activity, DownloadService::class.java)
        activity.bindService(intent, connection, Context.BIND_AUTO_CREATE)
        activity.startService(intent)
    }

    override fun onStop() {
        super.onStop()
        // Unbind from the service
        try {
            // unbindService throws when this connection is not registered, for example when the
            // service was never alive. That case is caught here.
            activity.unbindService(connection)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        mBound = false
    }

    fun notifyData() {
        if (mBound) {
            mService?.get(getSelectedApplication(), loadingListener)
        } else {
            startService()
        }
    }

    /**
     * This does nothing until the service has connected at least once.
     */
    fun put(){
        mService?.launchDownload(getSelectedApplication())
    }

}
