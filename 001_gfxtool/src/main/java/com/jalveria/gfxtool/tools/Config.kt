/*
 * Edits an ini file through Ini. Callers build Attribute objects, each giving a section, one or
 * more keys, a value and an action, and pass them to replace, which writes or removes those keys
 * in the matching sections. applyConfig then calls ini.apply. Section names are bracketed by
 * header. The companion builds the file path under external storage.
 */
package com.jalveria.gfxtool.tools

import android.os.Environment
import java.io.File

// Insères le format de catégorie.
val String.header: String
    get() = if (contains("[") && contains("]")) this else ("[${this}]")

/**
 * A string containing both '=' and '+' is kept as is, one starting with '*' becomes empty, and any
 * other gets the +CVars= prefix, so "r.Shadow" becomes "+CVars=r.Shadow"; an empty string throws
 * at this[0].
 */
val String.pubg: String
    get() = if (contains("=") && contains("+")) this
    else if (this[0] == '*') "" else ("+CVars=${this}")

class Config(configPath: String) {
    interface Attribute {
        val header: String
        var action: Int
        var value: String?
    }

    // A name starting with '*' is used as written; any other name is mapped through pubg.
    class SingleAttribute(config: Config, keyName: String, override var value: String?, sectionName: String, override var action: Int = actionADD) : Attribute {
        val name = if (keyName[0] == '*') keyName.substring(startIndex = 1) else keyName.pubg
        override val header = sectionName.header
    }

    // Each key name is mapped separately, so one value can be written to or removed from several
    // keys in the same section.
    inner class MultipleAttributes(override var value: String?, sectionName: String, override var action: Int, vararg keyNames: String) : Attribute {
        val name = ArrayList<String>()
        override val header = sectionName.header

        init {
            for (n in keyNames) name.add(if (n[0] == '*') n.substring(startIndex = 1) else n.pubg)
        }
    }

    private val ini = Ini(File(configPath))

    fun applyConfig() = ini.apply()

    fun updateSectionCrypt(sectionName: String, value: Boolean) {
        val section = ini[sectionName]
        section.crypt = value
    }

    fun replace(attributes: Array<out Attribute>) {
        for (attribute in attributes) {
            if (attribute is SingleAttribute) {
                val section = ini[attribute.header]
                // With actionADD, a null value writes nothing; any other action, not only
                // actionDELETE, removes the key.
                if (attribute.action == actionADD) attribute.value?.let { section[attribute.name] = it }
                else section.remove(attribute.name)
            } else if (attribute is MultipleAttributes) {
                val section = ini[attribute.header]
                if (attribute.action == actionADD)
                    attribute.value?.let { for (n in attribute.name) section[n] = it }
                else for (n in attribute.name) section.remove(n)
            }
        }
    }

    companion object {
        const val actionADD = 1
        const val actionDELETE = 0

        /**
         * Creates the directory if it is missing and returns its path joined with fileName plus
         * ".ini".
         */
        fun getFilePath(packageName: String, fileName: String): String {
            val externalPath = Environment.getExternalStorageDirectory().absolutePath
            val dirPath = "$externalPath/Android/data/$packageName/files/UE4Game/ShadowTrackerExtra/ShadowTrackerExtra/Saved/Config/Android/"
            val dirFile = File(dirPath)
            dirFile.mkdirs()
            return dirFile.absolutePath + "/" + fileName + ".ini"
        }

        fun getFilePath(packageName: String, filePath: String, fileName: String): String {
            val externalPath = Environment.getExternalStorageDirectory().absolutePath
            val dirPath = "$externalPath/Android/data/$packageName/$filePath/"
            val dirFile = File(dirPath)
            dirFile.mkdirs()
            return dirFile.absolutePath + "/" + fileName + ".ini"
        }
    }
}
