package cn.evmevex.support.encryption

import android.util.Base64

/**
 * Stand-in for the support library's Base64Utils: standard alphabet, no line breaks.
 */
object Base64Utils {
    fun encode(bytes: ByteArray): String = Base64.encodeToString(bytes, Base64.NO_WRAP)

    fun decode(s: String): ByteArray = Base64.decode(s, Base64.NO_WRAP)
}
