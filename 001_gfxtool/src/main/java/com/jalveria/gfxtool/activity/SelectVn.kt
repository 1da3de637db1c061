/*
 * Marks the MainActivity's vn CheckBox as checked inside a coroutine scope.
 */
package com.jalveria.gfxtool.activity

import kotlinx.coroutines.coroutineScope

internal suspend fun MainActivity.selectVn() = coroutineScope {
    vnCheck.isChecked = true
}
