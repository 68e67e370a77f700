/*
 * Checks that role reports reach the three services only once a user exists, and that the demo
 * keeps one role per user. chargedRole runs an unpaid charge and reads the role id from its
 * iap_init request. This compares A's role, B's role after switching account, and A's role again
 * after logging back in.
 */
package com.obbetec.demo

import android.view.View
import cn.evmevex.obbetec.core.impl.login.fragment.LauncherFragment
import cn.evmevex.obbetec.core.ui.dialog.AutoLoginDialog
import cn.evmevex.obbetec.core.ui.dialog.ChooseLoginDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test

class RoleReportTest : DemoHarness() {
    @Test
    fun roleReportsSendEventsAndTheDemoKeepsARolePerUser() {
        val demo = launchDemo()
        click(demo, 3) // no user yet: every service drops the event
        register(demo, "roleA001", "secret01")
        click(demo, 3)
        click(demo, 4)
        click(demo, 5) // level-up sends nothing
        // Keeps the create-role and enter-game lines: Facebook and Firebase names contain player
        // or game, and Adjust lines carry their tokens.
        val role = { tag: String -> logs(tag).filter { it.contains("player") || it.contains("game") || it.contains("d0crpl") || it.contains("d0entg") } }
        assertEquals(listOf("trackEvent token=d0crpl revenue=null currency=null", "trackEvent token=d0entg revenue=null currency=null"),
            role("Adjust"))
        assertEquals(listOf("logEvent name=create_player", "logEvent name=enter_game"), role("FacebookAppEvents"))
        assertEquals(listOf("logEvent name=create_player params=null", "logEvent name=enter_game params=null"), role("FirebaseAnalytics"))

        // the role a charge carries: A's, then B's after switching account and creating one
        installPlayServices()
        val roleA = chargedRole(demo)
        // The trailing 2 registers through switch account, as openLogin(demo, 2) does; button 3
        // then creates B's own role.
        register(demo, "roleB001", "secret02", 2)
        click(demo, 3)
        val roleB = chargedRole(demo)
        assertNotEquals(roleA, roleB)

        // back to A through the demo's login: A's stored role is loaded again
        val login = openLogin(demo)
        // The login screen opens on the auto-login dialog of the last user, B; switching and then
        // choosing account leads to the form.
        latestDialog<AutoLoginDialog>().btnSwitch.performClick()
        latestDialog<ChooseLoginDialog>().typeAccount.performClick()
        val page = login.page<LauncherFragment>()
        page.type("yyxx_eet_account", "roleA001")
        page.type("yyxx_eet_pwd", "secret01")
        page.view<View>("yyxx_btn_launcher").performClick()
        waitForCallback(0)
        assertEquals(roleA, chargedRole(demo))
    }

    /** Charges (unpaid) and returns the role id of its iap_init request in the demo's log view. */
    private fun chargedRole(demo: DemoActivity): String {
        callbackOf(demo, 6)
        // find returns the first match in the current log text; the lazy .*? stops at the first
        // role_id after the iap_init route.
        return Regex("\"route_path\":\"iap_init\".*?\"role_id\":\"(\\w+)\"").find(logText(demo))!!.groupValues[1]
    }
}
