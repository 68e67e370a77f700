/*
 * Routes a game's SDK calls through one process-wide ObbeTec instance to SdkBridgeManager, naming
 * each target method with a string, a list of parameter classes and a matching list of arguments.
 * The Application hooks run first and create the bridge object, but only in the main process (the
 * one whose name equals the package name). initialize then has to report code 0 before login,
 * logout, charge, role reporting, getCurrentUserId or linkingEvent will forward anything.
 * Lifecycle hooks and openExitView need only the bridge to exist. Login, logout and charge share
 * timestamp fields that drop repeat calls made within CLICK_INTERVAL.
 */
package cn.evmevex.obbetec.base

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Build
import android.text.TextUtils
import android.webkit.WebView
import cn.evmevex.obbetec.Version
import cn.evmevex.obbetec.base.entity.SdkChargeInfo
import cn.evmevex.obbetec.base.entity.SdkEvent
import cn.evmevex.obbetec.base.entity.SdkRoleInfo
import cn.evmevex.obbetec.base.internal.ICallback
import cn.evmevex.obbetec.base.internal.IInitialize
import cn.evmevex.obbetec.base.utils.Logger
import cn.evmevex.support.AppUtils
import kotlin.jvm.JvmStatic

/**
 * SDK 管理类
 *
 */
class ObbeTec private constructor() {

    /**
     * Only whether this is null is read here: every public method tests it through
     * checkSdkBridgeNull, while the forwarded calls go through SdkBridgeManager's own functions.
     */
    private var mSdkBridge: Any? = null

    /**
     * Filled the first time attachBaseContext or initApplication runs, then reused by both. It
     * stays empty until then, which counts as not resolved.
     */
    private var processName = ""

    /**
     * Written only by the IInitialize callback in initialize. A later non-zero result would set it
     * back to false.
     */
    private var doSdkInit = false

    /**
     * 点击登录时间
     */
    private var clickLoginTime: Long = 0

    /**
     * 点击登出时间
     */
    private var clickLogoutTime: Long = 0

    /***
     * 充值开始时间
     * */
    private var clickChargeTime: Long = 0

    /**
     * 获取SdkBridge
     */
    private fun getSdkBridgeManager(context: Context): Any? {
        // Creates the bridge object lazily on first use; later calls return the same object.
        if (mSdkBridge == null) {
            mSdkBridge = SdkBridgeManager.initSdkBridgeManager(context)
        }
        return mSdkBridge
    }

    /**
     * 在 Application 的 attachBaseContext 中调用
     */
    fun attachBaseContext(application: Application, context: Context) {
        // The process name is looked up once and cached, because both Application hooks need it.
        if (TextUtils.isEmpty(processName)) {
            processName = AppUtils.getProcessName(application)
        }

        // Secondary processes, such as "com.game:push" when the package is "com.game", skip bridge
        // creation and forwarding. For them mSdkBridge stays null and every later call is
        // rejected.
        if (!TextUtils.isEmpty(processName) && processName == context.packageName) {
            if (mSdkBridge == null) {
                mSdkBridge = getSdkBridgeManager(application)
            }

            // The class array and the argument array line up by position, so adding a parameter
            // means adding an entry to both.
            SdkBridgeManager.call(
                "attachBaseContext",
                arrayOf(Application::class.java, Context::class.java),
                arrayOf(application, context)
            )
        }
    }

    /**
     * 初始化Application
     */
    fun initApplication(application: Application) {
        if (TextUtils.isEmpty(processName)) {
            processName = AppUtils.getProcessName(application)
        }

        // WebView.setDataDirectorySuffix exists only from API 28. Android needs each process that
        // uses WebView to have its own data directory.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                // Only non-main processes get a suffix, so the main process keeps the default
                // WebView directory. The catch covers the exception thrown if WebView was already
                // started in this process.
                if (application.packageName != processName) {
                    WebView.setDataDirectorySuffix(processName)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // Same main-process gate as attachBaseContext, so initApplication creates the bridge even
        // if attachBaseContext was never called.
        if (!TextUtils.isEmpty(processName) && processName == application.packageName) {
            if (mSdkBridge == null) {
                mSdkBridge = getSdkBridgeManager(application)
            }

            SdkBridgeManager.call(
                "initApplication",
                arrayOf(Application::class.java),
                arrayOf(application)
            )
        }
    }

    //region Public Method

    /**
     * 初始化
     *
     * @param activity
     */
    fun initialize(activity: Activity, isLandscape: Boolean, callback: ICallback) {
        // The bridge check comes first so that a missing bridge is reported to the caller as code
        // -1.
        if (checkSdkBridgeNull("initialize", callback)) return
        // Once initialization has succeeded, a repeat call is dropped without invoking the
        // caller's callback. After a failure, a retry is still allowed.
        if (doSdkInit) {
            Logger.e("Columbus initialize 已经执行，拦截此次调用")
            return
        }
        // This internal callback goes along with the caller's ICallback and only records success
        // (code 0) for the init gate.
        val initializeCallback: IInitialize = object : IInitialize {
            override fun onResult(code: Int, msg: String) {
                doSdkInit = code == 0
            }
        }
        // javaPrimitiveType makes the signature name boolean rather than java.lang.Boolean; the
        // two types differ when a method is matched by its parameter types.
        SdkBridgeManager.call(
            "initialize",
            arrayOf(
                Activity::class.java,
                Boolean::class.javaPrimitiveType!!,
                ICallback::class.java,
                IInitialize::class.java
            ),
            arrayOf(activity, isLandscape, callback, initializeCallback)
        )
    }

    /**
     * 启动登录界面
     *
     * @param activity
     */
    fun login(activity: Activity, isAutoLogin: Boolean, callback: ICallback) {
        if (checkSdkBridgeNull("login", callback)) return
        if (checkSdkNonInit("login", callback)) return
        // The debounce starts from clickLoginTime = 0, so the first call always passes. A second
        // call 1000 ms later gives 1000 < 1500 and is dropped, with no callback invoked.
        val current = System.currentTimeMillis()
        val result = current - clickLoginTime
        //避免快速点击
        if (result < CLICK_INTERVAL) {
            Logger.e("调用登录接口太频繁，拦截此次操作")
            return
        }
        // The time is recorded only for calls that pass, so dropped calls do not extend the block
        // window.
        clickLoginTime = System.currentTimeMillis()
        SdkBridgeManager.call(
            "login",
            arrayOf(Activity::class.java, Boolean::class.javaPrimitiveType!!, ICallback::class.java),
            arrayOf(activity, isAutoLogin, callback)
        )
    }

    /**
     * 切换账号
     *
     * @param activity
     */
    fun logout(activity: Activity, callback: ICallback) {
        if (checkSdkBridgeNull("logout", callback)) return
        if (checkSdkNonInit("logout", callback)) return
        // Logout is also blocked for 1500 ms after the last accepted login, as well as after its
        // own last accepted call.
        if (System.currentTimeMillis() - clickLoginTime < CLICK_INTERVAL) {
            Logger.e("调用登录接口后，调用登出账号接口间隔太短，拦截此次操作")
            return
        }
        if (System.currentTimeMillis() - clickLogoutTime < CLICK_INTERVAL) {
            Logger.e("调用登出账号接口太频繁，拦截此次操作")
            return
        }
        clickLogoutTime = System.currentTimeMillis()
        SdkBridgeManager.call(
            "logout",
            arrayOf(Activity::class.java, ICallback::class.java),
            arrayOf(activity, callback)
        )
    }

    /***
     * 充值
     * */
    fun charge(
        activity: Activity, chargeInfo: SdkChargeInfo, isIab: Boolean, callback: ICallback
    ) {
        if (checkSdkBridgeNull("charge", callback)) return
        if (checkSdkNonInit("charge", callback)) return
        //避免快速点击
        if (System.currentTimeMillis() - clickChargeTime < CLICK_INTERVAL) {
            Logger.e("调用充值接口太频繁，拦截此次操作")
            return
        }
        clickChargeTime = System.currentTimeMillis()
        SdkBridgeManager.call(
            "charge",
            arrayOf(
                Activity::class.java,
                SdkChargeInfo::class.java,
                Boolean::class.javaPrimitiveType!!, ICallback::class.java
            ),
            arrayOf(activity, chargeInfo, isIab, callback)
        )
    }

    /**
     * 角色创建调用
     *
     * @param activity - 调用此方法的 Activity
     * @param roleInfo - 角色信息
     */
    fun roleCreate(activity: Activity, roleInfo: SdkRoleInfo) {
        // No callback exists here, so a missing bridge or missing init is only logged.
        if (checkSdkBridgeNull("roleCreate", null)) return
        if (checkSdkNonInit("roleCreate", null)) return
        SdkBridgeManager.call(
            "roleCreate",
            arrayOf(Activity::class.java, SdkRoleInfo::class.java),
            arrayOf(activity, roleInfo)
        )
    }

    /**
     * 角色进入游戏调用
     *
     * @param activity - 调用此方法的 Activity
     * @param roleInfo - 角色信息
     */
    fun roleLauncher(activity: Activity, roleInfo: SdkRoleInfo) {
        if (checkSdkBridgeNull("roleLauncher", null)) return
        if (checkSdkNonInit("roleLauncher", null)) return
        SdkBridgeManager.call(
            "roleLauncher",
            arrayOf(Activity::class.java, SdkRoleInfo::class.java),
            arrayOf(activity, roleInfo)
        )
    }

    /**
     * 角色升级调用 在角色等级发生变化时调用
     *
     * @param activity -调用此方法的 Activity
     * @param roleInfo -角色信息
     */
    fun roleLevelUp(activity: Activity, roleInfo: SdkRoleInfo) {
        if (checkSdkBridgeNull("roleLevelUp", null)) return
        if (checkSdkNonInit("roleLevelUp", null)) return
        SdkBridgeManager.call(
            "roleLevelUp",
            arrayOf(Activity::class.java, SdkRoleInfo::class.java),
            arrayOf(activity, roleInfo)
        )
    }

    /**
     * 显示退出界面
     *
     * @param activity
     */
    fun openExitView(activity: Activity, callback: ICallback) {
        // Only the bridge is checked, so the exit view works before initialize succeeds. The
        // caller's callback is not told when the bridge is missing.
        if (checkSdkBridgeNull("openExitView", null)) return
        SdkBridgeManager.call(
            "openExitView",
            arrayOf(Activity::class.java, ICallback::class.java),
            arrayOf(activity, callback)
        )
    }

    /**
     * 在 Activity 的 onStart 中调用
     *
     * @param activity
     */
    fun onStart(activity: Activity) {
        // The lifecycle forwards skip the init gate, so they can run while initialize is still
        // pending.
        if (checkSdkBridgeNull("onStart", null)) return
        SdkBridgeManager.call(
            "onStart", arrayOf(Activity::class.java), arrayOf(
                activity
            )
        )
    }

    /**
     * 在 Activity 的 onRestart 中调用
     *
     * @param activity
     */
    fun onRestart(activity: Activity) {
        if (checkSdkBridgeNull("onRestart", null)) return
        SdkBridgeManager.call(
            "onRestart", arrayOf(Activity::class.java), arrayOf(
                activity
            )
        )
    }

    /**
     * 在 Activity 的 onResume 中调用
     *
     * @param activity
     */
    fun onResume(activity: Activity) {
        if (checkSdkBridgeNull("onResume", null)) return
        SdkBridgeManager.call(
            "onResume", arrayOf(Activity::class.java), arrayOf(
                activity
            )
        )
    }

    /**
     * 在 Activity 的 onPause 中调用
     *
     * @param activity
     */
    fun onPause(activity: Activity) {
        if (checkSdkBridgeNull("onPause", null)) return
        SdkBridgeManager.call(
            "onPause", arrayOf(Activity::class.java), arrayOf(
                activity
            )
        )
    }

    /**
     * 在 Activity 的 onStop 中调用
     *
     * @param activity
     */
    fun onStop(activity: Activity) {
        if (checkSdkBridgeNull("onStop", null)) return
        SdkBridgeManager.call(
            "onStop", arrayOf(Activity::class.java), arrayOf(
                activity
            )
        )
    }

    /**
     * 在 Activity 的 onDestroy 中调用
     *
     * @param activity
     */
    fun onDestroy(activity: Activity) {
        if (checkSdkBridgeNull("onDestroy", null)) return
        SdkBridgeManager.call(
            "onDestroy", arrayOf(Activity::class.java), arrayOf(
                activity
            )
        )
    }

    /**
     * 在 Activity 的 onActivityResult 中调用
     *
     * @param activity
     * @param requestCode
     * @param resultCode
     * @param intent
     */
    fun onActivityResult(
        activity: Activity, requestCode: Int, resultCode: Int, intent: Intent?
    ) {
        if (checkSdkBridgeNull("onActivityResult", null)) return
        // Int::class.javaPrimitiveType declares int for both codes. The Intent may be null and is
        // passed through as it is.
        SdkBridgeManager.call(
            "onActivityResult", arrayOf(
                Activity::class.java,
                Int::class.javaPrimitiveType!!,
                Int::class.javaPrimitiveType!!,
                Intent::class.java
            ), arrayOf(activity, requestCode, resultCode, intent)
        )
    }

    /**
     * 在 Activity 的 onNewIntent 中调用
     *
     * @param activity
     * @param intent
     */
    fun onNewIntent(activity: Activity, intent: Intent) {
        if (checkSdkBridgeNull("onNewIntent", null)) return
        SdkBridgeManager.call(
            "onNewIntent", arrayOf(
                Activity::class.java,
                Intent::class.java
            ), arrayOf(activity, intent)
        )
    }

    /**
     * 获取当前用户ID
     */
    fun getCurrentUserId(): String {
        // Returns an empty id when the bridge is missing or initialization has not succeeded,
        // instead of calling through.
        if (checkSdkBridgeNull("getCurrentUserId", null)) return ""
        if (checkSdkNonInit("getCurrentUserId", null)) return ""
        // Unlike call, callback returns the forwarded method's result, which is then read as the
        // user id.
        val result = SdkBridgeManager.callback(
            "getCurrentUserId",
            arrayOf(),
            arrayOf()
        )
        return result as String
    }

    /***
     *   数据事件上报
     * context 上下文
     * sdkEvent sdk数据事件对象
     * */
    fun linkingEvent(context: Context, sdkEvent: SdkEvent) {
        if (checkSdkBridgeNull("linkingEvent", null)) return
        if (checkSdkNonInit("linkingEvent", null)) return
        SdkBridgeManager.call(
            "linkingEvent",
            arrayOf(Context::class.java, SdkEvent::class.java), arrayOf(context, sdkEvent)
        )
    }

    /**
     * SdkBridge 是否为Null
     * @param function
     * @param callback
     * @return true - SdkBridge 为 null
     */
    private fun checkSdkBridgeNull(function: String, callback: ICallback?): Boolean {
        // Returning true makes the public method return at once. The caller's callback, if there
        // is one, receives -1.
        return if (mSdkBridge == null) {
            Logger.e("invoke $function error ... SdkBridge is null")
            callback?.onResult(-1, "Columbus 初始化失败")
            true
        } else {
            false
        }
    }

    /**
     * SdkBridge是否初始化
     * @param function
     * @param callback
     * @return true - 未进行初始化
     */
    private fun checkSdkNonInit(function: String, callback: ICallback?): Boolean {
        // Same contract as checkSdkBridgeNull, but it fails while no IInitialize result of code 0
        // has been received.
        return if (!doSdkInit) {
            Logger.e("invoke $function error ... ObbeTecSdk not initialized yet")
            callback?.onResult(-1, "ObbeTecSdk 还未进行初始化")
            true
        } else {
            false
        }
    }

    /**
     * 返回SDK版本名称
     */
    val sdkVersion: String
        get() = Version.VERSION_NAME
    //endregion


    //region Singleton
    companion object {
        /**
         * Milliseconds, compared with differences between System.currentTimeMillis readings.
         */
        private const val CLICK_INTERVAL = 1500

        /**
         * Lets Java callers write ObbeTec.getInstance().
         */
        @JvmStatic
        fun getInstance(): ObbeTec {
            // ColumbusHolder is created on first access, and JVM class initialization ensures
            // every caller gets the same instance.
            return ColumbusHolder.INSTANCE
        }

        private fun readResolve(): Any {
            return ColumbusHolder.INSTANCE
        }

        /**
         * The private constructor is reachable only here, so INSTANCE is the only ObbeTec.
         */
        private object ColumbusHolder {
            val INSTANCE = ObbeTec()
        }
    }
    //endregion
}
