/*
 * Identity predicate that passes a permission's grant flag through unchanged.
 */
package com.jalveria.gfxtool.activity

internal object IsGranted : (Boolean) -> Boolean {
    override fun invoke(b: Boolean): Boolean = b
}
