/*
 * Logs in as a guest, then through Google and Facebook from the switch-account chooser. Each login
 * must give a new user id and send its analytics event. Google is refused at first and retried
 * once the gms package is installed. Facebook is cancelled at first and then succeeds. answer
 * feeds the sign-in screen's result back to the login activity.
 */
package com.obbetec.demo

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import cn.evmevex.obbetec.base.ObbeTec
import cn.evmevex.obbetec.core.impl.login.LoginActivity
import cn.evmevex.obbetec.core.ui.dialog.ChooseLoginDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ThirdPartyLoginTest : DemoHarness() {
    @Test
    fun guestGoogleAndFacebookLogins() {
        val demo = launchDemo()
        loginAsGuest(demo)
        val guest = ObbeTec.getInstance().getCurrentUserId()
        assertTrue(logs("Adjust").any { it.contains("d0lqck") })

        // Google without Play services is refused and the chooser comes back
        val login = openLogin(demo, 2)
        latestDialog<ChooseLoginDialog>().typeGoogle.performClick()
        // Refused with -1; the chooser stays, so the Google button can be tapped again on the
        // latest dialog.
        waitForCallback(-1)
        // with Play services: the account comes back from the sign-in screen
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.google.android.gms" })
        latestDialog<ChooseLoginDialog>().typeGoogle.performClick()
        // For Google, the result Intent carries the id and idToken extras.
        answer(login, Activity.RESULT_OK, Intent().putExtra("id", "g-1").putExtra("idToken", "g-token"))
        waitForCallback(0)
        val google = ObbeTec.getInstance().getCurrentUserId()
        assertNotEquals(guest, google)
        assertTrue(logs("Adjust").any { it.contains("d0lggl") })

        // Facebook: cancelled, then signed in
        val again = openLogin(demo, 2)
        latestDialog<ChooseLoginDialog>().typeFacebook.performClick()
        answer(again, Activity.RESULT_CANCELED, Intent())
        waitForCallback(-1)
        latestDialog<ChooseLoginDialog>().typeFacebook.performClick()
        answer(again, Activity.RESULT_OK, Intent().putExtra("access_token", "fb-token").putExtra("user_id", "fb-1"))
        waitForCallback(0)
        assertTrue(logs("FacebookAppEvents").any { it.contains("login_success_fb") })
        // Three distinct ids mean that guest, Google and Facebook each logged in as a separate
        // user.
        assertEquals(setOf(guest, google, ObbeTec.getInstance().getCurrentUserId()).size, 3)
    }

    /** The sign-in screen of Google or Facebook answers the login screen. */
    private fun answer(login: LoginActivity, resultCode: Int, data: Intent) {
        // nextStartedActivity is the sign-in screen started by the button tap; its result is
        // delivered to the login activity.
        shadowOf(login).receiveResult(shadowOf(app).nextStartedActivity, resultCode, data)
    }
}
