/*
 * When config syncing completes, asks the config fragment to notify its adapter.
 */
package com.jalveria.gfxtool.activity

import com.jalveria.gfxtool.tools.ConfigJson

class ConfigSyncListener(private val activity: MainActivity) : ConfigJson.SynchronizingConfigListener {

    override fun complete() {
        activity.configFragment.notifyAdapter()
    }
}
