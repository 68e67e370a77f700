/*
 * Takes one user through the account flow: two registrations, switching account, editing the
 * stored-account list, the agreement page, refusal while the agreement is unticked, and a wrong
 * then right password. State carries from step to step, so the order matters: the uid kept after
 * the first registration is what the last login must restore, and the account list holds what the
 * registrations stored.
 */
package com.obbetec.demo

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.LinearLayout
import cn.evmevex.obbetec.base.ObbeTec
import cn.evmevex.obbetec.core.impl.SdkBridgeImpl
import cn.evmevex.obbetec.core.impl.login.fragment.LauncherFragment
import cn.evmevex.obbetec.core.impl.login.fragment.RegisterFragment
import cn.evmevex.obbetec.core.ui.dialog.AgreementDialog
import cn.evmevex.obbetec.core.ui.EventEditText
import cn.evmevex.obbetec.core.ui.dialog.ChooseLoginDialog
import cn.evmevex.obbetec.core.utils.SessionUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import com.google.android.material.tabs.TabLayout
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class AccountLoginTest : DemoHarness() {
    @Test
    fun registerPickAStoredAccountAndLogIn() {
        val demo = launchDemo()
        val first = register(demo, "player01", "secret01")
        // A successful registration finishes the login screen.
        assertTrue(first.isFinishing)
        val uid = ObbeTec.getInstance().getCurrentUserId()
        // The demo's toast carries the login callback JSON with the same uid the SDK reports.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("\"uid\":\"$uid\""))
        // a new user: the register event goes out before the login event
        assertEquals(listOf("d0sgup", "d0lacc"), logs("Adjust").filter { it.contains("d0sgup") || it.contains("d0lacc") }
            .map { it.substringAfter("token=").substringBefore(" ") })
        // Button 2 switches account, so the first user is logged out before the second registers.
        register(demo, "player02", "secret02", 2)
        // Polled rather than asserted, allowing the store to land after the callback toast.
        waitUntil("two stored sessions") { SessionUtils.instance.getLocalSessionLimit3(app).size == 2 }

        // switch account: logout, then the form filled with the last account and a list of both
        val login = openLogin(demo, 2)
        // The switch button has already logged the current user out.
        assertEquals("", ObbeTec.getInstance().getCurrentUserId())
        // Account login in the chooser shows the form.
        latestDialog<ChooseLoginDialog>().typeAccount.performClick()
        val page = login.page<LauncherFragment>()
        val account = page.view<EventEditText>("yyxx_eet_account")
        // The form is filled with the latest account.
        assertEquals("player02", text(account.editText))
        // The right icon opens the stored-account list.
        account.rightImageView.performClick()
        val rows = page.view<LinearLayout>("yyxx_ll_account_list")
        assertEquals(View.VISIBLE, page.view<View>("yyxx_rl_account_list").visibility)
        // deleting the shown account leaves player01, and with one account the list goes
        rows.getChildAt(0).view<View>("yyxx_iv_delete").performClick()
        assertEquals("player01", text(account.editText))
        assertEquals(View.GONE, account.rightImageView.visibility)
        // The stored sessions lose player02 as well.
        assertEquals(listOf("player01"), SessionUtils.instance.getLocalSessionLimit3(app).map { it.userName })

        // the privacy switch is on: the agreement opens over the form and closes back to it
        tap(page.view("yyxx_tv_agreement"))
        val agreement = latestDialog<AgreementDialog>()
        val web = agreement.window!!.decorView.view<ViewGroup>("yyxx_webview_container").getChildAt(0) as WebView
        // The agreement WebView loads the privacy URL from the init response.
        assertEquals(SdkBridgeImpl.initBean.privacyCfg.url, shadowOf(web).lastLoadedUrl)
        // The login form hides while the agreement is on top.
        assertEquals(View.GONE, login.view<View>("yyxx_cl_login").visibility)
        tap(agreement.ivReturn)
        assertFalse(agreement.isShowing)
        assertEquals(View.VISIBLE, login.view<View>("yyxx_cl_login").visibility)

        // with the agreement unticked, registering and logging in are refused
        val tabs = login.view<TabLayout>("yyxx_tl")
        // Tab 1 is the register page.
        tabs.getTabAt(1)!!.select()
        val reg = login.page<RegisterFragment>()
        reg.type("yyxx_eet_account", "player03")
        reg.type("yyxx_eet_pwd", "secret03")
        // The agreement starts ticked, so this tap unticks it.
        tap(reg.view("yyxx_iv_check"))
        tap(reg.view("yyxx_btn_register"))
        assertEquals("请先同意《用户协议》", ShadowToast.getTextOfLatestToast())
        tabs.getTabAt(0)!!.select()
        // Unticked on the login page too; both pages refuse with the same toast.
        tap(page.view("yyxx_iv_check"))
        // Cleared so the check below sees the login button's toast, not the register refusal.
        ShadowToast.reset()
        tap(page.view("yyxx_btn_launcher"))
        assertEquals("请先同意《用户协议》", ShadowToast.getTextOfLatestToast())
        // Ticked again for the password attempts.
        tap(page.view("yyxx_iv_check"))

        // a wrong password is refused and keeps the form; the right one logs in as the same user
        page.type("yyxx_eet_pwd", "wrong001")
        page.view<View>("yyxx_btn_launcher").performClick()
        // Code -1 is the failed login; the form stays shown.
        waitForCallback(-1)
        assertEquals(View.VISIBLE, login.view<View>("yyxx_cl_login").visibility)
        page.type("yyxx_eet_pwd", "secret01")
        page.view<View>("yyxx_btn_launcher").performClick()
        // The right password restores the uid kept after the first registration.
        waitForCallback(0)
        assertEquals(uid, ObbeTec.getInstance().getCurrentUserId())
        assertTrue(login.isFinishing)
    }
}
