/*
 * Demo screen that drives each ObbeTec call from a column of buttons and shows log output beneath
 * them. onCreate builds the views, gives the log handler to LogUtils and starts SDK
 * initialization, and each button's tag then picks a branch in onClick. Role data loaded after
 * login or role creation sits in cacheRoleInfo and is copied into every role report and charge
 * request, so those send only the user id until it is set. Every lifecycle, key, result and
 * new-intent callback is forwarded to the SDK singleton after the platform call.
 */
package com.obbetec.demo

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import cn.evmevex.obbetec.base.ObbeTec
import cn.evmevex.obbetec.base.entity.SdkChargeInfo
import cn.evmevex.obbetec.base.entity.SdkEvent
import cn.evmevex.obbetec.base.entity.SdkRoleInfo
import cn.evmevex.support.hawkeye.LogUtils
import cn.evmevex.support.hawkeye.ToastUtils

class DemoActivity : Activity(), View.OnClickListener {

    /**
     * Each id becomes both the button's tag and its view id, and onClick branches on that tag, so
     * ids must stay unique and match a when branch.
     */
    private val events = arrayListOf(
        Item(0, "00 接口环境切换"),
        Item(1, "01 登录"),
        Item(2, "02 切换账号"),
        Item(3, "03 角色创建上报"),
        Item(4, "04 角色登录上报"),
        Item(5, "05 角色升级上报"),
        Item(6, "06 Google应用内购"),
        Item(7, "07 第三方H5支付"),
        Item(8, "08 模拟CP打点（玩家首次完成新手引导）"),
        Item(9, "09 模拟CP打点（玩家首次完成结缘）"),
        Item(10, "10 crashlytics崩溃测试")
    )
    private lateinit var layout: LinearLayout
    private lateinit var mTextView: TextView
    /**
     * Null until a login succeeds or a role is created; read by getGameRoleInfo and
     * gameChargeInfo.
     */
    private var cacheRoleInfo: CacheRoleInfo.RoleInfo? = null
    /**
     * Bound to the main looper so it may touch mTextView; messages with what 10001 append their
     * obj text to the on-screen log, and all others are ignored.
     */
    private val handler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            if (msg.what == 10001) {
                mTextView.text = mTextView.text.toString() + msg.obj.toString()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initView()
        // Gives the handler to LogUtils so that text posted to it reaches the on-screen log;
        // initView must run first because the handler writes to the lateinit mTextView.
        LogUtils.handler = handler
        // The result arrives asynchronously and is only shown as a toast.
        ObbeTec.getInstance().initialize(this, false) { code, msg ->
            //SDK异步接口回调结果
            ToastUtils.toastInfo(
                this@DemoActivity,
                "---- demo提示不做翻译 ----\ncode : $code\n msg : $msg\n ---- demo提示不做翻译 ----"
            ) // 提示
        }
    }

    private fun initView() {
        // Buttons are added before the log TextView, so output appears below them, and the column
        // sits in a ScrollView so all of it can be reached.
        layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        initButton()
        val textView = TextView(this)
        mTextView = textView
        textView.text = ""
        layout.addView(textView)
        val scroller = ScrollView(this)
        scroller.addView(layout)
        setContentView(scroller)
    }

    private fun initButton() {
        for (item in events) {
            val button = Button(this)
            button.text = item.name
            button.tag = item.id
            button.id = item.id
            button.setOnClickListener(this)
            layout.addView(button)
        }
    }

    override fun onClick(v: View?) {
        v?.let { view ->
            mTextView.text = ""
            // The cast holds because initButton sets each listened button's tag to an Int id; an
            // id without a branch does nothing.
            when (view.tag as Int) {
                0 -> {
                    EnvActivity.start(this)
                }
                1 -> {
                    ObbeTec.getInstance().login(this, true) { code, msg ->
                        //SDK异步接口回调结果
                        ToastUtils.toastInfo(
                            this@DemoActivity,
                            "---- demo提示不做翻译 ----\ncode : $code\n msg : $msg\n ---- demo提示不做翻译 ----"
                        ) // 提示
                        if (code == 0) {
                            // Only a successful login (code 0) reloads role data, keyed by the
                            // SDK's current user id.
                            cacheRoleInfo = CacheRoleInfo.getDemoRoleInfo(
                                this@DemoActivity,
                                ObbeTec.getInstance().getCurrentUserId()
                            )
                        }
                    }
                }
                2 -> {
                    // Logout and login are chained: login runs only when logout reports code 0,
                    // and unlike button 1 it passes false and does not reload cacheRoleInfo.
                    ObbeTec.getInstance().logout(this) { code, msg ->
                        if (code == 0) {
                            ObbeTec.getInstance().login(this@DemoActivity, false) { code, msg ->
                                //SDK异步接口回调结果
                                ToastUtils.toastInfo(
                                    this@DemoActivity,
                                    "---- demo提示不做翻译 ----\ncode : $code\n msg : $msg\n ---- demo提示不做翻译 ----"
                                ) // 提示
                            }
                        }
                    }
                }
                3 -> {
                    cacheRoleInfo = null
                    // Fresh demo role data for the current user is kept, so the creation report
                    // and later role and charge buttons all use it.
                    cacheRoleInfo =
                        CacheRoleInfo.setDemoRoleInfo(this, ObbeTec.getInstance().getCurrentUserId())
                    ObbeTec.getInstance().roleCreate(this, getGameRoleInfo())
                }
                4 -> {
                    ObbeTec.getInstance().roleLauncher(this, getGameRoleInfo())
                }
                5 -> {
                    ObbeTec.getInstance().roleLevelUp(this, getGameRoleInfo())
                }
                6 -> {
                    // Buttons 6 and 7 send the same order data and differ only in the third
                    // argument; each read of gameChargeInfo builds a new order.
                    ObbeTec.getInstance().charge(this, gameChargeInfo, true) { code, msg ->
                        //SDK异步接口回调结果
                        ToastUtils.toastInfo(
                            this@DemoActivity,
                            "---- demo提示不做翻译 ----\ncode : $code\n msg : $msg\n ---- demo提示不做翻译 ----"
                        ) // 提示
                    }
                }
                7 -> {
                    ObbeTec.getInstance().charge(this, gameChargeInfo, false) { code, msg ->
                        //SDK异步接口回调结果
                        ToastUtils.toastInfo(
                            this@DemoActivity,
                            "---- demo提示不做翻译 ----\ncode : $code\n msg : $msg\n ---- demo提示不做翻译 ----"
                        ) // 提示
                    }
                }
                8 -> {
                    // A standard event that also carries an alias name; button 9's event is
                    // non-standard and sets no alias.
                    val sdkEvent = SdkEvent().apply {
                        this.eventName = "tutorial"
                        this.standard = true
                        this.fbAliasName = "fb_mobile_tutorial_completion"
                    }
                    ObbeTec.getInstance().linkingEvent(this, sdkEvent)
                }
                9 -> {
                    val sdkEvent = SdkEvent().apply {
                        this.eventName = "finish_marry"
                        this.standard = false
                    }
                    ObbeTec.getInstance().linkingEvent(this, sdkEvent)
                }
                10 -> {
                    // Left uncaught on purpose, so the exception ends the process from the click
                    // handler.
                    throw RuntimeException("Test Crashlytics Feature")
                }
            }
        }
    }

    /**
     * A new SdkRoleInfo is built on each call with the current user id; role fields are copied
     * only when cacheRoleInfo is set, otherwise they keep SdkRoleInfo's defaults.
     */
    private fun getGameRoleInfo(): SdkRoleInfo {
        val gameRoleInfo = SdkRoleInfo()
        gameRoleInfo.userId = ObbeTec.getInstance().getCurrentUserId()
        cacheRoleInfo?.let {
            gameRoleInfo.roleId = it.roleId //角色Id
            gameRoleInfo.roleName = it.roleName //角色名
            gameRoleInfo.roleLevel = it.roleLevel //角色等级
            gameRoleInfo.roleCTime = it.roleCTime //角色创建时间，时间戳
            gameRoleInfo.serverId = it.serverCode //当前所在的服号
            gameRoleInfo.serverName = it.serverName //当前所在的服名
            gameRoleInfo.vipLevel = it.vipLevel
            gameRoleInfo.balance = it.balance
            gameRoleInfo.totalPurchase = it.totalPurchase // 总充值金额
        }
        return gameRoleInfo
    }

    /**
     * Computed property: every read builds a new request, so each press gets its own order id and
     * pay time.
     */
    private val gameChargeInfo: SdkChargeInfo
        private get() {
            val orderId = "order_" + System.currentTimeMillis()
            val sdkChargeInfo = SdkChargeInfo()
            sdkChargeInfo.userId = ObbeTec.getInstance().getCurrentUserId() //上报的用户Id
            cacheRoleInfo?.let {
                sdkChargeInfo.roleId = it.roleId //角色Id
                sdkChargeInfo.roleName = it.roleName // 角色名
                sdkChargeInfo.roleLevel = it.roleLevel //角色等级
                sdkChargeInfo.roleCTime = it.roleCTime // 角色创建时间，时间戳
                sdkChargeInfo.serverId = it.serverCode // 当前所在的服号
                sdkChargeInfo.serverName = it.serverName // 当前所在的服名
            }
            sdkChargeInfo.cpOrderId = orderId // cp方订单号
            // The same timestamped order id is placed after the separator in cpExt.
            sdkChargeInfo.cpExt = "cp_callback_info||$orderId" // cpExt扩展参数
            sdkChargeInfo.amount = 99 // 订单金额
            sdkChargeInfo.productId = "com.shzd.1usd" // 商品ID
            sdkChargeInfo.productName = "60元寶" // 商品名称
            sdkChargeInfo.productDesc = "60元寶" // 商品描述
            // Milliseconds divided by 1000 with integer truncation, e.g. 5999 ms gives 5 seconds.
            sdkChargeInfo.cpPayTime = System.currentTimeMillis() / 1000 //订单的支付时间，时间戳（秒）
            sdkChargeInfo.cpPaySign = "test123"
            return sdkChargeInfo
        }

    /**
     * Back is always consumed and sent to the SDK's exit view; the activity finishes only if that
     * view reports code 0, and other keys get default handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            ObbeTec.getInstance().openExitView(this) { code, msg ->
                if (code == 0) {
                    finish()
                }
            }
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Each lifecycle callback calls super first and then forwards this activity to the matching
     * SDK method.
     */
    override fun onStart() {
        super.onStart()
        ObbeTec.getInstance().onStart(this)
    }

    override fun onResume() {
        super.onResume()
        ObbeTec.getInstance().onResume(this)
    }

    override fun onRestart() {
        super.onRestart()
        ObbeTec.getInstance().onRestart(this)
    }

    override fun onPause() {
        super.onPause()
        ObbeTec.getInstance().onPause(this)
    }

    override fun onStop() {
        super.onStop()
        ObbeTec.getInstance().onStop(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        ObbeTec.getInstance().onDestroy(this)
        // 杀掉进程退出
        System.exit(0)
    }

    /**
     * Results and new intents are forwarded unchanged after platform handling.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        ObbeTec.getInstance().onActivityResult(this, requestCode, resultCode, data)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        ObbeTec.getInstance().onNewIntent(this, intent)
    }

}
