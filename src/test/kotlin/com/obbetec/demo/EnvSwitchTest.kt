/*
 * Logs in as a guest online, then switches environment from the env screen: the choice is stored
 * at once but Host.IP_MODEL changes only when a new SdkBridge is built, and each environment keeps
 * its own sessions, so the test environment offers no auto login while going back online offers
 * the guest again.
 */
package com.obbetec.demo

import android.view.KeyEvent
import android.view.ViewGroup
import cn.evmevex.obbetec.core.SdkBridge
import cn.evmevex.obbetec.core.network.Host
import cn.evmevex.obbetec.core.ui.dialog.AutoLoginDialog
import cn.evmevex.obbetec.core.ui.dialog.ChooseLoginDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class EnvSwitchTest : DemoHarness() {
    @Test
    fun envButtonsSwitchTheHostModelForTheNextStart() {
        val demo = launchDemo()
        loginAsGuest(demo) // a session stored in the online environment
        // Button 0 opens the env screen.
        click(demo, 0)
        val env = nextActivity(EnvActivity::class.java)
        // The buttons are the first child of the content view: test first, then online.
        val buttons = env.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup

        // test environment: stored, toasted, in force once the next start builds the bridge
        tap(buttons.getChildAt(0))
        assertEquals("接口环境切换成功，重启应用后生效", ShadowToast.getTextOfLatestToast())
        // Still 3, since no bridge has been rebuilt yet.
        assertEquals(3, Host.IP_MODEL)
        // Building a bridge reads the stored choice; the test environment is model 2.
        SdkBridge(app)
        assertEquals(2, Host.IP_MODEL)
        // its sessions are kept apart: nothing to log in with automatically
        openLogin(demo)
        val chooser = ShadowDialog.getLatestDialog()
        assertTrue(chooser is ChooseLoginDialog)
        // Back closes the chooser before the next switch.
        chooser.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))

        // online again: the guest session of the online environment is offered
        tap(buttons.getChildAt(1))
        SdkBridge(app)
        assertEquals(3, Host.IP_MODEL)
        openLogin(demo)
        // The guest session stored online is offered again.
        assertEquals("游客账号", text(latestDialog<AutoLoginDialog>().tvAccount))
    }
}
