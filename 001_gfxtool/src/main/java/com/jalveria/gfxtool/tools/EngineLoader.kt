/*
 * Loads an engine class from a dex file and builds instances of it from a package name. The first
 * call to getInstance triggers the lazy constructor lookup. That lookup reuses the stored dex only
 * when its path is recorded, the file exists and the stored version equals currentVersion;
 * otherwise it copies the bundled asset into a private directory and records the new path. It then
 * loads DefaultConfig, reads mainClassName and versionCode by reflection, saves versionCode, and
 * returns the main class's String constructor.
 */
package com.jalveria.gfxtool.tools

import android.content.Context
import com.jalveria.gfxtool.activity.MainActivity
import dalvik.system.BaseDexClassLoader
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.lang.reflect.Constructor

class EngineLoader(private val activity: MainActivity) {

    private val instanceConstructor: Constructor<*> by lazy {

        val fileStorePath = activity.preferences.getString(ENGINE_PATH, "null") ?: "null"
        val storedFile = File(fileStorePath)
        // Reuse the stored engine only if it exists and matches the current version, else extract the bundled one
        val file = if (fileStorePath != "null" && storedFile.exists() && currentVersion == activity.preferences.getInt(ENGINE_CODE, currentVersion)) {
            File(fileStorePath)
        } else {
            storedFile.delete()
            activity.assets.open("default_engine.dex")
                    .copy(getOutFile())
                    .also {
                        activity.preferences.edit().run {
                            putString(ENGINE_PATH, it.absolutePath)
                            apply()
                        }
                    }
        }

        // The arguments are the dex path, the optimized-output directory, the native library
        // search path and the app's class loader as parent.
        val dexLoader = BaseDexClassLoader(
                file.absolutePath,
                activity.getDir(".dex", Context.MODE_PRIVATE),
                "/",
                activity.classLoader)
        val configInstance = dexLoader.loadClass("gfx.engine.DefaultConfig").newInstance()

        val mainClassName = configInstance.accessField<String, Any>("mainClassName")
        // The saved code comes from the loaded dex, so the next launch reuses the file only if
        // that engine's versionCode equals currentVersion.
        val engineCode = configInstance.accessField<Int, Any>("versionCode")
        activity.preferences.edit().run {
            putInt(ENGINE_CODE, engineCode)
            apply()
        }
        dexLoader.loadClass(mainClassName).getConstructor(String::class.java)

    }

    /**
     * Falls back to cacheDir when getDir returns null and creates the directory before naming the
     * file defaultEngine.
     */
    private fun getOutFile() = File(
            (activity.getDir("EngineDex", Context.MODE_PRIVATE)?.absolutePath
                    ?: activity.cacheDir.absolutePath)
                    .let { path ->
                        File(path).also {
                            it.mkdirs()
                        }.absolutePath + "/defaultEngine"
                    })

    /**
     * Each call creates a new engine instance.
     */
    fun getInstance(packageName: String): Any = instanceConstructor.newInstance(packageName)

    /**
     * Copies in 4 KB chunks until read returns -1, closes both streams and returns the target so
     * the call can be chained.
     */
    private fun InputStream.copy(out: File): File {
        val outputStream = FileOutputStream(out, false)
        val buffer = ByteArray(4 * 1024)
        while (true) {
            val byteCount = this.read(buffer)
            if (byteCount < 0) break
            outputStream.write(buffer, 0, byteCount)
        }
        this.close()
        outputStream.close()
        return out
    }

    /**
     * Reads a declared field of the receiver's runtime class, private ones included, and casts it
     * to R.
     */
    private inline fun <reified R, T> T.accessField(fieldName: String): R where T : Any = javaClass.getDeclaredField(fieldName).let {
        it.isAccessible = true
        it.get(this) as R
    }
}
