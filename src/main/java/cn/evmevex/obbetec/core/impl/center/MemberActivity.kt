/*
 * Hosts the member center and swaps its screens by tag inside one container. switchFragment(tag)
 * builds a fragment and passes it to switchFragment(fragment, tag), which hides the current
 * screen, adds or re-shows the target and records the tag in fragmentStack. onBackPressed pops
 * that stack and switches to the new top. Taps outside a focused EditText close the keyboard, and
 * every resume re-applies the full-screen flags.
 */
package cn.evmevex.obbetec.core.impl.center

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

import cn.evmevex.obbetec.core.impl.SdkBridgeImpl
import cn.evmevex.obbetec.core.impl.center.fragment.BindAccountFragment
import cn.evmevex.obbetec.core.impl.center.fragment.BindPhoneFragment
import cn.evmevex.obbetec.core.impl.center.fragment.MainFragment
import cn.evmevex.obbetec.core.impl.center.fragment.ModifyPwdFragment
import cn.evmevex.obbetec.core.utils.TimeDownUtils
import cn.evmevex.support.AndroidBug5497Workaround
import cn.evmevex.support.ResUtils

import java.util.LinkedList

class MemberActivity : FragmentActivity() {

    companion object {
        fun start(activity: Activity) {
            activity.startActivity(
                Intent(activity, MemberActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }

    private var bindAccountFragment: BindAccountFragment? = null
    private var bindPhoneFragment: BindPhoneFragment? = null
    private var mainFragment: MainFragment? = null
    private var modifyPwdFragment: ModifyPwdFragment? = null

    /**
     * Holds the visited tags, oldest first. A tag is appended only when it is absent, so each tag
     * appears at most once and the last entry is the screen that Back leaves.
     */
    private val fragmentStack: LinkedList<String> = LinkedList()
    private var currentFragmentTag: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initView()
        initFragment()
    }

    private fun initView() {
        // In landscape the window pans over the keyboard, and this mode is set before
        // setContentView. Portrait uses AndroidBug5497Workaround instead.
        if (SdkBridgeImpl.isLand) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        }
        setContentView(ResUtils.getResId(this@MemberActivity, "yyxx_member", "layout"))
        if (!SdkBridgeImpl.isLand) {
            AndroidBug5497Workaround.assistActivity(this)
        }
    }

    private fun initFragment() {
        mainFragment = MainFragment()
        switchFragment(mainFragment!!, MemberFragmentTag.MAIN)
    }

    /**
     * 切换目标fragment
     */
    fun switchFragment(tag: String) {
        // Every call builds a new instance, but the next call adds it only when no fragment with
        // that tag is in the manager yet. Otherwise the existing fragment is shown and the new
        // instance is dropped. An unknown tag does nothing.
        when (tag) {
            MemberFragmentTag.MAIN -> {
                if (mainFragment != null) {
                    mainFragment = null
                }
                mainFragment = MainFragment()
                switchFragment(mainFragment!!, tag)
            }
            MemberFragmentTag.MODIFY_PWD -> {
                if (modifyPwdFragment != null) {
                    modifyPwdFragment = null
                }
                modifyPwdFragment = ModifyPwdFragment()
                switchFragment(modifyPwdFragment!!, tag)
            }
            MemberFragmentTag.BIND_PHONE -> {
                if (bindPhoneFragment != null) {
                    bindPhoneFragment = null
                }
                bindPhoneFragment = BindPhoneFragment()
                switchFragment(bindPhoneFragment!!, tag)
            }
            MemberFragmentTag.BIND_ACCOUNT -> {
                if (bindAccountFragment != null) {
                    bindAccountFragment = null
                }
                bindAccountFragment = BindAccountFragment()
                switchFragment(bindAccountFragment!!, tag)
            }
            else -> {}
        }
    }

    /**
     * 切换目标fragment
     */
    fun switchFragment(fragment: Fragment, tag: String) {
        // For example, a stack of [MAIN, MODIFY_PWD, BIND_PHONE] that switches to MODIFY_PWD drops
        // BIND_PHONE and becomes [MAIN, MODIFY_PWD]. Only the single top entry is ever dropped.
        // Nothing is dropped when the tag is already last, which is the case when onBackPressed
        // calls in.
        if (fragmentStack.contains(tag)) {
            if (fragmentStack.size > 1 && fragmentStack.last != tag) {
                fragmentStack.removeLast()
            }
        } else {
            fragmentStack.add(tag)
        }

        val transaction = supportFragmentManager.beginTransaction()
        transaction.setCustomAnimations(
                ResUtils.getResId(this@MemberActivity, "yyxx_fragment_push_anim", "anim"),
                ResUtils.getResId(this@MemberActivity, "yyxx_fragment_popup_anim", "anim")
        )

        val oldFragment = supportFragmentManager.findFragmentByTag(currentFragmentTag)
        // The old screen is hidden, not removed, so it keeps its view and state. Switching to the
        // tag already shown skips this step.
        if (oldFragment != null && tag != currentFragmentTag) {
            oldFragment.onPause()
            transaction.hide(oldFragment)
        }

        val newFragment = supportFragmentManager.findFragmentByTag(tag)
        if (newFragment == null) {
            transaction.add(ResUtils.getResId(this@MemberActivity, "yyxx_cl_member_center", "id"), fragment, tag)
        } else {
            newFragment.onResume()
            transaction.show(newFragment)
        }
        currentFragmentTag = tag
        // commitAllowingStateLoss does not throw once the activity state is saved, but this change
        // may then be lost on restore.
        transaction.commitAllowingStateLoss()

    }

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        if (ev == null) return window.superDispatchTouchEvent(ev) || onTouchEvent(ev)
        // Only ACTION_DOWN checks the keyboard. The event is still dispatched either way, so the
        // tap also reaches the view under it.
        if (ev.action == MotionEvent.ACTION_DOWN) {
            val v = currentFocus
            if (isShouldHideInput(v, ev)) {
                (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager)
                        .hideSoftInputFromWindow(v!!.windowToken, 0)
            }
            return super.dispatchTouchEvent(ev)
        }
        return window.superDispatchTouchEvent(ev) || onTouchEvent(ev)
    }

    private fun hideBar() {
        val decorView = window.decorView
        var uiOptions = decorView.systemUiVisibility
        // This runs only while IMMERSIVE_STICKY is unset, so repeated resumes leave flags that are
        // already set alone. Each flag is added only on an API level that has it.
        if ((View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or uiOptions) != uiOptions) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                uiOptions = uiOptions or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide navigation bar
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                uiOptions = uiOptions or View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                uiOptions = uiOptions or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            }
            window.decorView.systemUiVisibility = uiOptions
        }
    }

    /**
     * Returns true only when the focused view is an EditText and the touch lies strictly outside
     * its window bounds; null or any other view gives false. For example, an EditText at left 100
     * with width 200 spans x 100 to 300, so a tap at x 350 hides the keyboard and a tap at x 150
     * does not.
     */
    private fun isShouldHideInput(v: View?, event: MotionEvent): Boolean {
        if (v is EditText) {
            val location = intArrayOf(0, 0)
            v.getLocationInWindow(location)
            val left = location[0]
            val top = location[1]
            val bottom = top + v.height
            val right = left + v.width
            return !(event.x > left && event.x < right && event.y > top && event.y < bottom)
        }
        return false
    }

    override fun onResume() {
        super.onResume()
        hideBar()
    }

    override fun onDestroy() {
        super.onDestroy()
        TimeDownUtils.cancel()
    }

    override fun onBackPressed() {
        // For example, [MAIN, BIND_PHONE] becomes [MAIN] and MAIN is shown again. With only MAIN
        // left, Back falls through to the default handling.
        if (fragmentStack.isNotEmpty() && fragmentStack.size > 1) {
            fragmentStack.removeLast()
            val tag = fragmentStack.last
            switchFragment(tag)
        } else {
            super.onBackPressed()
        }
    }
}
