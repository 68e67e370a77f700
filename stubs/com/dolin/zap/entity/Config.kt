package com.dolin.zap.entity

/**
 * Stand-in for the Zap logger's Config (com.dolin.zap). compressEnable and fileSizeLimitDay are
 * kept but not applied by the stand-in Zap (it writes plain, uncompressed daily files).
 */
class Config private constructor(b: Builder) {
    val logcatLevel = b.logcatLevel
    val recordEnable = b.recordEnable
    val recordLevel = b.recordLevel
    val compressEnable = b.compressEnable
    val overdueDay = b.overdueDay
    val fileSizeLimitDay = b.fileSizeLimitDay

    class Builder {
        internal var logcatLevel = Level.DEBUG
        internal var recordEnable = false
        internal var recordLevel = Level.DEBUG
        internal var compressEnable = false
        internal var overdueDay = 7
        internal var fileSizeLimitDay = 10

        fun setLogcatLevel(level: Level) = apply { logcatLevel = level }
        fun setRecordEnable(enable: Boolean) = apply { recordEnable = enable }
        fun setRecordLevel(level: Level) = apply { recordLevel = level }
        fun setCompressEnable(enable: Boolean) = apply { compressEnable = enable }
        fun setOverdueDay(days: Int) = apply { overdueDay = days }
        fun setFileSizeLimitDay(limit: Int) = apply { fileSizeLimitDay = limit }
        fun create() = Config(this)
    }
}
