/*
 * Follows a guest through the member centre in three steps: bind account, bind phone, then change
 * password. After each step it checks which rows the main page offers. In between, it opens a
 * second centre, asks for a captcha and destroys that screen before the answer arrives, to check
 * that the late answer is dropped. The bind-phone step also runs the 60-second captcha countdown
 * on the test clock.
 */
package com.obbetec.demo

import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import cn.evmevex.obbetec.core.impl.center.MemberActivity
import org.robolectric.shadows.ShadowToast

class MemberCentreTest : DemoHarness() {
    @Test
    fun guestBindsAccountAndPhoneThenChangesPassword() {
        val demo = launchDemo()
        loginAsGuest(demo)
        backToDemo()
        val member = openMemberCentre()

        // a guest is offered bind account only
        var main = member.page("MainFragment")
        assertEquals("当前为游客登录", text(main.view("yyxx_tv_bind_account_tips")))
        // A guest gets only the first row, bind account.
        assertEquals(listOf(VISIBLE, GONE, GONE), rows(main))

        // bind account: a bad name is refused on the spot; a valid one binds and main offers bind phone
        tap(main.view("yyxx_cl_bind_account"))
        val account = member.page("BindAccountFragment")
        account.type("yyxx_eet_account", "ab")
        account.type("yyxx_eet_pwd", "secret01")
        tap(account.view("yyxx_btn_confirm"))
        // ab is shorter than six characters, so it is refused locally and the toast is there at
        // once, with no wait.
        assertEquals("账号须为6-18位字母或数字", ShadowToast.getTextOfLatestToast())
        account.type("yyxx_eet_account", "guest001")
        tap(account.view("yyxx_btn_confirm"))
        waitForToast("账号绑定成功")
        main = member.page("MainFragment")
        assertEquals(listOf(GONE, VISIBLE, GONE), rows(main))

        // a captcha answer that comes after its centre closed is dropped
        backToDemo()
        tapMenuItem(0)
        // Built by hand from the started Intent, so this second centre can be destroyed at will
        // while member stays open.
        val closed = Robolectric.buildActivity(MemberActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        tap(closed.get().page("MainFragment").view("yyxx_cl_bind_phone"))
        val early = closed.get().page("BindPhoneFragment")
        tap(early.view("yyxx_iv_arrow"))
        tap(areaRows(early)[0])
        early.type("yyxx_eet_phone", "69999999")
        tap(early.view("yyxx_btn_captcha"))
        // Destroyed before the captcha request answers; the wait below lets that answer arrive
        // after destruction.
        closed.pause().stop().destroy()
        waitUntil("captcha answer") { logs("obbetec_sdk").any { it.contains("验证码已发送") } }

        // bind phone: area codes of the init config, the 60 s countdown, a wrong code refused
        tap(main.view("yyxx_cl_bind_phone"))
        val phone = member.page("BindPhoneFragment")
        tap(phone.view("yyxx_iv_arrow"))
        val areas = areaRows(phone)
        assertEquals(listOf("86", "852", "853", "886", "1"), areas.map { text(it) })
        tap(areas[0])
        assertEquals("86", text(phone.view("yyxx_tv_area")))
        phone.type("yyxx_eet_phone", "61234567")
        val captcha = phone.view<Button>("yyxx_btn_captcha")
        tap(captcha)
        waitForToast("验证码已发送")
        // The countdown starts at 60s with the button disabled; one second of test time shows 59s.
        assertEquals("60s", captcha.text.toString())
        assertFalse(captcha.isEnabled)
        passTime(1)
        assertEquals("59s", captcha.text.toString())
        // Picks whichever of the two codes is not the real one, so the wrong-code case can never
        // match by chance.
        val wrong = if (backend.captchaFor("61234567") == "000000") "111111" else "000000"
        phone.type("yyxx_eet_captcha", wrong)
        tap(phone.view("yyxx_btn_confirm"))
        waitForToast("验证码错误")
        // Sixty more seconds run the countdown out, which re-enables the button with its original
        // label.
        passTime(60)
        assertTrue(captcha.isEnabled)
        assertEquals("获取验证码", captcha.text.toString())
        bindPhone(member, "61234567")
        main = member.page("MainFragment")
        assertEquals(listOf(GONE, VISIBLE, VISIBLE), rows(main))

        // modify password: a wrong old password is refused, the right one changes it
        tap(main.view("yyxx_cl_modify_pwd"))
        val pwd = member.page("ModifyPwdFragment")
        pwd.type("yyxx_eet_old_pwd", "wrong001")
        pwd.type("yyxx_eet_new_pwd", "secret02")
        tap(pwd.view("yyxx_btn_confirm"))
        waitForToast("原密码错误")
        // After the refusal, the password page must still be the one shown.
        member.page("ModifyPwdFragment")
        pwd.type("yyxx_eet_old_pwd", "secret01")
        tap(pwd.view("yyxx_btn_confirm"))
        waitForToast("密码修改成功")
        main = member.page("MainFragment")

        // back stack: back from a sub page returns to main, back on main finishes
        tap(main.view("yyxx_cl_bind_phone"))
        // The tip is read now while the page is open and checked at the end, after the back-stack
        // steps.
        val tip = text(member.page("BindPhoneFragment").view("yyxx_tv_tips2"))
        member.onBackPressed()
        member.page("MainFragment")
        assertFalse(member.isFinishing)
        member.onBackPressed()
        assertTrue(member.isFinishing)
        // the bind phone page, opened again, showed the bound number masked
        assertEquals("bound phone tip", "已绑定手机号：612xxxx567", tip)
    }

    /**
     * Visibility of the main page's three rows in a fixed order: bind account, bind phone, modify
     * password.
     */
    private fun rows(main: View) =
        listOf("yyxx_cl_bind_account", "yyxx_cl_bind_phone", "yyxx_cl_modify_pwd").map { main.view<View>(it).visibility }
}
