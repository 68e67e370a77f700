/*
 * Each getter opens and parses the properties file again, with no caching; a missing key gives an
 * empty string, and a missing file or read error is logged and also gives an empty string.
 */
package cn.evmevex.obbetec.base.utils

import android.content.Context

import java.util.Properties

/**
 * 读取 assets/yyxx_game/yyxx_cfg.properties 中的游戏参数，缺失时返回空字符串
 */
object ParamsUtils {
    private const val CFG_FILE = "yyxx_game/yyxx_cfg.properties"

    fun getGcpCode(context: Context): String = getParam(context, "YYXX_GCP_CODE")

    fun getGameCode(context: Context): String = getParam(context, "YYXX_GAME_CODE")

    fun getGoogleClientId(context: Context): String = getParam(context, "YYXX_SERVER_CLIENT_ID")

    fun getAdjustAppId(context: Context): String = getParam(context, "YYXX_ADJUST_APP_ID")

    private fun getParam(context: Context, key: String): String {
        return try {
            val properties = Properties()
            context.assets.open(CFG_FILE).use { properties.load(it) }
            // Surrounding whitespace is cut, so a stored " abc " comes back as "abc".
            properties.getProperty(key, "").trim()
        } catch (e: Exception) {
            Logger.e("读取 $CFG_FILE 中 $key 失败 : $e")
            ""
        }
    }
}
