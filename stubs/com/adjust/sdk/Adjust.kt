/** Stand-in for the Adjust SDK (com.adjust.sdk): the session and events go to logcat under the tag "Adjust". */
package com.adjust.sdk

import android.content.Context
import android.util.Log

private const val TAG = "Adjust"

object Adjust {
    fun onCreate(config: AdjustConfig) {
        Log.d(TAG, "onCreate appToken=${config.appToken} environment=${config.environment} logLevel=${config.logLevel}")
    }

    fun trackEvent(event: AdjustEvent) {
        Log.d(TAG, "trackEvent token=${event.eventToken} revenue=${event.revenue} currency=${event.currency}")
    }

    fun onResume() {
        Log.d(TAG, "onResume")
    }

    fun onPause() {
        Log.d(TAG, "onPause")
    }
}

class AdjustConfig(val context: Context, val appToken: String?, val environment: String, val allowSuppressLogLevel: Boolean) {
    var logLevel: LogLevel? = null

    companion object {
        const val ENVIRONMENT_SANDBOX = "sandbox"
        const val ENVIRONMENT_PRODUCTION = "production"
    }
}

/**
 * Only VERBOSE here; the Adjust SDK's LogLevel also has levels such as DEBUG, INFO, WARN and
 * ERROR.
 */
enum class LogLevel {
    VERBOSE
}

class AdjustEvent(val eventToken: String) {
    internal var revenue: Double? = null
    internal var currency: String? = null

    fun setRevenue(revenue: Double, currency: String) {
        this.revenue = revenue
        this.currency = currency
    }
}
