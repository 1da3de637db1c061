/*
 * Forwards a page selection to the download fragment through its notifyData call.
 */
package com.jalveria.gfxtool.activity

fun MainActivity.onPageSelectedData() {
    downloadFragment.notifyData()
}
