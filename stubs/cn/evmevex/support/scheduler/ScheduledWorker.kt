package cn.evmevex.support.scheduler

import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * Stand-in for the support library's ScheduledWorker: one fixed-rate task at a time on a
 * ScheduledThreadPoolExecutor (daemon threads).
 */
class ScheduledWorker(threads: Int) {
    private val executor = ScheduledThreadPoolExecutor(threads) { r -> Thread(r).apply { isDaemon = true } }
    private var task: ScheduledFuture<*>? = null

    /** Schedules [runnable], replacing the task scheduled before. */
    @Synchronized
    fun invokeAtFixedRate(runnable: Runnable, delay: Long, period: Long, unit: TimeUnit) {
        task?.cancel(false)
        task = executor.scheduleAtFixedRate(runnable, delay, period, unit)
    }

    /** Cancels the scheduled task; the worker can schedule again afterwards. */
    @Synchronized
    fun cancel() {
        task?.cancel(false)
        task = null
    }
}
