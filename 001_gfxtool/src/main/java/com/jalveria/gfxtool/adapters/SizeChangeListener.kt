/*
 * Single-method callback that is handed one Long value through onChange.
 */
package com.jalveria.gfxtool.adapters

fun interface SizeChangeListener {
    fun onChange(value: Long)
}
