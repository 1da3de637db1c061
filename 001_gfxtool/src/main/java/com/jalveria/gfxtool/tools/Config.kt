package com.jalveria.gfxtool.tools

import android.os.Environment
import java.io.File

class Config(configPath: String) {
    interface Attribute {
        val header: String
        var action: Int
        var value: String?
    }

    // A name starting with '*' is used as written; any other name is mapped through getPubg.
    inner class SingleAttribute(thumpName: String, override var value: String?, thumpHeader: String, override var action: Int = actionADD) : Attribute {
        /**
         * An empty name throws, because its first character is read.
         */
        val name = if (thumpName[0] == '*') thumpName.substring(startIndex = 1) else getPubg(thumpName = thumpName)
        override val header = getHeader(thumpHeader = thumpHeader)
    }

    inner class MultipleAttributes(override var value: String?, thumpHeader: String, override var action: Int, vararg thumpName: String) : Attribute {
        val name = ArrayList<String>()
        override val header = getHeader(thumpHeader = thumpHeader)

        init {
            for (n in thumpName) name.add(if (n[0] == '*') n.substring(startIndex = 1) else getPubg(thumpName = n))
        }
    }

    private val ini = Ini(File(configPath))

    fun applyConfig() = ini.apply()

    fun updateSectionCrypt(sectionName: String, value: Boolean) {
        val section = ini[sectionName]
        section.crypt = value
    }

    /**
     * Attributes applied in order, so a later one overrides an earlier one on the same key;
     * Attribute types other than these two are skipped.
     */
    fun replace(vararg attributes: Attribute) {
        for (attribute in attributes) {
            if (attribute is SingleAttribute) {
                val section = ini[attribute.header]
                // Any action other than actionADD removes the key. With actionADD and a null
                // value, the section is left unchanged.
                if (attribute.action == actionADD) attribute.value?.let { section[attribute.name] = it }
                else section.remove(attribute.name)
            } else if (attribute is MultipleAttributes) {
                val section = ini[attribute.header]
                if (attribute.action == actionADD)
                    // Every listed name gets the same value.
                    attribute.value?.let { for (n in attribute.name) section[n] = it }
                else for (n in attribute.name) section.remove(n)
            }
        }
    }

    companion object {
        const val actionADD = 1
        const val actionDELETE = 0

        fun getFilePath(packageName: String, fileName: String): String {
            val externalPath = Environment.getExternalStorageDirectory().absolutePath
            val dirPath = "$externalPath/Android/data/$packageName/files/UE4Game/ShadowTrackerExtra/ShadowTrackerExtra/Saved/Config/Android/"
            val dirFile = File(dirPath)
            dirFile.mkdirs()
            // ".ini" is appended, so fileName "a" becomes ".../Config/Android/a.ini".
            return dirFile.absolutePath + "/" + fileName + ".ini"
        }

        fun getFilePath(packageName: String, filePath: String, fileName: String): String {
            val externalPath = Environment.getExternalStorageDirectory().absolutePath
            val dirPath = "$externalPath/Android/data/$packageName/$filePath/"
            val dirFile = File(dirPath)
            // The directory is created before the path is returned.
            dirFile.mkdirs()
            return dirFile.absolutePath + "/" + fileName + ".ini"
        }
    }
}
