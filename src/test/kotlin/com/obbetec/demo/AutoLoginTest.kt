/*
 * A guest login stores a session; the next login screen shows the auto-login dialog for it, which
 * logs in when its countdown ends, while the switch button stops the countdown and shows the
 * chooser.
 */
package com.obbetec.demo

import cn.evmevex.obbetec.base.ObbeTec
import cn.evmevex.obbetec.core.ui.dialog.AutoLoginDialog
import cn.evmevex.obbetec.core.ui.dialog.ChooseLoginDialog
import cn.evmevex.obbetec.core.utils.SessionUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class AutoLoginTest : DemoHarness() {
    @Test
    fun lastSessionLogsInAfterTheCountdownUnlessTheUserSwitches() {
        val demo = launchDemo()
        loginAsGuest(demo)
        val guest = ObbeTec.getInstance().getCurrentUserId()
        // Waits until the stored last session is this guest, so the next login screen has it to
        // offer.
        waitUntil("stored session") { SessionUtils.instance.getLocalLastSession(app)?.userId == guest }

        val login = openLogin(demo)
        val dialog = latestDialog<AutoLoginDialog>()
        assertEquals("游客账号", text(dialog.tvAccount))
        // The clock moves one second per step; the dialog shows (1s), then the second step ends
        // the countdown and logs in.
        passTime(1)
        assertEquals("(1s)", text(dialog.tvNum))
        passTime(1)
        waitForCallback(0)
        assertEquals(guest, ObbeTec.getInstance().getCurrentUserId())
        assertTrue(login.isFinishing)

        // "switch" stops the countdown and shows the chooser instead
        openLogin(demo)
        latestDialog<AutoLoginDialog>().btnSwitch.performClick()
        assertTrue(latestDialog<ChooseLoginDialog>().isShowing)
        // openLogin cleared the toasts, so no toast after three seconds means no login callback:
        // the countdown stopped.
        passTime(3)
        assertEquals(null, ShadowToast.getTextOfLatestToast())
    }
}
