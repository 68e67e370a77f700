/**
 * Stand-in for Facebook Login (com.facebook.login): starts an intent for result (action
 * "com.facebook.LOGIN", request code 64206, extra "permissions") that a test answers, see
 * [com.facebook.CallbackManager]. Logged under the tag "FacebookLogin".
 */
package com.facebook.login

import android.app.Activity
import android.content.Intent
import android.util.Log

import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback

class LoginManager private constructor() {
    fun logOut() {
        AccessToken.current = null
        Log.d("FacebookLogin", "logOut")
    }

    fun registerCallback(callbackManager: CallbackManager, callback: FacebookCallback<LoginResult>) {
        callbackManager.loginCallback = callback
    }

    fun logInWithReadPermissions(activity: Activity, permissions: Collection<String>) {
        Log.d("FacebookLogin", "logIn permissions=$permissions")
        val intent = Intent("com.facebook.LOGIN").putStringArrayListExtra("permissions", ArrayList(permissions))
        activity.startActivityForResult(intent, REQUEST_CODE)
    }

    companion object {
        internal const val REQUEST_CODE = 64206
        private val instance = LoginManager()

        @JvmStatic
        fun getInstance() = instance
    }
}

class LoginResult(val accessToken: AccessToken)
