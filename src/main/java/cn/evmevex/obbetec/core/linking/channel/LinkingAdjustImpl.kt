/*
 * Sends app events to Adjust, using event tokens read from two JSON asset files: sdk_log.json,
 * keyed by fixed SDK event names, and ext_log.json, keyed by extension event names. onInitialize
 * must run first: it loads both files, starts Adjust with the app id and sets isInitSuccess. Every
 * other handler checks isInitSuccess before it reports anything. The login, register, charge and
 * role handlers also need a non-empty user id from SdkBackLoginInfo. First app open and first
 * purchase are guarded by boolean flags in an MMKV store, so each is sent at most once while its
 * flag stays set.
 */
package cn.evmevex.obbetec.core.linking.channel

import android.app.Activity
import android.app.Application
import android.content.Context
import android.text.TextUtils

import cn.evmevex.obbetec.base.entity.SdkEvent
import cn.evmevex.obbetec.base.utils.Logger
import cn.evmevex.obbetec.base.utils.ParamsUtils
import cn.evmevex.obbetec.core.entity.LoginType
import cn.evmevex.obbetec.core.entity.SdkBackLoginInfo
import cn.evmevex.obbetec.core.internal.IEventObserver
import cn.evmevex.obbetec.core.utils.MMKVUtils
import cn.evmevex.support.JsonUtils
import cn.evmevex.support.hawkeye.LogUtils

import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustConfig
import com.adjust.sdk.AdjustEvent
import com.adjust.sdk.LogLevel

import java.io.BufferedReader
import java.io.InputStreamReader

import org.json.JSONException
import org.json.JSONObject

/**
 * Linking for Adjust
 */
class LinkingAdjustImpl : IEventObserver {

    /**
     * sdk log json
     */
    private var sdkConfig: JSONObject? = null

    /**
     * ext log json
     */
    private var extConfig: JSONObject? = null

    /**
     * 初始化状态
     */
    private var isInitSuccess = false

    /**
     * 初始化
     */
    @Throws(JSONException::class)
    override fun onInitialize(application: Application) {
        // Both files are read before any check, so a missing or invalid ext_log.json only leaves
        // extConfig null, which silently turns onExtEvent into a no-op.
        sdkConfig = application.getSdkLogJson()
        extConfig = application.getExtLogJson()
        // A missing, empty or unparsable sdk_log.json all end here, because the reader returns
        // null in each case.
        if (sdkConfig == null) {
            // This return does not assign isInitSuccess, so the flag keeps its current value,
            // which is false unless an earlier call set it.
            Logger.e("adjust log 初始化失败，读取sdk_log.json异常")
            return
        }
        val appId = ParamsUtils.getAdjustAppId(application)
        if (TextUtils.isEmpty(appId)) {
            Logger.e("adjust log 初始化失败，app id为空")
            isInitSuccess = false
            return
        }
        // LogUtils.DEBUG chooses the Adjust environment: sandbox for debug builds, production
        // otherwise.
        val environment =
            if (LogUtils.DEBUG) AdjustConfig.ENVIRONMENT_SANDBOX else AdjustConfig.ENVIRONMENT_PRODUCTION
        val adjustConfig = AdjustConfig(application, appId, environment, true)
        adjustConfig.logLevel = LogLevel.VERBOSE
        // Adjust is started here, before any trackEvent call in this class, and only after both
        // the config file and the app id checks have passed.
        Adjust.onCreate(adjustConfig)
        // 首次打开事件未上报
        val isOpen = MMKVUtils.instance.eventKV.decodeBool("adjust_activities")
        // On such a launch, open_app is reported only if it is configured. Either way Adjust has
        // started, so later events are reported.
        if (!isOpen) {
            // 已配置首次打开
            if (sdkConfig != null && JsonUtils.hasJsonKey(sdkConfig, "open_app")) {
                // The "adjust_activities" flag is written only after an open_app token was found
                // and tracked. If the key is absent, the flag stays false and each launch checks
                // again, with nothing sent.
                val event = AdjustEvent(sdkConfig!!.getString("open_app"))
                Adjust.trackEvent(event)
                Logger.d("adjust log open app success")
                MMKVUtils.instance.eventKV.encode("adjust_activities", true)
            }
            // Both branches mark the component ready, so a missing open_app key does not block
            // later events.
            isInitSuccess = true
        } else {
            isInitSuccess = true
        }
    }

    /**
     * 登录
     */
    override fun onLogin(context: Context) {
        // Every handler starts with this gate, so nothing reaches Adjust when onInitialize failed
        // or was never called.
        if (!isInitSuccess) {
            Logger.e("adjust log failed , component initialize failed")
            return
        }
        // 未登录不允许上报打点事件
        val userId = SdkBackLoginInfo.instance.userId
        // Events tied to a user are dropped while no user id is stored. For example, a login call
        // made before SdkBackLoginInfo holds the user id reports nothing.
        if (TextUtils.isEmpty(userId)) {
            Logger.e("adjust log failed , user is null")
            return
        }
        if (sdkConfig != null) {
            val json = sdkConfig
            // loginType selects the event key. Any other value reports nothing.
            when (SdkBackLoginInfo.instance.loginType) {
                LoginType.TYPE_ACCOUNT_LOGIN -> {
                    // 账号登录成功
                    if (JsonUtils.hasJsonKey(json, "login_success_account")) {
                        val event = AdjustEvent(json!!.getString("login_success_account"))
                        Adjust.trackEvent(event)
                        Logger.d("adjust log account login success")
                    }
                }
                LoginType.TYPE_FACEBOOK_LOGIN -> {
                    // fb 登录成功
                    if (JsonUtils.hasJsonKey(json, "login_success_fb")) {
                        val event = AdjustEvent(json!!.getString("login_success_fb"))
                        Adjust.trackEvent(event)
                        Logger.d("adjust log facebook login success")
                    }
                }
                LoginType.TYPE_GOOGLE_LOGIN -> {
                    // google登录成功
                    if (JsonUtils.hasJsonKey(json, "login_success_google")) {
                        val event = AdjustEvent(json!!.getString("login_success_google"))
                        Adjust.trackEvent(event)
                        Logger.d("adjust log google login success")
                    }
                }
                LoginType.TYPE_GUEST_LOGIN -> {
                    // guest登录成功
                    if (JsonUtils.hasJsonKey(json, "login_success_quick")) {
                        val event = AdjustEvent(json!!.getString("login_success_quick"))
                        Adjust.trackEvent(event)
                        Logger.d("adjust log guest login success")
                    }
                }
            }
        }
    }

    /**
     * 注册
     */
    override fun onRegister(context: Context) {
        if (!isInitSuccess) {
            Logger.e("adjust log failed , component initialize failed")
            return
        }
        // 未登录不允许上报打点事件
        val userId = SdkBackLoginInfo.instance.userId
        if (TextUtils.isEmpty(userId)) {
            Logger.e("adjust log failed , user is null")
            return
        }
        if (sdkConfig != null) {
            val json = sdkConfig
            // 注册事件
            if (JsonUtils.hasJsonKey(json, "sign_up")) {
                val event = AdjustEvent(json!!.getString("sign_up"))
                Adjust.trackEvent(event)
                Logger.d("adjust log register success")
            }
        }
    }

    /**
     * 充值
     */
    override fun onCharge(context: Context, amount: Int) {
        if (!isInitSuccess) {
            Logger.e("adjust log failed , component initialize failed")
            return
        }
        // 未登录不允许上报打点事件
        val userId = SdkBackLoginInfo.instance.userId
        if (TextUtils.isEmpty(userId)) {
            Logger.e("adjust log failed , user is null")
            return
        }
        if (sdkConfig != null) {
            val json = sdkConfig
            // 首次充值
            val isCharge = MMKVUtils.instance.eventKV.decodeBool("adjust_first_purchase")
            // On the first charge while the flag is unset, two events go out: first_purchase, then
            // ecommerce_purchase, both with the same revenue. If first_purchase is not configured,
            // the flag is never set.
            if (!isCharge) {
                // 已配置首次充值
                if (JsonUtils.hasJsonKey(json, "first_purchase")) {
                    val event = AdjustEvent(json!!.getString("first_purchase"))
                    // Revenue is amount divided by 100 in floating point and reported in USD. For
                    // example, amount 499 gives 4.99.
                    event.setRevenue(amount / 100.0, "USD")
                    Adjust.trackEvent(event)
                    Logger.d("adjust log first charge success")
                    MMKVUtils.instance.eventKV.encode("adjust_first_purchase", true)
                }
            }
            // 消耗品充值
            if (JsonUtils.hasJsonKey(json, "ecommerce_purchase")) {
                val event = AdjustEvent(json!!.getString("ecommerce_purchase"))
                event.setRevenue(amount / 100.0, "USD")
                Adjust.trackEvent(event)
                Logger.d("adjust log charge success")
            }
        }
    }

    /**
     * 创建角色
     */
    @Throws(JSONException::class)
    override fun onRoleCreate(context: Context) {
        if (!isInitSuccess) {
            Logger.e("adjust log failed , component initialize failed")
            return
        }
        // 未登录不允许上报打点事件
        val userId = SdkBackLoginInfo.instance.userId
        if (TextUtils.isEmpty(userId)) {
            Logger.e("adjust log failed , user is null")
            return
        }
        if (sdkConfig != null) {
            val json = sdkConfig
            // 首先查询是否配置了创建角色成功事件
            // 创建角色成功事件
            if (JsonUtils.hasJsonKey(json, "create_player")) {
                val event = AdjustEvent(json!!.getString("create_player"))
                Adjust.trackEvent(event)
                Logger.d("adjust log create player success")
            }
        }
    }

    /**
     * 角色进入游戏
     */
    @Throws(JSONException::class)
    override fun onRoleLauncher(context: Context) {
        if (!isInitSuccess) {
            Logger.e("adjust log failed , component initialize failed")
            return
        }
        // 未登录不允许上报打点事件
        val userId = SdkBackLoginInfo.instance.userId
        if (TextUtils.isEmpty(userId)) {
            Logger.e("adjust log failed , user is null")
            return
        }
        if (sdkConfig != null) {
            val json = sdkConfig
            // 进入游戏
            if (JsonUtils.hasJsonKey(json, "enter_game")) {
                val event = AdjustEvent(json!!.getString("enter_game"))
                Adjust.trackEvent(event)
                Logger.d("adjust log enter game success")
            }
        }
    }

    /**
     * create
     */
    override fun onCreate(activity: Activity) {}

    /**
     * resume
     */
    override fun onResume(activity: Activity) {
        if (!isInitSuccess) {
            Logger.e("adjust log failed , component initialize failed")
            return
        }
        // Adjust.onResume and Adjust.onPause follow the activity lifecycle. Neither is called when
        // initialization failed.
        Adjust.onResume()
    }

    /**
     * pause
     */
    override fun onPause(activity: Activity) {
        if (!isInitSuccess) {
            Logger.e("adjust log failed , component initialize failed")
            return
        }
        Adjust.onPause()
    }

    /**
     * sdk event
     *
     * @param context
     * @param sdkEvent
     */
    override fun onSdkEvent(context: Context, sdkEvent: SdkEvent) {
        // Unlike the login, register, charge and role handlers, this path does not require a
        // logged-in user.
        if (!isInitSuccess) {
            Logger.e("adjust log failed , component initialize failed")
            return
        }
        if (sdkConfig != null) {
            val json = sdkConfig
            // The event name itself is the lookup key. A name with no matching key in sdk_log.json
            // is silently ignored.
            if (JsonUtils.hasJsonKey(json, sdkEvent.eventName)) {
                val event = AdjustEvent(json!!.getString(sdkEvent.eventName))
                Adjust.trackEvent(event)
                Logger.d("adjust log sdk event ${sdkEvent.eventName} success")
            }
        }
    }

    /**
     * ext event
     *
     * @param context
     * @param sdkEvent
     */
    @Throws(JSONException::class)
    override fun onExtEvent(context: Context, sdkEvent: SdkEvent) {
        if (!isInitSuccess) {
            Logger.e("adjust log failed , component initialize failed")
            return
        }
        // Extension events read only ext_log.json. A name found only in sdk_log.json is not
        // reported here.
        if (extConfig != null) {
            val json = extConfig
            if (JsonUtils.hasJsonKey(json, sdkEvent.eventName)) {
                val event = AdjustEvent(json!!.getString(sdkEvent.eventName))
                Adjust.trackEvent(event)
                Logger.d("adjust log ext event ${sdkEvent.eventName} success")
            }
        }
    }

    /**
     * 获取打点配置
     */
    private fun Context.getSdkLogJson(): JSONObject? {
        // Lines are joined with no separator. Any exception, including a missing asset or
        // malformed JSON, is printed, and null is returned.
        val stringBuilder = StringBuilder()
        try {
            BufferedReader(InputStreamReader(assets.open("yyxx_game/sdk_log.json"))).use { bufferedReader ->
                var line: String? = bufferedReader.readLine()
                while (line != null) {
                    stringBuilder.append(line)
                    line = bufferedReader.readLine()
                }
            }
            // An empty file gives null rather than a parse exception, so the caller treats it the
            // same as a missing file.
            return if (!TextUtils.isEmpty(stringBuilder.toString())) {
                JSONObject(stringBuilder.toString())
            } else {
                null
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * 获取扩展打点配置
     */
    private fun Context.getExtLogJson(): JSONObject? {
        // Reads ext_log.json in the same way as getSdkLogJson and returns null in the same cases.
        val stringBuilder = StringBuilder()
        try {
            BufferedReader(InputStreamReader(assets.open("yyxx_game/ext_log.json"))).use { bufferedReader ->
                var line: String? = bufferedReader.readLine()
                while (line != null) {
                    stringBuilder.append(line)
                    line = bufferedReader.readLine()
                }
            }
            return if (!TextUtils.isEmpty(stringBuilder.toString())) {
                JSONObject(stringBuilder.toString())
            } else {
                null
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }
}
