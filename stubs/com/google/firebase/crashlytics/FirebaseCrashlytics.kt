/** Stand-in for Firebase Crashlytics (com.google.firebase.crashlytics): user id and keys go to logcat under the tag "FirebaseCrashlytics". */
package com.google.firebase.crashlytics

import android.util.Log

class FirebaseCrashlytics private constructor() {
    fun setUserId(identifier: String) {
        Log.d("FirebaseCrashlytics", "setUserId id=$identifier")
    }

    fun setCustomKey(key: String, value: String?) {
        Log.d("FirebaseCrashlytics", "setCustomKey $key=$value")
    }

    companion object {
        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance() = instance
    }
}
