package cn.evmevex.support

import java.util.Random

/**
 * Stand-in for the support library's StrUtils.
 */
object StrUtils {
    private const val CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"
    private val random = Random()

    /** [length] random letters and digits. */
    fun getRandomString(length: Int): String =
        String(CharArray(length) { CHARS[random.nextInt(CHARS.length)] })

    fun reverseString(s: String): String = s.reversed()
}
