/*
 * Walks the floating ball through one demo session. It appears only after login and a return to
 * the demo, and it follows pause and resume. After a drag it snaps to an edge, and when left idle
 * it half-hides. Its menu opens web pages from the init config, and it moves to whichever activity
 * the float centre was last set up for. The steps share one demo activity and the ObbeTec and
 * FloatCenterServiceManager singletons. Their order matters, because each step relies on the
 * login, the resume state and the bound service left by the one before.
 */
package com.obbetec.demo

import android.app.Activity
import android.content.Intent
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebView
import cn.evmevex.obbetec.base.ObbeTec
import cn.evmevex.obbetec.core.impl.center.HybridActivity
import cn.evmevex.obbetec.core.impl.floatball.FloatCenterServiceManager
import cn.evmevex.obbetec.core.ui.dialog.ChooseLoginDialog
import cn.evmevex.support.DensityUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class FloatBallTest : DemoHarness() {
    @Test
    fun ballFollowsTheDemoAndOpensTheFeaturePages() {
        val demo = launchDemo()
        loginAsGuest(demo)
        // Logging in alone does not attach the ball; it appears only once the demo comes back to
        // the front.
        assertNull(floatBall())

        // attached on resume (in the demo's window), detached on pause; Adjust gets both
        backToDemo()
        val ball = floatBall()!!
        val lp = ball.layoutParams as WindowManager.LayoutParams
        assertTrue(ball.isShown)
        // The ball belongs to the demo's own window: its layout token is the activity window's
        // token.
        assertSame(demo.window.attributes.token, lp.token)
        assertEquals("onResume", logs("Adjust").last())
        demoControl.pause()
        // Pause only hides the view with GONE; the same ball object is shown again on resume,
        // which is why ball and lp stay valid in the steps below.
        assertEquals(View.GONE, ball.visibility)
        assertEquals("onPause", logs("Adjust").last())
        demoControl.resume()
        assertTrue(ball.isShown)
        assertEquals("onResume", logs("Adjust").last())

        // a drag past the middle snaps it to the right edge
        touchBall(MotionEvent.ACTION_DOWN, 10f, 10f)
        touchBall(MotionEvent.ACTION_MOVE, 250f, 200f)
        touchBall(MotionEvent.ACTION_UP, 250f, 200f)
        // The release point lies past the middle, so x becomes the full display width. The
        // expected y of 190 is the release y of 200 less the 10 px touch-down offset.
        assertEquals(app.resources.displayMetrics.widthPixels, lp.x)
        assertEquals(190, lp.y)

        // left alone it half-hides after 10 s
        waitUntil("half-hidden ball") { ballImage().alpha == 0.8f }
        passMillis(50)
        // The extra 50 ms of test clock lets the resize follow the alpha change before the width
        // is compared with 22.5 dp converted by DensityUtils.
        assertEquals(DensityUtils.dip2px(app, 22.5f), ballImage().width)

        // gift, GM, charge and invite open their pages from the init config
        val base = System.getProperty("obbetec.backend")
        // Menu item 0 opens the member centre, so the four pages sit at items 1 to 4, in the order
        // of this list.
        listOf("gift", "gm", "charge", "invite").forEachIndexed { i, name ->
            tapMenuItem(i + 1)
            val page = nextActivity(HybridActivity::class.java)
            val web = page.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
            // Each URL is the backend base from the obbetec.backend property plus /page/ and the
            // name; for example, gift loads $base/page/gift.
            assertEquals("$base/page/$name", shadowOf(web).lastLoadedUrl)
            backToDemo()
        }

        // logged out (switch account, then back out of the login screen) the ball stays hidden
        openLogin(demo, 2)
        // Backing out of the account chooser leaves no user logged in, so the ball must stay
        // hidden even after backToDemo brings the demo back.
        latestDialog<ChooseLoginDialog>().dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        backToDemo()
        assertFalse(ball.isShown)

        // a result without data (a screen cancelled) is forwarded too
        demo.startActivityForResult(Intent(demo, HybridActivity::class.java), 7)
        // A null data Intent stands for a cancelled screen; the SDK must still receive the result
        // and log its onActivityResult line.
        shadowOf(demo).receiveResult(shadowOf(demo).nextStartedActivity, Activity.RESULT_CANCELED, null)
        assertTrue(logs("obbetec_sdk").contains("ObbeTecSdk onActivityResult ..."))

        // logged in again (the last session), the centre set up for another screen puts the ball there
        openLogin(demo)
        // Two seconds of test time let the login of the last session go through before its code 0
        // callback is awaited.
        passTime(2)
        waitForCallback(0)
        val other = Robolectric.buildActivity(Activity::class.java).setup().get()
        val centre = FloatCenterServiceManager.instance
        centre.init(other)
        ObbeTec.getInstance().onResume(other)
        passMillis(50)
        // After init and onResume for the other activity, the ball's layout token is that
        // activity's window token, so the ball has moved to the screen the centre was set up for.
        assertSame(other.window.attributes.token, (floatBall()!!.layoutParams as WindowManager.LayoutParams).token)

        // destroyed, it lets the service go and binds it again on the next init; released before the
        // service answers, the late answer is dropped
        val bound = { shadowOf(app).boundServiceConnections }
        ObbeTec.getInstance().onDestroy(other)
        passMillis(50)
        assertNull(floatBall())
        assertTrue(bound().isEmpty())
        centre.init(other)
        assertEquals(1, bound().size)
        // Release comes right after init, before the bound service answers. The test passes only
        // if delivering that late answer during passMillis does not throw.
        centre.release()
        passMillis(50)
    }
}
