package cn.evmevex.obbetec.core.internal

import android.app.Activity
import android.app.Application
import android.content.Context

import cn.evmevex.obbetec.base.entity.SdkEvent

import org.json.JSONException

/**
 * Each tracking channel implements this. Linking forwards every call to all registered observers,
 * in the order they were added.
 */
interface IEventObserver {

    /**
     * 初始化事件
     *
     * @param application
     */
    @Throws(JSONException::class)
    fun onInitialize(application: Application)

    /**
     * 登录事件
     *
     * @param context
     */
    fun onLogin(context: Context)

    /**
     * 注册事件
     *
     * @param context
     */
    fun onRegister(context: Context)

    /**
     * 充值事件
     *
     * @param context
     * @param amount
     */
    fun onCharge(context: Context, amount: Int)

    /**
     * 创建角色事件
     *
     * @param context
     */
    @Throws(JSONException::class)
    fun onRoleCreate(context: Context)

    /**
     * 角色登录事件
     *
     * @param context
     */
    @Throws(JSONException::class)
    fun onRoleLauncher(context: Context)

    /**
     * 创建事件
     *
     * @param activity
     */
    fun onCreate(activity: Activity)

    /**
     * 重新开始事件
     *
     * @param activity
     */
    fun onResume(activity: Activity)

    /**
     * 暂停事件
     *
     * @param activity
     */
    fun onPause(activity: Activity)

    /**
     * In LinkingAdjustImpl, sdkEvent.eventName is looked up in sdk_log.json here and in
     * ext_log.json for onExtEvent.
     */
    fun onSdkEvent(context: Context, sdkEvent: SdkEvent)

    @Throws(JSONException::class)
    fun onExtEvent(context: Context, sdkEvent: SdkEvent)
}
