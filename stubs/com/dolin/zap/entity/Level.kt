package com.dolin.zap.entity

import android.util.Log

/**
 * Stand-in for the Zap logger's Level (com.dolin.zap): log levels, lowest first.
 */
enum class Level(val priority: Int) {
    DEBUG(Log.DEBUG),
    INFO(Log.INFO),
    ERROR(Log.ERROR)
}
