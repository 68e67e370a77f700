/*
 * Connects the host game's lifecycle and API calls to the SDK's services. attachBaseContext starts
 * an asynchronous advertising-id read, and initialize waits for it before asking the server to
 * initialise, which fills the shared initBean and sets initState. login and charge both require
 * initState. charge also needs a logged-in user and a role reported through roleCreate or
 * roleLauncher. The flags isShowInitDialog, isSleepLogin and isExistLoginHandle coordinate login
 * calls made before initialisation settles, using a background thread that re-invokes login on the
 * UI thread; the expected order is attachBaseContext, initApplication, initialize, login, role
 * calls, then charge.
 */
package cn.evmevex.obbetec.core.impl

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import cn.evmevex.obbetec.base.entity.SdkChargeInfo
import cn.evmevex.obbetec.base.entity.SdkEvent
import cn.evmevex.obbetec.base.entity.SdkRoleInfo
import cn.evmevex.obbetec.base.internal.ICallback
import cn.evmevex.obbetec.base.internal.IInitialize
import cn.evmevex.obbetec.base.utils.Logger
import cn.evmevex.obbetec.base.utils.ParamsUtils
import cn.evmevex.obbetec.core.entity.ResultInfo
import cn.evmevex.obbetec.core.entity.SdkBackLoginInfo
import cn.evmevex.obbetec.core.entity.bean.init.InitBean
import cn.evmevex.obbetec.core.impl.center.HybridActivity
import cn.evmevex.obbetec.core.impl.floatball.FloatCenterServiceManager
import cn.evmevex.obbetec.core.impl.iab.ChargeImpl
import cn.evmevex.obbetec.core.impl.login.LoginActivity
import cn.evmevex.obbetec.core.internal.IImplCallback
import cn.evmevex.obbetec.core.internal.IRequestCallback
import cn.evmevex.obbetec.core.linking.Linking
import cn.evmevex.obbetec.core.network.Host
import cn.evmevex.obbetec.core.network.SdkRequest
import cn.evmevex.obbetec.core.ui.dialog.ScaleLoadingDialog
import cn.evmevex.obbetec.core.ui.dialog.TipsDialog
import cn.evmevex.obbetec.core.utils.MMKVUtils
import cn.evmevex.support.BeanUtils
import cn.evmevex.support.DensityUtils
import cn.evmevex.support.ResUtils
import cn.evmevex.support.device.DeviceInfoUtils
import cn.evmevex.support.gaid.GAIDUtils
import cn.evmevex.support.gaid.OnDeviceIdsRead
import cn.evmevex.support.hawkeye.LogUtils
import cn.evmevex.support.hawkeye.OwnDebugUtils
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.util.concurrent.atomic.AtomicInteger

/**
 * The constructor context is used only by the init block below; every other method takes its own
 * Activity or Context.
 */
class SdkBridgeImpl(context: Context) {

    companion object {
        /**
         * Assigned only after a successful server init in startSdkInit; reading it earlier throws
         * UninitializedPropertyAccessException, which charge avoids because initState turns true
         * only after this assignment.
         */
        lateinit var initBean: InitBean
        /**
         * Written by initialize from its isLandscape argument; being in the companion, it is
         * shared by every instance.
         */
        var isLand: Boolean = false
    }

    /**
     * Cleared on logout together with isSubmitRoleData.
     */
    private var roleInfo: SdkRoleInfo? = null

    // 是否存在登录接口操作（默认是false，如果是true，则不能操作login接口）
    private var isExistLoginHandle = false

    // 初始化窗口是否还在展示，默认是true
    @Volatile
    private var isShowInitDialog = true

    // 是否休眠登录，true是休眠，false是不休眠（默认是false，当login接口调用过快时，则休眠接口进行登录操作）
    private var isSleepLogin = false

    // 是否加载过gaid
    @Volatile
    private var hasReadGaid = false

    // init 休眠时长(gaid加载结束计数)
    @Volatile
    private var timeCount = AtomicInteger(0)

    // init 进度条
    private var initLoadingDialog: ScaleLoadingDialog? = null

    // 是否执行过角色创建提交信息（false为没有提交过，ture为提交过）
    private var isSubmitRoleData = false

    // 初始化状态
    private var initState = false

    // 退出弹窗
    private var exitDialog: TipsDialog? = null

    /**
     * Runs on construction, so the host model and the debug switch are set up before any request
     * method is called.
     */
    init {
        Host.initHostModel(context)
        LogUtils.DEBUG = OwnDebugUtils.isOwnDebug(context, "yyxx_cfg.properties", "yyxx_game", "YYXX_OWN_DEBUG")
    }

    /**
     * Starts the device-id read without blocking; the result arrives later in onGoogleAdIdRead,
     * which initialize depends on through hasReadGaid.
     */
    fun attachBaseContext(application: Application, context: Context) {
        Logger.initZap(application)
        SdkDrive.instance.initSdkDrive(application)
        Logger.i("ObbeTecSdk attachBaseContext ...")
        // 调用初始化，则预加载gaid
        GAIDUtils.initGoogleAdid(application, object : OnDeviceIdsRead {
            override fun onGoogleAdIdRead(code: Int, msg: String?) {
                // Code 0 means the advertising id is readable; any other code falls back to the
                // Android id, so "device_id" is always set on either branch.
                if (code == 0) {
                    Logger.i("谷歌框架可以访问，请求gaid")
                    SdkDrive.instance.setParam("device_id", GAIDUtils.getGoogleAdid())
                    FirebaseCrashlytics.getInstance().setCustomKey("device_id", GAIDUtils.getGoogleAdid())
                } else {
                    Logger.e("谷歌框架不可访问，使用android id替代")
                    SdkDrive.instance.setParam("device_id", DeviceInfoUtils.getAndroidDeviceId(application))
                    FirebaseCrashlytics.getInstance().setCustomKey("device_id", DeviceInfoUtils.getAndroidDeviceId(application))
                }
                // Set on both branches, so the polling loop in initialize ends once this callback
                // fires. The field is volatile because it is written here and read from the
                // polling thread.
                hasReadGaid = true
            }
        })
    }

    /**
     * Prepares MMKV storage and Linking at application level, before initialize calls
     * Linking.instance.create.
     */
    fun initApplication(application: Application) {
        Logger.i("ObbeTecSdk initApplication ...")
        MMKVUtils.instance.init(application)
        Linking.instance.initialize(application)
    }

    /**
     * Checks three config values in order; the first empty one sends -1 with the same message to
     * both callbacks and returns before any request. Both callbacks always receive the same code.
     */
    fun initialize(activity: Activity, isLandscape: Boolean, callback: ICallback, initCallback: IInitialize) {
        Logger.i("ObbeTecSdk initialize ...")
        isLand = isLandscape

        // 参数效验
        if (TextUtils.isEmpty(ParamsUtils.getGcpCode(activity))) {
            Logger.e("初始化失败，参数异常，请检查yyxx_cfg.properties中YYXX_GCP_CODE的值")
            initCallback.onResult(-1, "初始化失败，参数异常，请检查yyxx_cfg.properties中YYXX_GCP_CODE的值")
            callback.onResult(-1, "初始化失败，参数异常，请检查yyxx_cfg.properties中YYXX_GCP_CODE的值")
            return
        }
        if (TextUtils.isEmpty(ParamsUtils.getGameCode(activity))) {
            Logger.e("初始化失败，参数异常，请检查yyxx_cfg.properties中YYXX_GAME_CODE的值")
            initCallback.onResult(-1, "初始化失败，参数异常，请检查yyxx_cfg.properties中YYXX_GAME_CODE的值")
            callback.onResult(-1, "初始化失败，参数异常，请检查yyxx_cfg.properties中YYXX_GAME_CODE的值")
            return
        }
        if (TextUtils.isEmpty(ParamsUtils.getGoogleClientId(activity))) {
            Logger.e("初始化失败，参数异常，请检查yyxx_cfg.properties中YYXX_SERVER_CLIENT_ID的值")
            initCallback.onResult(-1, "初始化失败，参数异常，请检查yyxx_cfg.properties中YYXX_SERVER_CLIENT_ID的值")
            callback.onResult(-1, "初始化失败，参数异常，请检查yyxx_cfg.properties中YYXX_SERVER_CLIENT_ID的值")
            return
        }

        // 分辨率
        SdkDrive.instance.setParam("screen", DensityUtils.getResolutionByFullScreen(activity))

        // 判断是否加载完毕GAID
        if (!hasReadGaid) {
            Logger.e("还未完成gaid加载，将延迟初始化")
            showInitLoadingDialog(activity)
            // Polls once per second and counts each sleep in timeCount. For example, if the read
            // finishes 2.5 s after the thread starts, the checks at 0, 1 and 2 s fail, three
            // sleeps run, and the log reports 3s. Interruptions are only printed, and the loop
            // keeps polling.
            val timeThread: Thread = object : Thread() {
                override fun run() {
                    while (!hasReadGaid) {
                        try {
                            Logger.e("还未完成gaid加载，延迟1s初始化，" + hasReadGaid)
                            sleep(1000)
                            timeCount.getAndIncrement()
                        } catch (e: InterruptedException) {
                            e.printStackTrace()
                        }
                    }
                    // The loading dialog and the init flow are driven from the UI thread, so
                    // control leaves the polling thread here.
                    activity.runOnUiThread {
                        // This only chooses the log message; init proceeds whether or not an
                        // advertising id was obtained.
                        if (TextUtils.isEmpty(GAIDUtils.getGoogleAdid())) {
                            Logger.e("加载gaid失败，共延迟" + timeCount + "s初始化，将进行初始化操作...")
                        } else {
                            Logger.i("加载gaid成功，共延迟" + timeCount + "s初始化，将进行初始化操作...")
                        }
                        hideInitLoadingDialog()
                        startSdkInit(activity, callback, initCallback)
                    }
                }
            }
            timeThread.start()
        } else {
            Logger.i("加载gaid成功，开始初始化...")
            startSdkInit(activity, callback, initCallback)
        }
    }

    /**
     * Success requires code 1 and non-empty data. On success, initBean is parsed first, because
     * cacheImageResource and later calls read it. The caller's callbacks are answered inside
     * showInitDialog, before the float center is initialised. Any other response sets initState to
     * false and reports -1 to both callbacks.
     */
    private fun startSdkInit(activity: Activity, callback: ICallback, initCallback: IInitialize) {
        SdkRequest.instance.initSdk(activity, object : IRequestCallback {
            override fun onResponse(resultInfo: ResultInfo) {
                if (resultInfo.code == 1 && !TextUtils.isEmpty(resultInfo.data)) {

                    // 保存bean
                    initBean = InitBean.toBean(resultInfo.data)

                    // 缓存图片资源
                    cacheImageResource(activity)

                    // 进行连接初始化操作
                    Linking.instance.create(activity)

                    // 展示初始化窗口
                    showInitDialog(activity, callback, initCallback)

                    // 初始化悬浮中心
                    FloatCenterServiceManager.instance.init(activity)
                } else {
                    initState = false
                    initCallback.onResult(-1, "SDK初始化失败")
                    callback.onResult(-1, "SDK初始化失败")
                }
            }
        })
    }

    /*
     * 缓存图片资源
     */
    private fun cacheImageResource(activity: Activity) {
        // 悬浮球：默认悬浮球
        initBean.floatCfg.floatIconUrl = "http://assets.example/float/float_logo_img.png"
        // 悬浮球：左边悬浮球
        initBean.floatCfg.floatIconLeftUrl = "http://assets.example/float/float_logo_left_img.png"
        // 悬浮球：右边悬浮球
        initBean.floatCfg.floatIconRightUrl = "http://assets.example/float/float_logo_right_img.png"

        // 缓存图片信息
        SdkRequest.instance.downloadImageFile(activity, initBean.floatCfg.floatIconUrl)
        SdkRequest.instance.downloadImageFile(activity, initBean.floatCfg.floatIconLeftUrl)
        SdkRequest.instance.downloadImageFile(activity, initBean.floatCfg.floatIconRightUrl)
    }

    /**
     * Shows no dialog. It clears isShowInitDialog, which releases any login waiting in its polling
     * thread, marks init as done so login and charge pass their first check, and reports 0 to both
     * callbacks.
     */
    private fun showInitDialog(activity: Activity, callback: ICallback, initCallback: IInitialize) {

        // 关闭窗口
        isShowInitDialog = false

        // 初始化流程执行完成
        initState = true

        // 回调init接口
        initCallback.onResult(0, "SDK初始化成功")
        callback.onResult(0, "SDK初始化成功")
    }

    /**
     * Calls that arrive before init succeeds are rejected with -1. A call made while a delayed
     * login is pending is dropped with only a log, so its callback is never invoked.
     */
    fun login(activity: Activity, isAutoLogin: Boolean, callback: ICallback) {
        Logger.i("ObbeTecSdk login ...")

        if (!initState) {
            Logger.e("登录失败，SDK未初始化或初始化失败")
            callback.onResult(-1, "登录失败，SDK未初始化或初始化失败")
            return
        }

        // 正在延迟登录中，直接返回
        if (isSleepLogin) {
            Logger.e("登录接口正在执行中，请稍等...")
            return
        }

        // 登录操作进入队列
        if (isExistLoginHandle) {
            Logger.e("登录接口已经存在队列中操作，请等待...")
            return
        }

        // 标志位重置为true
        isExistLoginHandle = true

        // 检查是否可以登录
        if (isShowInitDialog) {
            Logger.e("登录调用过快或Dialog还未关闭，延迟登录，Dialog : $isShowInitDialog")
            callback.onResult(-1, "登录调用过快或Dialog还未关闭，延迟登录")

            // 延迟登录
            if (!isSleepLogin) {
                isSleepLogin = true
                val timeThread: Thread = object : Thread() {
                    override fun run() {
                        while (isShowInitDialog) {
                            try {
                                Logger.e("公告还在执行，延迟2秒后自动登录，Dialog : $isShowInitDialog")
                                sleep(2000)
                            } catch (e: InterruptedException) {
                                e.printStackTrace()
                            }
                        }
                        isSleepLogin = false
                        isExistLoginHandle = false
                        activity.runOnUiThread {
                            Logger.e("公告接口执行完成，发起登录...")
                            login(activity, isAutoLogin, callback)
                        }
                    }
                }
                timeThread.start()
            }
            return
        }

        // 标志位重置为false
        isExistLoginHandle = false

        // 重置登录信息
        SdkBackLoginInfo.instance.reset()

        // Open LoginAct
        LoginActivity.login(activity, isAutoLogin, object : IImplCallback {
            override fun onResult(code: Int, result: String) {
                Logger.d("onResult code : $code , result : $result")
                if (code == 0) {
                    if (SdkBackLoginInfo.instance.isRegUser) {
                        // 注册事件
                        Linking.instance.register(activity)
                    }
                    // FirebaseCrashlytics 用户Id
                    FirebaseCrashlytics.getInstance().setUserId(SdkBackLoginInfo.instance.userId)
                    // login 事件
                    Linking.instance.login(activity)
                }
                callback.onResult(code, result)
            }
        })
    }

    /**
     * Always reports 0. Clearing the role flag and the login info blocks charge until the user
     * logs in and a role is reported again.
     */
    fun logout(activity: Activity, callback: ICallback) {
        Logger.i("ObbeTecSdk logout ...")
        // 登出，则重置角色信息
        roleInfo = null
        isSubmitRoleData = false
        // 重置登录保存的信息
        SdkBackLoginInfo.instance.reset()
        // 重置 FirebaseCrashlytics 用户id
        FirebaseCrashlytics.getInstance().setUserId("")
        // 登出则，隐藏悬浮中心
        FloatCenterServiceManager.instance.detach()
        // 登出回调
        callback.onResult(0, "用户登出成功")
    }

    /**
     * Gates run in this order: init, logged-in user, reported role, network, copy. Each failure
     * sends -1 and returns, so no order is started.
     */
    fun charge(activity: Activity, chargeInfo: SdkChargeInfo, isIab: Boolean, callback: ICallback) {
        Logger.i("ObbeTecSdk charge ...")

        if (!initState) {
            Logger.e("支付失败，SDK未初始化或初始化失败")
            callback.onResult(-1, "支付失败，SDK未初始化或初始化失败")
            return
        }

        // 用户未登录进行拦截
        if (TextUtils.isEmpty(SdkBackLoginInfo.instance.userId)) {
            Logger.e("支付失败，用户未登录或登录失败")
            callback.onResult(-1, "支付失败，用户未登录或登录失败")
            return
        }

        // 没有创建角色不能进行订单创建
        if (!isSubmitRoleData) {
            Logger.e("支付失败，角色未登录或登录失败")
            callback.onResult(-1, "支付失败，角色未登录或登录失败")
            return
        }

        // 检查网络
        if (!DeviceInfoUtils.isNetworkConnected(activity)) {
            Logger.e("当前网络连接异常，请重试")
            callback.onResult(-1, "当前网络连接异常，请重试")
            return
        }

        // 对参数进行深拷贝
        val info = BeanUtils.deepClone(chargeInfo)
        if (info == null) {
            Logger.e("支付失败，支付信息对象拷贝过程异常")
            callback.onResult(-1, "支付失败，支付信息对象拷贝过程异常")
            return
        }

        // With isIab, the result comes from ChargeImpl and a success event carries the copied
        // amount. Otherwise a web page opens at the configured charge URL, and this method
        // delivers no result to callback.
        if (isIab) {
            ChargeImpl.instance.charge(activity, info, object : IImplCallback {
                override fun onResult(code: Int, result: String) {
                    if (code == 0) {
                        // 支付成功事件
                        Linking.instance.charge(activity, info.amount)
                    }
                    callback.onResult(code, result)
                }
            })
        } else {
            // 拉起网页付款
            HybridActivity.start(activity, initBean.floatCfg.chargeCfg.url)
        }
    }

    /**
     * Sends the role-creation event and sets the flag that charge requires; the roleInfo argument
     * is not stored.
     */
    fun roleCreate(activity: Activity, roleInfo: SdkRoleInfo) {
        Logger.i("ObbeTecSdk roleCreate ...")
        // 创建角色事件
        Linking.instance.roleCreate(activity)
        this.isSubmitRoleData = true
    }

    /**
     * Same gate as roleCreate: entering with an existing role also unlocks charge.
     */
    fun roleLauncher(activity: Activity, roleInfo: SdkRoleInfo) {
        Logger.i("ObbeTecSdk roleLauncher ...")
        // 角色登录事件
        Linking.instance.roleLauncher(activity)
        this.isSubmitRoleData = true
    }

    /**
     * Only logs; it changes no state.
     */
    fun roleLevelUp(activity: Activity, roleInfo: SdkRoleInfo) {
        Logger.i("ObbeTecSdk roleLevelUp ...")
        // 角色升级暂不处理
    }

    /**
     * 提交角色信息
     *
     * @param activity 上下文
     * @param stage    角色提交时机
     * @param roleInfo 角色信息
     */
    @Deprecated("暂时不需要向服务端上报角色信息")
    private fun submitRoleData(activity: Activity, stage: Int, roleInfo: SdkRoleInfo) {
        // The flag is set before the request, so charge is unlocked whatever the server answers;
        // the response is only logged.
        this.isSubmitRoleData = true
        // 提交角色信息
        SdkRequest.instance.submitRoleData(activity, stage, roleInfo, object : IRequestCallback {
            override fun onResponse(resultInfo: ResultInfo) {
                Logger.d("submitRoleData code : " + resultInfo.code + " , msg : " + resultInfo.msg)
            }
        })
    }

    // 退出界面
    fun openExitView(activity: Activity, callback: ICallback) {
        Logger.i("ObbeTecSdk openExitView ...")
        // Any earlier exit dialog is dismissed first, so at most one is held.
        if (exitDialog != null) {
            exitDialog!!.dismiss()
            exitDialog = null
        }
        exitDialog = TipsDialog(activity, true)
        exitDialog?.apply {
            textView.text = ResUtils.getResString(activity, "yyxx_tv_exit_content")
            leftButton.text = ResUtils.getResString(activity, "yyxx_tv_exit_left")
            // The left button reports 0 (exit) and the right button -1 (continue); each dismisses
            // the dialog only if it is still showing, and the callback fires either way.
            leftButton.setOnClickListener {
                if (isShowing) {
                    dismiss()
                    exitDialog = null
                }
                callback.onResult(0, "退出游戏")
            }
            rightButton.text = ResUtils.getResString(activity, "yyxx_tv_exit_right")
            rightButton.setOnClickListener {
                if (isShowing) {
                    dismiss()
                    exitDialog = null
                }
                callback.onResult(-1, "继续游戏")
            }
            show()
        }
    }

    fun onStart(activity: Activity) {
        Logger.i("ObbeTecSdk onStart ...")
    }

    fun onRestart(activity: Activity) {
        Logger.i("ObbeTecSdk onRestart ...")
    }

    /**
     * Pairs with onPause: the float center is attached while the activity is in the foreground and
     * detached when it leaves.
     */
    fun onResume(activity: Activity) {
        Logger.i("ObbeTecSdk onResume ...")
        FloatCenterServiceManager.instance.attach()
        Linking.instance.resume(activity)
    }

    fun onPause(activity: Activity) {
        Logger.i("ObbeTecSdk onPause ...")
        FloatCenterServiceManager.instance.detach()
        Linking.instance.pause(activity)
    }

    fun onStop(activity: Activity) {
        Logger.i("ObbeTecSdk onStop ...")
    }

    /**
     * Releases the float center and Linking; re-creating them goes through initialize again.
     */
    fun onDestroy(activity: Activity) {
        Logger.i("ObbeTecSdk onDestroy ...")
        FloatCenterServiceManager.instance.release()
        Linking.instance.release()
    }

    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, intent: Intent?) {
        Logger.i("ObbeTecSdk onActivityResult ...")
    }

    fun onNewIntent(activity: Activity, intent: Intent) {
        Logger.i("ObbeTecSdk onNewIntent ...")
    }

    /**
     * Reads the value set by the last login; logout resets it.
     */
    fun getCurrentUserId(): String? {
        Logger.i("ObbeTecSdk getCurrentUserId ...")
        return SdkBackLoginInfo.instance.userId
    }

    /**
     * Passes any caller-supplied event straight to Linking without checking init or login state.
     */
    fun linkingEvent(context: Context, sdkEvent: SdkEvent) {
        Logger.i("ObbeTecSdk linkingEvent ...")
        Linking.instance.extEvent(context, sdkEvent)
    }

    /**
     * 显示SDK init 进度条
     */
    private fun showInitLoadingDialog(context: Context) {
        // Replaces any dialog already held, so repeated initialize calls do not stack loading
        // dialogs.
        if (initLoadingDialog != null) {
            initLoadingDialog!!.dismiss()
            initLoadingDialog = null
        }
        // Built with an empty message.
        initLoadingDialog = ScaleLoadingDialog(context, "")
        if (initLoadingDialog != null) {
            initLoadingDialog!!.show()
        }
    }

    /**
     * 关闭SDK init 进度条
     */
    private fun hideInitLoadingDialog() {
        // Does nothing when no dialog is held; otherwise it dismisses the dialog and drops the
        // reference so the next show creates a fresh one.
        if (initLoadingDialog != null) {
            initLoadingDialog!!.dismiss()
            initLoadingDialog = null
        }
    }
}
