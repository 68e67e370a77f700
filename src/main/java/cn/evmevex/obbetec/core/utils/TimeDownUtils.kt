/*
 * start cancels any running countdown and posts tick, which reports the count and posts itself
 * again a second later until it has reported 0; for start(3, cb), cb sees 3, 2, 1, 0 and then
 * running is false. resetCallback swaps the listener without restarting; cancel removes the
 * pending tick and drops the listener.
 */
package cn.evmevex.obbetec.core.utils

import android.os.Handler
import android.os.Looper

/**
 * 倒计时：同一时间只有一个，每秒回调一次剩余秒数，以 0 结束；回调在主线程
 */
object TimeDownUtils {
    private val handler = Handler(Looper.getMainLooper())
    private var callback: TimeCallback? = null
    private var timeLeft = 0
    private var running = false

    private val tick = object : Runnable {
        override fun run() {
            callback?.onTime(timeLeft)
            // A start value of 0 or below reports once and stops.
            if (timeLeft <= 0) {
                running = false
            } else {
                timeLeft--
                handler.postDelayed(this, 1000)
            }
        }
    }

    fun start(seconds: Int, callback: TimeCallback) {
        cancel()
        this.callback = callback
        timeLeft = seconds
        running = true
        handler.post(tick)
    }

    fun isRunning(): Boolean = running

    fun resetCallback(callback: TimeCallback) {
        this.callback = callback
    }

    fun cancel() {
        handler.removeCallbacks(tick)
        running = false
        callback = null
    }

    interface TimeCallback {
        fun onTime(time: Int)
    }
}
