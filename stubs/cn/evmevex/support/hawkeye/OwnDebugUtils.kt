package cn.evmevex.support.hawkeye

import android.content.Context

import java.io.IOException
import java.util.Properties

/**
 * Stand-in for the support library's OwnDebugUtils: a boolean switch read from a properties file
 * in the assets.
 */
object OwnDebugUtils {
    /** The value of [key] in assets/[folder]/[file]; false when the file or key is missing. */
    fun isOwnDebug(context: Context, file: String, folder: String, key: String): Boolean = try {
        val props = Properties()
        context.assets.open("$folder/$file").use { props.load(it) }
        props.getProperty(key)?.trim().equals("true", ignoreCase = true)
    } catch (e: IOException) {
        false
    }
}
