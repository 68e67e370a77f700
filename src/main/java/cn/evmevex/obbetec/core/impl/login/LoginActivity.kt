/*
 * Runs the SDK login screen, which is started through the companion's login function; that
 * function stores the result callback and the auto-login flag in static state shared by every
 * instance. onCreate builds a sign-in helper: on success it closes the screen and reports code 0,
 * and on failure it reports -1 and can reopen the login chooser. If a saved session exists and
 * auto login was requested, a countdown dialog appears. A timer posts ticks to a main-thread
 * handler, and when the count reaches zero the handler signs in again with the session's login
 * type, unless isCancelLogin is set. Otherwise a chooser dialog offers Google, Facebook, account
 * or guest login, and the account choice reveals the tabbed form that initView builds.
 */
package cn.evmevex.obbetec.core.impl.login

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.fragment.app.FragmentActivity
import cn.evmevex.obbetec.base.entity.SdkEvent
import cn.evmevex.obbetec.base.utils.Logger
import cn.evmevex.obbetec.core.entity.LoginType
import cn.evmevex.obbetec.core.entity.Session
import cn.evmevex.obbetec.core.impl.SdkBridgeImpl
import cn.evmevex.obbetec.core.impl.login.fragment.LauncherFragment
import cn.evmevex.obbetec.core.internal.IImplCallback
import cn.evmevex.obbetec.core.linking.Linking
import cn.evmevex.obbetec.core.ui.NoScrollViewPager
import cn.evmevex.obbetec.core.ui.dialog.AutoLoginDialog
import cn.evmevex.obbetec.core.ui.dialog.ChooseLoginDialog
import cn.evmevex.obbetec.core.utils.SessionUtils
import cn.evmevex.obbetec.core.utils.TimeDownUtils
import cn.evmevex.support.AndroidBug5497Workaround
import cn.evmevex.support.DensityUtils
import cn.evmevex.support.ResUtils
import com.google.android.material.tabs.TabLayout

/**
 * The chooser dialog's four buttons all use this activity as their click listener, and onClick
 * tells them apart by their integer tags.
 */
class LoginActivity : FragmentActivity(), View.OnClickListener {

    private lateinit var rootContainer: ConstraintLayout
    private lateinit var loginContainer: ConstraintLayout
    private lateinit var tabLayout: TabLayout
    private lateinit var viewPager: NoScrollViewPager
    private var autoLoginDialog: AutoLoginDialog? = null
    /**
     * Gates showChooseDialog(): while the auto-login countdown is up, this is false, so calls to
     * show the chooser do nothing.
     */
    private var showChooseDialog: Boolean = true
    private var chooseDialog: ChooseLoginDialog? = null
    /**
     * True only while the auto-login countdown dialog is the active path; the failure callback and
     * userAutoLogin both reset it.
     */
    private var showAutoLoginDialog: Boolean = false
    /**
     * Bound to the main looper, so timer ticks can update the dialog text on the UI thread.
     * Message 101 carries the remaining time in obj, and message 200 starts the auto login.
     */
    private val handler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                101 -> {
                    val time = msg.obj
                    if (autoLoginDialog != null && autoLoginDialog?.tvNum != null) {
                        // With a time of 2, the label reads "(2s)".
                        autoLoginDialog?.tvNum!!.text = "($time" + "s)"
                    }
                    // obj holds a boxed Int, so this equality check is true only for the tick that
                    // reports 0, and that tick queues one 200 message.
                    if (time == 0) {
                        sendEmptyMessage(200)
                    }
                }
                200 -> { //自动登录
                    Logger.d("发起自动登录")
                    if (isCancelLogin) { //登录被用户取消
                        return
                    }
                    // A session is needed to pick the login type, and the activity must not be
                    // finishing, so no sign-in starts after the user has backed out.
                    if (session != null && !isFinishing) {
                        userAutoLogin()
                    }
                }
            }
        }
    }

    /**
     * These fields outlive any single LoginActivity instance, so a later login call overwrites the
     * callback and flag for every instance.
     */
    companion object {
        private var implCallback: IImplCallback? = null
        private var isAutoLogin = false
        private var session: Session? = null
        private var isCancelLogin = false //本次登录被用户取消

        /**
         * Must be called to open the screen, because it stores the callback that the sign-in
         * results are sent to. It also clears isCancelLogin, so a cancellation from an earlier
         * attempt does not block this one.
         */
        fun login(activity: Activity, isAuto: Boolean, callback: IImplCallback) {
            implCallback = callback
            isAutoLogin = isAuto
            this.isCancelLogin = false
            activity.startActivity(Intent(activity, LoginActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }

    }

    /**
     * Created at the start of onCreate, before either dialog can show, because onClick and
     * userAutoLogin call it.
     */
    lateinit var userSignInImpl: UserSignInImpl
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        userSignInImpl = UserSignInImpl(this, object : UserSignInImpl.ISignInCallback {

            override fun onSuccess(data: String) {
                // Both dialogs are dismissed and the activity finishes before the caller hears of
                // success, so the caller gets control back with the screen already closing.
                hideAutoLoginDialog()
                hideChooseDialog()
                finish()
                implCallback?.onResult(0, data)
            }

            override fun onFailed(data: String) {
                // If a failure ends an auto login, the state switches back to manual choice so the
                // chooser is allowed to show again.
                if (showAutoLoginDialog) {
                    showAutoLoginDialog = false
                    showChooseDialog = true
                    hideAutoLoginDialog()
                }

                // The chooser reopens only when the account form is hidden; a failure while the
                // user is on the form leaves the form in place.
                if (loginContainer.visibility == View.GONE) {
                    showChooseDialog()
                }

                implCallback?.onResult(-1, data)
            }
        })

        // Order matters here. showAutoLoginDialog sets the showChooseDialog flag that
        // showChooseDialog reads, so the chooser stays hidden while the countdown runs. initView
        // runs last and sets up loginContainer, which callbacks and clicks read.
        showAutoLoginDialog()
        showChooseDialog()
        initView()

    }

    private fun showAutoLoginDialog() {
        if (autoLoginDialog != null) {
            autoLoginDialog?.dismiss()
            autoLoginDialog = null
        }
        // The session is reloaded from local storage on each call and kept in the companion, where
        // the handler's 200 branch checks it.
        session = SessionUtils.instance.getLocalLastSession(this)

        if (session != null && isAutoLogin) {
            autoLoginDialog = AutoLoginDialog(this)
            showChooseDialog = false
            showAutoLoginDialog = true

            // Any other login type shows an empty label.
            val show = when (session!!.loginType) {
                LoginType.TYPE_FACEBOOK_LOGIN -> ResUtils.getResString(this, "yyxx_tv_login_facebook")
                LoginType.TYPE_GOOGLE_LOGIN -> ResUtils.getResString(this, "yyxx_tv_login_google")
                LoginType.TYPE_ACCOUNT_LOGIN -> {
                    var name = session!!.userName
                    // A 20-character name becomes its first 12 characters plus "...", which is 15
                    // characters in all.
                    if (name.length > 15) {
                        name = String.format("%s...", name.substring(0, 12))
                    }
                    name
                }
                LoginType.TYPE_GUEST_LOGIN -> ResUtils.getResString(this, "yyxx_tv_login_guest")
                else -> ""
            }
            // changeTimeNum is called only after the dialog exists, so the first 101 tick finds
            // tvNum to update.
            autoLoginDialog?.let {
                it.tvAccount.text = show
                changeTimeNum()

                // Switching away cancels the countdown (hideAutoLoginDialog stops the timer) and
                // shows the manual chooser instead.
                it.btnSwitch.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        hideAutoLoginDialog()
                        showChooseDialog = true
                        showChooseDialog()
                    }
                })
                it.show()
            }

        } else {
            showChooseDialog = true
            showAutoLoginDialog = false
        }

    }

    /**
     * Any chooser that is already open is dismissed first, so repeated calls never stack dialogs,
     * even when the flag then returns early.
     */
    private fun showChooseDialog() {
        if (chooseDialog != null) {
            chooseDialog?.dismiss()
            chooseDialog = null
        }

        if (!showChooseDialog) {
            return
        }
        chooseDialog = ChooseLoginDialog(this)
        chooseDialog?.let {
            // The tags 1005 to 1008 must match the cases in onClick, because the tag is the only
            // thing that identifies each button there.
            it.typeGoogle.tag = 1005
            it.typeGoogle.setOnClickListener(this)

            it.typeFacebook.tag = 1006
            it.typeFacebook.setOnClickListener(this)

            it.typeAccount.tag = 1007
            it.typeAccount.setOnClickListener(this)

            it.typeGuest.tag = 1008
            it.typeGuest.setOnClickListener(this)

            // Back on the chooser closes it and finishes the activity without calling
            // implCallback.
            it.setOnKeyListener(object : DialogInterface.OnKeyListener {
                override fun onKey(dialog: DialogInterface?, keyCode: Int, event: KeyEvent?): Boolean {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        hideChooseDialog()
                        this@LoginActivity.finish()
                        return true
                    }
                    return false
                }

            })

            it.show()

            // An analytics event is sent every time the chooser is shown, including each time it
            // reopens after a failed login.
            val sdkEvent = SdkEvent()
            sdkEvent.eventName = "choose_login_page"
            Linking.instance.sdkEvent(this, sdkEvent)
        }
    }

    /**
     * Drawable resource ids for the two tab backgrounds in their selected and unselected states;
     * initView fills them in.
     */
    private var leftSelect: Int = 0
    private var leftSelected: Int = 0
    private var rightSelect: Int = 0
    private var rightSelected: Int = 0
    private fun initView() {
        // In landscape the window pans when the keyboard opens; in portrait,
        // AndroidBug5497Workaround is applied after the content view is set.
        if (SdkBridgeImpl.isLand) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        }
        setContentView(ResUtils.getResId(this, "yyxx_login", "layout"))
        if (!SdkBridgeImpl.isLand) {
            AndroidBug5497Workaround.assistActivity(this)
        }

        rootContainer = findViewById(ResUtils.getResId(this, "yyxx_login_container", "id"))
        loginContainer = findViewById(ResUtils.getResId(this, "yyxx_cl_login", "id"))
        loginContainer.visibility = View.VISIBLE
        tabLayout = findViewById(ResUtils.getResId(this, "yyxx_tl", "id"))
        if (SdkBridgeImpl.isLand) {
            // This reflection sets TabLayout's private requestedTabMinWidth field to 160dp in
            // landscape. getDeclaredField throws NoSuchFieldException if the Material library
            // lacks that field.
            val field = TabLayout::class.java.getDeclaredField("requestedTabMinWidth")
            field.isAccessible = true
            field[tabLayout] = DensityUtils.dip2px(this, 160F)
        }

        viewPager = findViewById(ResUtils.getResId(this, "yyxx_vp", "id"))
        val fragmentManager = supportFragmentManager
        // The tab titles come from a string array, and the pager adapter builds one page for each
        // title.
        val list = resources.getStringArray(ResUtils.getResId(this, "yyxx_login_tab", "array"))
        val adapter = LoginFragmentPagerAdapter(list, fragmentManager)
        viewPager.adapter = adapter

        tabLayout.setupWithViewPager(viewPager)

        leftSelect = ResUtils.getResId(this, "yyxx_tab_left_select", "drawable")
        leftSelected = ResUtils.getResId(this, "yyxx_tab_left_selected", "drawable")
        rightSelect = ResUtils.getResId(this, "yyxx_tab_right_select", "drawable")
        rightSelected = ResUtils.getResId(this, "yyxx_tab_right_selected", "drawable")

        // This matches the first page, which setupWithViewPager leaves selected.
        setTabBackground(leftSelected, rightSelect)

        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {

            override fun onTabSelected(tab: TabLayout.Tab?) {

                // Only positions 0 and 1 have backgrounds defined; any other selected position
                // leaves the backgrounds unchanged.
                when (tabLayout.selectedTabPosition) {

                    0 -> {
                        setTabBackground(leftSelected, rightSelect)
                    }
                    1 -> {
                        setTabBackground(leftSelect, rightSelected)
                    }

                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {

                // When the user leaves a tab, an open account list in a LauncherFragment page is
                // closed, so it does not stay open across tabs.
                if (adapter.currentFragment is LauncherFragment) {
                    (adapter.currentFragment as LauncherFragment).hideAccountList()
                }
            }

            override fun onTabReselected(p0: TabLayout.Tab?) {
            }
        })

        // The form stays hidden until the user picks account login (tag 1007) or showLoginView is
        // called.
        loginContainer.visibility = View.GONE
    }

    /**
     * This assumes the tab strip is TabLayout's first child and the two tabs are its first two
     * children. Setting a background drawable can replace a view's padding, so each tab's padding
     * is saved before the swap and restored after it. Nothing changes below API 17.
     */
    private fun setTabBackground(leftBg: Int, rightBg: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            val slidingTabStrip = tabLayout.getChildAt(0) as ViewGroup
            val tabLeft = slidingTabStrip.getChildAt(0)
            val tabRight = slidingTabStrip.getChildAt(1)

            if (tabLeft != null) {
                val paddingStart = tabLeft.paddingStart
                val paddingTop = tabLeft.paddingTop
                val paddingEnd = tabLeft.paddingEnd
                val paddingBottom = tabLeft.paddingBottom
                ViewCompat.setBackground(
                    tabLeft,
                    ContextCompat.getDrawable(tabLeft.context, leftBg)
                )
                ViewCompat.setPaddingRelative(
                    tabLeft,
                    paddingStart,
                    paddingTop,
                    paddingEnd,
                    paddingBottom
                )
            }

            if (tabRight != null) {
                val paddingStart = tabRight.paddingStart
                val paddingTop = tabRight.paddingTop
                val paddingEnd = tabRight.paddingEnd
                val paddingBottom = tabRight.paddingBottom
                ViewCompat.setBackground(
                    tabRight,
                    ContextCompat.getDrawable(tabRight.context, rightBg)
                )
                ViewCompat.setPaddingRelative(
                    tabRight,
                    paddingStart,
                    paddingTop,
                    paddingEnd,
                    paddingBottom
                )
            }
        }
    }

    /**
     * On each ACTION_DOWN, the keyboard is hidden if the touch falls outside the focused EditText,
     * and then the event goes through normal dispatch. Other actions go to the window first and
     * fall back to onTouchEvent.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        if (ev != null && ev.action == MotionEvent.ACTION_DOWN) {
            val v = currentFocus
            if (isShouldHideInput(v, ev)) {
                val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(v!!.windowToken, 0)
            }
            return super.dispatchTouchEvent(ev)
        }
        return if (window.superDispatchTouchEvent(ev)) {
            true
        } else onTouchEvent(ev)
    }

    /**
     * This applies hide-navigation, fullscreen and sticky immersive mode only when the sticky flag
     * is missing. If the current flags already include IMMERSIVE_STICKY, the OR leaves them equal
     * and nothing is rewritten.
     */
    private fun hideBar() {
        val decorView = window.decorView
        var uiOptions = decorView.systemUiVisibility
        if (uiOptions or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY != uiOptions) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                //Deprecated
                uiOptions = uiOptions or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                //Deprecated
                uiOptions = uiOptions or View.SYSTEM_UI_FLAG_FULLSCREEN
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                //Deprecated
                // 隐藏虚拟按键, 并且全屏
                uiOptions = uiOptions or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            }
            window.decorView.systemUiVisibility = uiOptions
        }
    }

    /**
     * Returns true only when v is an EditText and the touch lies outside its window bounds. The
     * comparisons are strict, so for a field with left 100 and width 200, a touch at x=100 or
     * x=300 counts as outside.
     */
    private fun isShouldHideInput(v: View?, event: MotionEvent): Boolean {
        if (v != null && v is EditText) {
            val location = intArrayOf(0, 0)
            v.getLocationInWindow(location)
            val left = location[0]
            val top = location[1]
            val bottom = top + v.height
            val right = left + v.width
            return !(event.x > left && event.x < right
                    && event.y > top && event.y < bottom)
        }
        return false
    }

    /**
     * Cancelling the timer stops further 101 ticks, so the countdown cannot reach 0 and post 200
     * after the dialog is closed.
     */
    private fun hideAutoLoginDialog() {
        if (autoLoginDialog != null) {
            autoLoginDialog!!.dismiss()
            TimeDownUtils.cancel()
            autoLoginDialog = null
        }
    }

    private fun hideChooseDialog() {
        if (chooseDialog != null) {
            chooseDialog!!.dismiss()
            chooseDialog = null
        }
    }

    /**
     * The tag is cast to Int, which would throw for a view without an Int tag; only the chooser
     * buttons register this listener.
     */
    override fun onClick(view: View?) {
        view?.let {
            when (view.tag as Int) {
                1005 -> {
                    userSignInImpl.googleLogin(this)
                }
                1006 -> {
                    userSignInImpl.facebookLogin(this)
                }
                // Account login starts no sign-in here. It only swaps the chooser for the tabbed
                // form.
                1007 -> {
                    if (chooseDialog != null) {
                        chooseDialog!!.dismiss()
                    }
                    chooseDialog = null
                    loginContainer.visibility = View.VISIBLE
                }
                1008 -> {
                    userSignInImpl.guestLogin(this)
                }
            }
        }
    }

    /**
     * Immersive mode is applied again on each resume, so the bars are hidden again whenever the
     * activity returns to the foreground.
     */
    override fun onResume() {
        super.onResume()
        hideBar()
    }

    /**
     * The timer is stopped here, but the companion's callback and session stay set after the
     * activity is gone.
     */
    override fun onDestroy() {
        super.onDestroy()
        TimeDownUtils.cancel()
    }

    /**
     * Only results that carry data are passed to the sign-in helper; a null data intent is
     * ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        data?.let {
            userSignInImpl.onSignInResult(requestCode, resultCode, data)
        }
    }

    /**
     * Whether the form is visible decides whether a failed sign-in reopens the chooser.
     */
    fun showLoginView() {
        loginContainer.visibility = View.VISIBLE
    }

    fun hideLoginView() {
        loginContainer.visibility = View.GONE
    }

    /**
     * The countdown dialog is closed before the saved login type is replayed. Account login reuses
     * the stored name and pwd, and an unknown type does nothing.
     */
    private fun userAutoLogin() {
        session?.let {
            if (showAutoLoginDialog) {
                showAutoLoginDialog = false
                showChooseDialog = true
                hideAutoLoginDialog()
            }
            when (it.loginType) {
                LoginType.TYPE_FACEBOOK_LOGIN -> {
                    userSignInImpl.facebookLogin(this)
                }
                LoginType.TYPE_GOOGLE_LOGIN -> {
                    userSignInImpl.googleLogin(this)
                }
                LoginType.TYPE_ACCOUNT_LOGIN -> {
                    userSignInImpl.accountLogin(this, it.userName, it.pwd)
                }
                LoginType.TYPE_GUEST_LOGIN -> {
                    userSignInImpl.guestLogin(this)
                }
                else -> {
                }
            }
        }
    }

    /**
     * When the timer is idle, 2 is passed to TimeDownUtils.start. When the timer is already
     * running, only the callback is replaced, so ticks reach this instance's handler and no second
     * countdown starts. Each reported time is posted as message 101.
     */
    private fun changeTimeNum() {
        if (!TimeDownUtils.isRunning()) {
            TimeDownUtils.start(
                2,
                object : TimeDownUtils.TimeCallback {
                    override fun onTime(time: Int) {
                        val msg = Message.obtain()
                        msg.what = 101
                        msg.obj = time
                        handler.sendMessage(msg)
                    }
                })
        } else {
            TimeDownUtils.resetCallback(object : TimeDownUtils.TimeCallback {
                override fun onTime(time: Int) {
                    val msg = Message.obtain()
                    msg.what = 101
                    msg.obj = time
                    handler.sendMessage(msg)
                }

            })
        }
    }

}
