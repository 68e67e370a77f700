package com.obbetec.demo

import android.app.Activity
import android.app.Dialog
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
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
import cn.evmevex.support.ResUtils
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/**
 * The host's part of a run: the backend stand-in on 127.0.0.1 (the fixed hosts point at it), the float
 * centre service registered for binding, then the demo app as a user drives it.
 */
@RunWith(RobolectricTestRunner::class)
abstract class DemoHarness {
    val backend = SdkBackend()
    val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun startHost() {
        System.setProperty("obbetec.backend", backend.start())
        val service = Robolectric.buildService(FloatCenterService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, FloatCenterService::class.java), service.onBind(Intent())
        )
    }

    @After
    fun stopHost() = backend.stop()

    /** Starts the demo screen and waits for its initialize callback. */
    fun launchDemo(): DemoActivity {
        val demo = Robolectric.buildActivity(DemoActivity::class.java).setup().get()
        waitForToast("code : 0")
        return demo
    }

    /** Idles the main looper until cond holds (Volley, coroutines and threads run for real). */
    fun waitUntil(what: String = "condition", cond: () -> Boolean) {
        repeat(1500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            Thread.sleep(10)
        }
        fail("timed out waiting for $what")
    }

    /** Waits for the demo's toast of an SDK callback with this code. */
    fun waitForCallback(code: Int) = waitForToast("code : $code\n")

    fun waitForToast(text: String) = waitUntil("toast '$text'") { ShadowToast.getTextOfLatestToast()?.contains(text) == true }

    /** Lets the fake clock run, e.g. past the SDK's 1.5 s click guard or a countdown. */
    fun passTime(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /** The demo's log view: the last child under its buttons. */
    fun logText(demo: DemoActivity) =
        (demo.findViewById<View>(0).parent as android.view.ViewGroup).let { text(it.getChildAt(it.childCount - 1)) }

    fun passMillis(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    fun click(demo: DemoActivity, id: Int) = demo.findViewById<Button>(id).performClick()

    /** The activity the app started last, created as the system would. */
    fun <T : Activity> nextActivity(type: Class<T>): T {
        val intent = shadowOf(app).nextStartedActivity
        check(intent.component?.className == type.name) { "started $intent" }
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /** Opens the SDK's login screen from the demo's login (1) or switch account (2) button. */
    fun openLogin(demo: DemoActivity, button: Int = 1): LoginActivity {
        passTime(2)
        ShadowToast.reset()
        click(demo, button)
        val login = nextActivity(LoginActivity::class.java)
        shadowOf(Looper.getMainLooper()).idle()
        return login
    }

    /** The login tab's page once the pager has laid it out (frames run on the fake clock). */
    inline fun <reified T : Fragment> LoginActivity.page(): View {
        waitUntil(T::class.java.simpleName) {
            passMillis(20)
            supportFragmentManager.fragments.any { it is T && it.view != null }
        }
        return supportFragmentManager.fragments.first { it is T }.requireView()
    }

    fun View.type(name: String, value: String) = view<EventEditText>(name).editText.setText(value)

    /** Registers a new account from the login screen's register tab; returns the login screen. */
    fun register(demo: DemoActivity, name: String, pwd: String): LoginActivity {
        val login = openLogin(demo)
        latestDialog<ChooseLoginDialog>().typeAccount.performClick()
        login.view<TabLayout>("yyxx_tl").getTabAt(1)!!.select()
        val page = login.page<RegisterFragment>()
        page.type("yyxx_eet_account", name)
        page.type("yyxx_eet_pwd", pwd)
        page.view<View>("yyxx_btn_register").performClick()
        waitForCallback(0)
        return login
    }

    fun loginAsGuest(demo: DemoActivity) {
        openLogin(demo)
        latestDialog<ChooseLoginDialog>().typeGuest.performClick()
        waitForCallback(0)
    }

    @Suppress("UNCHECKED_CAST")
    fun <T : Dialog> latestDialog(): T = ShadowDialog.getLatestDialog() as T

    fun <T : View> Activity.view(name: String): T = findViewById(ResUtils.getResId(this, name, "id"))

    fun <T : View> View.view(name: String): T = findViewById(ResUtils.getResId(context, name, "id"))

    fun logs(tag: String) = ShadowLog.getLogsForTag(tag).map { it.msg }

    fun text(view: View) = (view as TextView).text.toString()
}
