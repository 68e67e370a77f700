/**
 * Stand-in for Facebook app events (com.facebook.appevents): events are written to logcat under
 * the tag "FacebookAppEvents". Seeing the application context initialises [FacebookSdk].
 */
package com.facebook.appevents

import android.app.Application
import android.content.Context
import android.util.Log

import com.facebook.FacebookSdk

import java.math.BigDecimal
import java.util.Currency

private const val TAG = "FacebookAppEvents"

class AppEventsLogger private constructor() {
    /**
     * Unlike the Facebook SDK, which queues events and uploads them to Facebook, this stub only
     * writes each event or purchase to logcat.
     */
    fun logEvent(eventName: String) {
        Log.d(TAG, "logEvent name=$eventName")
    }

    fun logEvent(eventName: String, valueToSum: Double) {
        Log.d(TAG, "logEvent name=$eventName valueToSum=$valueToSum")
    }

    fun logPurchase(purchaseAmount: BigDecimal, currency: Currency) {
        Log.d(TAG, "logPurchase amount=$purchaseAmount currency=${currency.currencyCode}")
    }

    companion object {
        @JvmStatic
        fun newLogger(context: Context): AppEventsLogger {
            FacebookSdk.sdkInitialize(context)
            return AppEventsLogger()
        }

        @JvmStatic
        fun activateApp(application: Application) {
            FacebookSdk.sdkInitialize(application)
            Log.d(TAG, "activateApp package=${application.packageName}")
        }
    }
}
