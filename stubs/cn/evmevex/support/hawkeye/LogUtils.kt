package cn.evmevex.support.hawkeye

import android.os.Handler
import android.util.Log

/**
 * Stand-in for the support library's LogUtils: logcat output, plus log lines sent to [handler]
 * (message 10001, obj = the text).
 */
object LogUtils {
    @Volatile
    var DEBUG = false

    @Volatile
    var handler: Handler? = null

    fun d(tag: String, any: Any?) {
        if (DEBUG) Log.d(tag, any.toString())
    }

    fun i(tag: String, any: Any?) {
        Log.i(tag, any.toString())
    }

    fun e(tag: String, any: Any?) {
        Log.e(tag, any.toString())
    }

    fun logHandler(msg: String) {
        handler?.obtainMessage(10001, msg)?.sendToTarget()
    }
}
