package cn.evmevex.support

import android.util.Log

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable

/**
 * Stand-in for the support library's BeanUtils: a deep copy through Java serialization.
 */
object BeanUtils {
    /** The copy, or null when the object cannot be serialized and read back. */
    @Suppress("UNCHECKED_CAST")
    fun <T : Serializable> deepClone(obj: T): T? = try {
        val out = ByteArrayOutputStream()
        ObjectOutputStream(out).use { it.writeObject(obj) }
        ObjectInputStream(ByteArrayInputStream(out.toByteArray())).use { it.readObject() as T }
    } catch (e: Exception) {
        Log.e("BeanUtils", "deepClone failed", e)
        null
    }
}
