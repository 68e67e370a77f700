package cn.evmevex.support

import java.io.File
import java.io.IOException

/**
 * Stand-in for the support library's FileUtils: writes bytes to a file.
 */
object FileUtils {
    @Throws(IOException::class)
    fun saveFile(path: String, bytes: ByteArray) {
        val file = File(path)
        file.parentFile?.mkdirs()
        file.writeBytes(bytes)
    }
}
