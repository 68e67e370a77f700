package com.dolin.zap

import android.app.Application
import android.util.Log

import com.dolin.zap.entity.Config
import com.dolin.zap.entity.Level

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Stand-in for the Zap logger (com.dolin.zap): logcat at the configured level, and, when
 * recording is on, a line per log at the record level in files/zap/yyyy-MM-dd.log. Record files
 * older than the overdue days are removed at [initialize]. No compression, no size limit.
 */
object Zap {
    private var config: Config? = null
    private var dir: File? = null

    @Synchronized
    fun initialize(application: Application, config: Config) {
        val d = File(application.filesDir, "zap")
        d.mkdirs()
        val oldest = System.currentTimeMillis() - config.overdueDay * 86_400_000L
        d.listFiles()?.filter { it.lastModified() < oldest }?.forEach { it.delete() }
        dir = d
        this.config = config
    }

    fun d(tag: String, any: Any?) = log(Level.DEBUG, tag, any)

    fun i(tag: String, any: Any?) = log(Level.INFO, tag, any)

    fun e(tag: String, any: Any?) = log(Level.ERROR, tag, any)

    @Synchronized
    private fun log(level: Level, tag: String, any: Any?) {
        val c = config ?: return
        val msg = any.toString()
        if (level >= c.logcatLevel) Log.println(level.priority, tag, msg)
        if (!c.recordEnable || level < c.recordLevel) return
        val now = Date()
        val file = File(dir, SimpleDateFormat("yyyy-MM-dd", Locale.US).format(now) + ".log")
        val time = SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(now)
        try {
            file.appendText("$time ${level.name[0]}/$tag: $msg\n")
        } catch (e: IOException) {
            Log.e("Zap", "record failed", e)
        }
    }
}
