/*
 * Singleton function object that returns a fresh DownloadFragment instance on every invocation.
 */
package com.jalveria.gfxtool.activity

import com.jalveria.gfxtool.fragments.DownloadFragment

internal object DownloadFragmentFactory : () -> DownloadFragment {
    override fun invoke(): DownloadFragment {
        return DownloadFragment()
    }
}
