/*
 * Checks login form input: accounts and passwords must be 6 to 18 ASCII letters or digits, while a
 * phone number only has to be non-empty.
 */
package cn.evmevex.obbetec.core.utils

import android.text.TextUtils

object EditTextUtils {

    fun filterAccount(input: String): Boolean {
        if (TextUtils.isEmpty(input)) {
            return false
        }
        if (input.length < 6 || input.length > 18) {
            return false
        }
        return input.matches(Regex("^[0-9A-Za-z]{6,18}$"))
    }

    fun filterPwd(input: String): Boolean {
        if (TextUtils.isEmpty(input)) {
            return false
        }
        if (input.length < 6 || input.length > 18) {
            return false
        }
        return input.matches(Regex("^[0-9A-Za-z]{6,18}$"))
    }

    /**
     * Any non-empty string passes; there is no digit or length check.
     */
    fun filterPhone(input: String): Boolean {
        return if (TextUtils.isEmpty(input)) {
            false
        } else {
            true
        }
    }
}
