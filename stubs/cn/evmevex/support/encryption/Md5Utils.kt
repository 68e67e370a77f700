package cn.evmevex.support.encryption

import java.security.MessageDigest

/**
 * Stand-in for the support library's Md5Utils.
 */
object Md5Utils {
    /** MD5 of the UTF-8 bytes of [s], as 32 lowercase hex digits. */
    fun encodeByMD5(s: String): String =
        HexUtils.bytes2HexString(MessageDigest.getInstance("MD5").digest(s.toByteArray()))
}
