/** Stand-in for Firebase Analytics (com.google.firebase.analytics): events go to logcat under the tag "FirebaseAnalytics". */
package com.google.firebase.analytics

import android.os.Bundle
import android.util.Log

class FirebaseAnalytics internal constructor() {
    fun logEvent(name: String, params: Bundle?) {
        Log.d("FirebaseAnalytics", "logEvent name=$name params=$params")
    }

    object Event {
        const val SIGN_UP = "sign_up"
    }

    object Param {
        const val PRICE = "price"
    }
}
