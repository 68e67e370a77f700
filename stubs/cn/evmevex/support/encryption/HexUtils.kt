package cn.evmevex.support.encryption

/**
 * Stand-in for the support library's HexUtils.
 */
object HexUtils {
    /** Hex digits (either case) to bytes. */
    fun hexString2Bytes(hex: String): ByteArray =
        ByteArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }

    /** Bytes to lowercase hex. */
    fun bytes2HexString(bytes: ByteArray): String =
        bytes.joinToString("") { "%02x".format(it.toInt() and 0xff) }
}
