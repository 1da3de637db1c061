package com.jalveria.gfxtool.tools

// Insères le format de catégorie.
val String.header: String
    get() = if (contains("[") && contains("]")) this else ("[${this}]")

/**
 * Lines starting with '*' become empty; "a=1" becomes "+CVars=a=1".
 */
val String.pubg: String
    get() = if (contains("=") && contains("+")) this
    else if (this[0] == '*') "" else ("+CVars=${this}")
