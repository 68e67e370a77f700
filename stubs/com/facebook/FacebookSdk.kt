/**
 * Stand-in for the Facebook SDK core (com.facebook): initialisation, the access token and the
 * login callback plumbing this SDK calls. The SDK is initialised once it has seen the application
 * context and the manifest declares the meta-data "com.facebook.sdk.ApplicationId".
 * [CallbackManager.onActivityResult] reads a login result intent (request code 64206): RESULT_OK
 * with the String extras "access_token" and "user_id" succeeds, RESULT_CANCELED cancels, anything
 * else fails. Login is logged under the tag "FacebookLogin".
 */
package com.facebook

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.util.Log

import com.facebook.login.LoginManager
import com.facebook.login.LoginResult

object FacebookSdk {
    private var applicationId: String? = null

    var isDebugEnabled = false
        private set
    val loggingBehaviors = mutableSetOf<LoggingBehavior>()

    fun isInitialized() = applicationId != null

    fun setIsDebugEnabled(enabled: Boolean) {
        isDebugEnabled = enabled
    }

    fun addLoggingBehavior(behavior: LoggingBehavior) {
        loggingBehaviors.add(behavior)
    }

    internal fun sdkInitialize(context: Context) {
        if (applicationId != null) return
        val app = context.applicationContext
        applicationId = app.packageManager.getApplicationInfo(app.packageName, PackageManager.GET_META_DATA)
            .metaData?.getString("com.facebook.sdk.ApplicationId")?.takeIf { it.isNotEmpty() }
    }
}

/**
 * Only APP_EVENTS exists here, while the Facebook SDK's LoggingBehavior has several more values.
 */
enum class LoggingBehavior {
    APP_EVENTS
}

class FacebookException(message: String?) : RuntimeException(message)

interface FacebookCallback<RESULT> {
    fun onSuccess(result: RESULT?)

    fun onCancel()

    fun onError(error: FacebookException?)
}

class AccessToken(val token: String, val userId: String) {
    companion object {
        internal var current: AccessToken? = null

        /** The token of the last successful login; read only after one, so never null for the caller. */
        @JvmStatic
        fun getCurrentAccessToken(): AccessToken = checkNotNull(current) { "no current access token" }
    }
}

class CallbackManager private constructor() {
    internal var loginCallback: FacebookCallback<LoginResult>? = null

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode != LoginManager.REQUEST_CODE) return false
        val callback = loginCallback ?: return false
        val token = data?.getStringExtra("access_token")
        val userId = data?.getStringExtra("user_id")
        if (resultCode == Activity.RESULT_OK && token != null && userId != null) {
            Log.d("FacebookLogin", "login success userId=$userId")
            val accessToken = AccessToken(token, userId)
            AccessToken.current = accessToken
            callback.onSuccess(LoginResult(accessToken))
        } else if (resultCode == Activity.RESULT_CANCELED) {
            Log.d("FacebookLogin", "login cancelled")
            callback.onCancel()
        } else {
            Log.d("FacebookLogin", "login error resultCode=$resultCode")
            callback.onError(FacebookException("login failed: resultCode $resultCode, no access token"))
        }
        return true
    }

    object Factory {
        fun create() = CallbackManager()
    }
}
