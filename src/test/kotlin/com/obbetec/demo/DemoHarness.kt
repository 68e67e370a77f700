/*
 * Each test gets its own backend, started in @Before with its address stored under
 * obbetec.backend, and the float centre service bound in the application; @After stops the
 * backend. The helpers act as a user would: launchDemo, openLogin and register start screens and
 * wait for the demo's callback toasts, waitUntil is the single polling loop every wait runs
 * through, and passTime and passMillis move the paused main looper's clock. Views are found by
 * resource name through ResUtils, and tap refuses hidden or disabled views.
 */
package com.obbetec.demo

import android.app.Activity
import android.app.Dialog
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.GridView
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import backend.SdkBackend
import cn.evmevex.obbetec.core.impl.login.LoginActivity
import cn.evmevex.obbetec.core.impl.login.fragment.RegisterFragment
import cn.evmevex.obbetec.core.ui.EventEditText
import cn.evmevex.obbetec.core.ui.dialog.ChooseLoginDialog
import com.google.android.material.tabs.TabLayout
import cn.evmevex.obbetec.core.impl.floatball.FloatCenterService
import cn.evmevex.obbetec.core.impl.center.MemberActivity
import cn.evmevex.obbetec.core.ui.floatview.FloatingBall
import cn.evmevex.support.ResUtils
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/**
 * The host's part of a run: the backend stand-in on 127.0.0.1 (the fixed hosts point at it), the float
 * centre service registered for binding, then the demo app as a user drives it. The SDK's base package is
 * instrumented so that its click guards read the fake clock that passTime moves.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["cn.evmevex.obbetec.base"])
abstract class DemoHarness {
    /**
     * JUnit makes one instance per test method, so each test has its own backend.
     */
    val backend = SdkBackend()
    /**
     * A getter, so every read asks RuntimeEnvironment for the current application.
     */
    val app get() = RuntimeEnvironment.getApplication()
    /**
     * Set by launchDemo and used by backToDemo; reading it before launchDemo throws.
     */
    lateinit var demoControl: ActivityController<DemoActivity>

    @Before
    fun startHost() {
        // Setting the sdk.log property sends Android log output to the console.
        if (System.getProperty("sdk.log") != null) ShadowLog.stream = System.out
        // Stored before any activity is built, so the SDK finds the address from its first
        // request.
        System.setProperty("obbetec.backend", backend.start())
        // The service is created directly and its binder registered, so binding to this component
        // gets service.onBind's result.
        val service = Robolectric.buildService(FloatCenterService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, FloatCenterService::class.java), service.onBind(Intent())
        )
    }

    @After
    fun stopHost() = backend.stop()

    /**
     * Starts the demo screen and waits for its initialize callback; beforeInit runs right after onCreate,
     * while the initialize answer still waits for the main looper.
     */
    fun launchDemo(beforeInit: (DemoActivity) -> Unit = {}): DemoActivity {
        // Only create runs first, so beforeInit acts before start and resume.
        val controller = Robolectric.buildActivity(DemoActivity::class.java).create().also { demoControl = it }
        beforeInit(controller.get())
        val demo = controller.start().postCreate(null).resume().visible().topActivityResumed(true).get()
        // The demo toasts its initialize callback; code 0 means it succeeded.
        waitForToast("code : 0")
        return demo
    }

    /** Idles the main looper until cond holds (Volley, coroutines and threads run for real). */
    fun waitUntil(what: String = "condition", cond: () -> Boolean) {
        // Up to 3000 rounds with about 10 ms of real sleep each, roughly 30 s, before failing.
        repeat(3000) {
            // Runs the main-looper tasks due now without moving the clock; background work goes on
            // in real time during the sleep.
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            Thread.sleep(10)
        }
        fail("timed out waiting for $what")
    }

    /** Waits for the demo's toast of an SDK callback with this code. */
    fun waitForCallback(code: Int) = waitForToast("code : $code\n")

    /**
     * Checks only the latest toast, which a newer one replaces, so callers reset ShadowToast
     * before the action they wait on.
     */
    fun waitForToast(text: String) = waitUntil("toast '$text'") { ShadowToast.getTextOfLatestToast()?.contains(text) == true }

    /** Lets the fake clock run (app code reads it as System.currentTimeMillis too), e.g. past the SDK's
     *  1.5 s click guard or a countdown. */
    fun passTime(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /** The demo's log view: the last child under its buttons. */
    fun logText(demo: DemoActivity) =
        (demo.findViewById<View>(0).parent as android.view.ViewGroup).let { text(it.getChildAt(it.childCount - 1)) }

    /**
     * Same as passTime in milliseconds, for frames and short delays.
     */
    fun passMillis(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * Demo buttons use their item id as view id, so id 0 is the first button.
     */
    fun click(demo: DemoActivity, id: Int) = demo.findViewById<Button>(id).performClick()

    /** The activity the app started last, created as the system would. */
    fun <T : Activity> nextActivity(type: Class<T>): T {
        // nextStartedActivity removes the intent it returns, so each started activity is taken
        // once.
        val intent = shadowOf(app).nextStartedActivity
        // Fails when the app started a different activity.
        check(intent.component?.className == type.name) { "started $intent" }
        // setup runs the lifecycle up to visible with the intent the app sent.
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /** Opens the SDK's login screen from the demo's login (1) or switch account (2) button. */
    fun openLogin(demo: DemoActivity, button: Int = 1): LoginActivity {
        // Two seconds carry the clock past the SDK's 1.5 s click guard, so this click is not
        // ignored after an earlier one.
        passTime(2)
        // Cleared so a later toast check cannot match a toast from before this click.
        ShadowToast.reset()
        click(demo, button)
        val login = nextActivity(LoginActivity::class.java)
        // Idles so the login screen's first dialog is shown before the caller looks for it.
        shadowOf(Looper.getMainLooper()).idle()
        return login
    }

    /** The login tab's page once the pager has laid it out (frames run on the fake clock). */
    inline fun <reified T : Fragment> LoginActivity.page(): View {
        // Each round moves the clock 20 ms so the pager's frames run, until a fragment of type T
        // has a view.
        waitUntil(T::class.java.simpleName) {
            passMillis(20)
            supportFragmentManager.fragments.any { it is T && it.view != null }
        }
        // Takes the first T among the manager's fragments.
        return supportFragmentManager.fragments.first { it is T }.requireView()
    }

    /**
     * Types into the EventEditText with this resource name under this view.
     */
    fun View.type(name: String, value: String) = view<EventEditText>(name).editText.setText(value)

    /** Registers a new account from the login screen's register tab; returns the login screen. */
    fun register(demo: DemoActivity, name: String, pwd: String, button: Int = 1): LoginActivity {
        val login = openLogin(demo, button)
        // Account login in the chooser shows the form with its tabs.
        latestDialog<ChooseLoginDialog>().typeAccount.performClick()
        // Tab 1 holds the register page.
        login.view<TabLayout>("yyxx_tl").getTabAt(1)!!.select()
        val page = login.page<RegisterFragment>()
        page.type("yyxx_eet_account", name)
        page.type("yyxx_eet_pwd", pwd)
        page.view<View>("yyxx_btn_register").performClick()
        // Waits for success; a failed registration times out here.
        waitForCallback(0)
        return login
    }

    /** Taps a demo button past the SDK's 1.5 s click guard; returns the toast of its SDK callback. */
    fun callbackOf(demo: DemoActivity, button: Int): String {
        // Same click guard and toast reset as openLogin.
        passTime(2)
        ShadowToast.reset()
        click(demo, button)
        // Matches any code, so the toast is returned whatever the callback's result.
        waitForToast("code : ")
        return ShadowToast.getTextOfLatestToast()
    }

    /** Google Play services count as present once their package is installed. */
    fun installPlayServices() =
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.google.android.gms" })

    fun loginAsGuest(demo: DemoActivity) {
        openLogin(demo)
        // Guest login from the chooser needs no form.
        latestDialog<ChooseLoginDialog>().typeGuest.performClick()
        waitForCallback(0)
    }

    /**
     * The cast is unchecked, so a wrong T fails with ClassCastException only where the result is
     * used.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T : Dialog> latestDialog(): T = ShadowDialog.getLatestDialog() as T

    /**
     * Resolves the id from its resource name through ResUtils, then finds the view in the
     * activity.
     */
    fun <T : View> Activity.view(name: String): T = findViewById(ResUtils.getResId(this, name, "id"))

    fun <T : View> View.view(name: String): T = findViewById(ResUtils.getResId(context, name, "id"))

    /**
     * Messages only, in log order.
     */
    fun logs(tag: String) = ShadowLog.getLogsForTag(tag).map { it.msg }

    /**
     * Throws ClassCastException when view is not a TextView.
     */
    fun text(view: View) = (view as TextView).text.toString()

    /** The demo back in front after another screen covered it: onPause, then onResume. */
    fun backToDemo() = demoControl.pause().resume()

    /** The float ball in the window manager (null before its first attach). */
    fun floatBall() = WindowManagerGlobal.getInstance().windowViews.filterIsInstance<FloatingBall>().singleOrNull()

    /** A finger on the ball's image at (x, y): on the screen and inside the image alike. */
    fun touchBall(action: Int, x: Float = 10f, y: Float = 10f) {
        // The same time for down time and event time.
        val now = SystemClock.uptimeMillis()
        // Sent straight to the image view, so x and y are relative to it.
        ballImage().dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
    }

    /**
     * Walks a fixed path: the ball's first child, its first child, then that one's first child is
     * the image; a layout change breaks this lookup.
     */
    fun ballImage(): View = ((floatBall()!!.getChildAt(0) as ViewGroup).getChildAt(0) as ViewGroup).getChildAt(0)

    /** Taps the ball, then the item at pos of the menu it opens (member, gift, GM, charge, invite). */
    fun tapMenuItem(pos: Int) {
        // Down then up with no clock step in between counts as a tap.
        touchBall(MotionEvent.ACTION_DOWN)
        touchBall(MotionEvent.ACTION_UP)
        // Lets the menu window appear before it is searched.
        passMillis(50)
        val id = ResUtils.getResId(app, "yyxx_gv_menu", "id")
        // Searches every window for the menu grid; pos follows the menu order listed above, 0
        // being member.
        tap(WindowManagerGlobal.getInstance().windowViews.firstNotNullOf { it.findViewById<GridView>(id) }.getChildAt(pos))
    }

    fun openMemberCentre(): MemberActivity {
        tapMenuItem(0)
        return nextActivity(MemberActivity::class.java)
    }

    /** The member centre's page with this fragment tag, once shown. */
    fun MemberActivity.page(tag: String): View {
        // Half a second for the fragment to be shown before it is checked.
        passMillis(500)
        // Fails when no fragment has this tag or its view is not on screen.
        return supportFragmentManager.findFragmentByTag(tag)!!.requireView().also { check(it.isShown) { "$tag not shown" } }
    }

    /** Binds the phone on the member centre's bind phone page: area code 852, the captcha the backend sent. */
    fun bindPhone(member: MemberActivity, phone: String) {
        val page = member.page("BindPhoneFragment")
        tap(page.view("yyxx_iv_arrow"))
        // Picks 852 from the list the arrow opened.
        tap(areaRows(page).first { text(it) == "852" })
        page.type("yyxx_eet_phone", phone)
        // Cleared so the wait below sees only the captcha request's toast.
        ShadowToast.reset()
        tap(page.view("yyxx_btn_captcha"))
        waitForToast("验证码已发送")
        // The backend records the captcha it sent, so the test types the same code a user would
        // receive.
        page.type("yyxx_eet_captcha", backend.captchaFor(phone)!!)
        tap(page.view("yyxx_btn_confirm"))
        waitForToast("手机绑定成功")
    }

    /** The rows of an area code list (yyxx_ll_area_list) under root. */
    fun areaRows(root: View) = root.view<ViewGroup>("yyxx_ll_area_list").let { list ->
        (0 until list.childCount).map { list.getChildAt(it) }.filterIsInstance<TextView>()
    }

    /** A user's tap: only on a view that is shown and enabled. */
    fun tap(v: View) {
        // Fails instead of clicking a view a user could not reach.
        check(v.isShown && v.isEnabled) { "$v cannot be tapped" }
        v.performClick()
    }
}
