package com.obbetec.demo

import android.view.View
import cn.evmevex.obbetec.base.ObbeTec
import cn.evmevex.obbetec.core.impl.login.fragment.LauncherFragment
import cn.evmevex.obbetec.core.ui.dialog.ChooseLoginDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class AccountLoginTest : DemoHarness() {
    @Test
    fun registerThenLogInAgainThroughSwitchAccount() {
        val demo = launchDemo()
        val first = register(demo, "player01", "secret01")
        assertTrue(first.isFinishing)
        val uid = ObbeTec.instance.currentUserId
        assertTrue(ShadowToast.getTextOfLatestToast().contains("\"uid\":\"$uid\""))
        // a new user: the register event goes out before the login event
        assertEquals(listOf("d0sgup", "d0lacc"), logs("Adjust").filter { it.contains("d0sgup") || it.contains("d0lacc") }
            .map { it.substringAfter("token=").substringBefore(" ") })

        // switch account: logout, then the login screen with the stored account filled in
        val login = openLogin(demo, 2)
        assertEquals("", ObbeTec.instance.currentUserId)
        latestDialog<ChooseLoginDialog>().typeAccount.performClick()
        val page = login.page<LauncherFragment>()
        assertEquals("player01", text(page.view<cn.evmevex.obbetec.core.ui.EventEditText>("yyxx_eet_account").editText))

        // a wrong password is refused and keeps the form; the right one logs in as the same user
        page.type("yyxx_eet_pwd", "wrong001")
        page.view<View>("yyxx_btn_launcher").performClick()
        waitForCallback(-1)
        assertEquals(View.VISIBLE, login.view<View>("yyxx_cl_login").visibility)
        page.type("yyxx_eet_pwd", "secret01")
        page.view<View>("yyxx_btn_launcher").performClick()
        waitForCallback(0)
        assertEquals(uid, ObbeTec.instance.currentUserId)
        assertTrue(login.isFinishing)
    }
}
