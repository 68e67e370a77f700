package com.tencent.mmkv

import android.content.Context
import android.util.Log

import java.io.File
import java.io.IOException
import java.util.Properties

/**
 * Stand-in for Tencent MMKV: a key-value store per id, kept as a properties file in
 * files/mmkv/<id> and rewritten on each change. Thread-safe.
 */
class MMKV private constructor(private val file: File) {
    private val props = Properties()

    init {
        if (file.exists()) file.inputStream().use { props.load(it) }
    }

    @Synchronized
    fun encode(key: String, value: String): Boolean {
        props.setProperty(key, value)
        return save()
    }

    @Synchronized
    fun encode(key: String, value: Boolean): Boolean {
        props.setProperty(key, value.toString())
        return save()
    }

    /** The string, null when absent. */
    @Synchronized
    fun decodeString(key: String): String? = props.getProperty(key)

    /** The boolean, false when absent. */
    @Synchronized
    fun decodeBool(key: String): Boolean = props.getProperty(key) == "true"

    @Synchronized
    fun removeValueForKey(key: String) {
        props.remove(key)
        save()
    }

    private fun save(): Boolean = try {
        file.outputStream().use { props.store(it, null) }
        true
    } catch (e: IOException) {
        Log.e("MMKV", "save failed: $file", e)
        false
    }

    companion object {
        private var root: File? = null
        private val stores = HashMap<String, MMKV>()

        /** Sets up the root folder (files/mmkv) and returns its path. */
        @JvmStatic
        @Synchronized
        fun initialize(context: Context): String {
            val dir = File(context.filesDir, "mmkv")
            dir.mkdirs()
            root = dir
            return dir.absolutePath
        }

        /** The store for [id]; [initialize] must have run. */
        @JvmStatic
        @Synchronized
        fun mmkvWithID(id: String): MMKV {
            val file = File(checkNotNull(root) { "MMKV not initialized" }, id)
            return stores.getOrPut(file.path) { MMKV(file) }
        }
    }
}
