/**
 * Stand-in for Google Sign-In (com.google.android.gms.auth.api.signin). In the real world an
 * activity of Play services answers [GoogleSignInClient.signInIntent] (action
 * "com.google.android.gms.auth.GOOGLE_SIGN_IN", extra "serverClientId"); here a test plays that part
 * and returns a result intent with the String extras "id", "email" and "idToken". A result without
 * "id" is a cancelled sign-in (ApiException 12501). Logged under the tag "GoogleSignIn".
 */
package com.google.android.gms.auth.api.signin

import android.app.Activity
import android.content.Intent
import android.util.Log

import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task

private const val TAG = "GoogleSignIn"

object GoogleSignIn {
    fun getClient(activity: Activity, options: GoogleSignInOptions) = GoogleSignInClient(options)

    fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> {
        val id = data?.getStringExtra("id")
        if (id == null) {
            Log.d(TAG, "signIn result: cancelled (12501)")
            return Task(null, ApiException(12501))
        }
        val account = GoogleSignInAccount(id, data.getStringExtra("email"), data.getStringExtra("idToken"))
        Log.d(TAG, "signIn result: id=$id email=${account.email}")
        return Task(account, null)
    }
}

class GoogleSignInClient internal constructor(private val options: GoogleSignInOptions) {
    val signInIntent: Intent
        get() = Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN").putExtra("serverClientId", options.serverClientId)

    /**
     * Only logs here, while the real client's signOut clears the signed-in account and returns a
     * Task.
     */
    fun signOut() {
        Log.d(TAG, "signOut")
    }
}

class GoogleSignInOptions private constructor(val serverClientId: String?) {
    class Builder(options: GoogleSignInOptions) {
        private var serverClientId = options.serverClientId

        /**
         * requestEmail, requestId and requestProfile change nothing here, while the real builder
         * adds the email, id and profile scopes.
         */
        fun requestEmail() = this

        fun requestId() = this

        fun requestProfile() = this

        fun requestIdToken(serverClientId: String?) = apply { this.serverClientId = serverClientId }

        fun build() = GoogleSignInOptions(serverClientId)
    }

    companion object {
        @JvmField
        val DEFAULT_SIGN_IN = GoogleSignInOptions(null)
    }
}

class GoogleSignInAccount internal constructor(val id: String?, val email: String?, val idToken: String?)
