package com.jalveria.gfxtool.activity

import android.widget.Toast

import kotlin.jvm.internal.Ref

/**
 * The caller must set toast.element first, because the Ref lets it swap the Toast later.
 */
internal suspend fun showRefreshToast(toast: Ref.ObjectRef<Toast>) {
    toast.element.show()
}
