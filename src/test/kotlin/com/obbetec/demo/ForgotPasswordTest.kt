/*
 * Checks that the forgot-password dialog resets a password only when the phone matches the one
 * bound to the account. First a user registers and binds a phone in the member centre. The test
 * then switches account to reach the login form. The dialog's area-code list must match the init
 * config both on first opening and when opened again.
 */
package com.obbetec.demo

import android.view.View
import cn.evmevex.obbetec.core.impl.login.fragment.LauncherFragment
import cn.evmevex.obbetec.core.ui.dialog.ChooseLoginDialog
import cn.evmevex.obbetec.core.ui.dialog.ForgetPwdDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ForgotPasswordTest : DemoHarness() {
    @Test
    fun forgetLinkAcceptsOnlyThePhoneBoundToTheAccount() {
        val demo = launchDemo()
        register(demo, "player02", "secret02")
        backToDemo()
        val member = openMemberCentre()
        tap(member.page("MainFragment").view("yyxx_cl_bind_phone"))
        // This is the number the dialog must accept later; any other number, such as 69999999
        // below, is refused.
        bindPhone(member, "61234567")
        member.onBackPressed()
        backToDemo()

        // switch account -> chooser -> account -> "forget": area codes of the init config, then the phone
        val login = openLogin(demo, 2)
        latestDialog<ChooseLoginDialog>().typeAccount.performClick()
        val forget = login.page<LauncherFragment>().view<View>("yyxx_tv_forget")
        tap(forget)
        val dialog = latestDialog<ForgetPwdDialog>()
        val root = dialog.window!!.decorView
        tap(dialog.ivArrow)
        val config = listOf("86", "852", "853", "886", "1")
        assertEquals(config, areaRows(root).map { text(it) })
        // Row 1 selects 852, the second code of the config list.
        tap(areaRows(root)[1])
        dialog.eetAccount.editText.setText("player02")
        dialog.eetPhone.editText.setText("69999999")
        tap(dialog.btnConfirm)
        // A mismatch keeps the dialog open, so the phone can be corrected and confirmed again.
        waitForToast("账号未绑定该手机号")
        assertTrue(dialog.isShowing)
        dialog.eetPhone.editText.setText("61234567")
        tap(dialog.btnConfirm)
        waitForToast("重置密码已发送至绑定手机")
        assertFalse(dialog.isShowing)

        // back on the login form, the dialog opened again still offers the init config's area codes
        assertTrue("login form shown again", login.view<View>("yyxx_cl_login").isShown)
        // The same forget link on the still-shown form opens a fresh dialog, which is read again
        // through latestDialog.
        tap(forget)
        assertEquals("area codes on reopening", config, areaRows(latestDialog<ForgetPwdDialog>().window!!.decorView).map { text(it) })
    }
}
