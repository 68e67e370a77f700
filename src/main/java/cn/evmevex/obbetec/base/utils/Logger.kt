/*
 * Routes SDK logging at the debug, info and error levels. Until initZap has run, each call goes to
 * LogUtils; after that, calls go to Zap, which prints to logcat and also records to file. Calls
 * without a tag use one fixed tag.
 */
package cn.evmevex.obbetec.base.utils

import android.app.Application

import cn.evmevex.support.hawkeye.LogUtils

import com.dolin.zap.Zap
import com.dolin.zap.entity.Config
import com.dolin.zap.entity.Level

import kotlin.jvm.JvmStatic

/**
 * SDK 日志管理类，Zap 初始化后通过 Zap 输出并记录日志，否则通过 LogUtils 输出
 *
 */
object Logger {
    private const val TAG = "obbetec_sdk"
    /**
     * Only initZap sets this, and nothing clears it; calls made before initialization go to
     * LogUtils and are not recorded by Zap.
     */
    private var hasZapInit = false

    fun initZap(application: Application) {
        // Logcat shows debug output only when LogUtils.DEBUG is on and otherwise shows info and
        // above. Records keep debug and above either way, compressed, with a 3-day overdue
        // setting.
        val logcatLevel = if (LogUtils.DEBUG) Level.DEBUG else Level.INFO
        Zap.initialize(
            application,
            Config.Builder()
                .setLogcatLevel(logcatLevel)
                .setRecordEnable(true)
                .setRecordLevel(Level.DEBUG)
                .setCompressEnable(true)
                .setOverdueDay(3)
                .setFileSizeLimitDay(10)
                .create()
        )
        // Set only after Zap.initialize returns, so if that call throws, logging stays on
        // LogUtils.
        hasZapInit = true
    }

    /**
     * 不指定 tag 时使用固定值 obbetec_sdk，方便统一过滤
     */
    @JvmStatic
    fun d(any: Any?) {
        d(TAG, any)
    }

    @JvmStatic
    fun d(tag: String, any: Any?) {
        if (hasZapInit) {
            Zap.d(tag, any)
        } else {
            LogUtils.d(tag, any)
        }
    }

    @JvmStatic
    fun i(any: Any?) {
        i(TAG, any)
    }

    @JvmStatic
    fun i(tag: String, any: Any?) {
        if (hasZapInit) {
            Zap.i(tag, any)
        } else {
            LogUtils.i(tag, any)
        }
    }

    @JvmStatic
    fun e(any: Any?) {
        e(TAG, any)
    }

    @JvmStatic
    fun e(tag: String, any: Any?) {
        if (hasZapInit) {
            Zap.e(tag, any)
        } else {
            LogUtils.e(tag, any)
        }
    }

    @JvmStatic
    fun logHandler(msg: String) {
        // Always passes to LogUtils, whether or not Zap is initialized.
        LogUtils.logHandler(msg)
    }
}
