package cn.evmevex.support

import org.json.JSONObject

/**
 * Stand-in for the support library's JsonUtils.
 */
object JsonUtils {
    fun hasJsonKey(json: JSONObject?, key: String): Boolean = json?.has(key) == true
}
