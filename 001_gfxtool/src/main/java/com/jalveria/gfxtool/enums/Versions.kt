/*
 * Maps each regional edition of the game to its Android package name.
 */
package com.jalveria.gfxtool.enums

enum class Versions(val packageName: String) {
    Chines("com.tencent.tmgp.pubgmhd"),
    Taiwan("com.rekoo.pubgm"),
    Beta("com.tencent.igce"),
    Lite("com.tencent.iglite"),
    Korean("com.pubg.krmobile"),
    Vietnam("com.vng.pubgmobile"),
    Global("com.tencent.ig")
}
