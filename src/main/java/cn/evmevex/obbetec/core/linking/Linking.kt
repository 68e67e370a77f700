/*
 * Fans each tracking call out, in list order, to every registered IEventObserver implementation.
 * One shared instance holds the observer list. initialize fills the list with the Adjust, Firebase
 * and Facebook observers, and release empties it. Every other method loops over that list, so
 * calls made before initialize or after release reach no observer. The list is a plain ArrayList,
 * and calling initialize twice adds each observer twice, so every event would then be sent twice.
 */
package cn.evmevex.obbetec.core.linking

import android.app.Activity
import android.app.Application
import android.content.Context

import cn.evmevex.obbetec.base.entity.SdkEvent
import cn.evmevex.obbetec.core.internal.IEventObserver
import cn.evmevex.obbetec.core.linking.channel.LinkingAdjustImpl
import cn.evmevex.obbetec.core.linking.channel.LinkingFacebookImpl
import cn.evmevex.obbetec.core.linking.channel.LinkingFirebaseImpl

import org.json.JSONException

/**
 *  打点事件
 */
class Linking private constructor() {

    /**
     * 配置打点组件
     */
    private val observers: MutableList<IEventObserver> = ArrayList()

    /**
     * Creation is synchronized and lazy: the first access to instance builds the only Linking, and
     * every later access returns that same object.
     */
    companion object {

        val instance: Linking by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) { Linking() }
    }

    /**
     * 初始化
     */
    @Throws(JSONException::class)
    fun initialize(application: Application) {
        // Adjust
        observers.add(LinkingAdjustImpl())
        // Firebase
        observers.add(LinkingFirebaseImpl())
        // Facebook
        observers.add(LinkingFacebookImpl())
        // If one observer's onInitialize throws JSONException, the loop stops and the exception
        // reaches the caller; observers later in the list stay registered but uninitialized.
        observers.forEach {
            it.onInitialize(application)
        }
    }

    /**
     * 释放
     */
    fun release() {
        // 组件释放
        if (observers.isNotEmpty()) {
            // After clearing, a new initialize call rebuilds the list with new observer objects.
            observers.clear()
        }
    }

    /**
     * 登录
     *
     * @param context
     */
    fun login(context: Context) {
        observers.forEach {
            it.onLogin(context)
        }
    }

    /**
     * 注册
     *
     * @param context
     */
    fun register(context: Context) {
        observers.forEach {
            it.onRegister(context)
        }
    }

    /**
     * 充值
     *
     * @param context
     * @param amount
     */
    fun charge(context: Context, amount: Int) {
        // amount is passed on unchanged; LinkingAdjustImpl divides it by 100 to get the revenue it
        // reports.
        observers.forEach {
            it.onCharge(context, amount)
        }
    }

    /**
     * 创建角色
     *
     * @param context
     */
    @Throws(JSONException::class)
    fun roleCreate(context: Context) {
        observers.forEach {
            it.onRoleCreate(context)
        }
    }

    /**
     * 角色进入游戏
     *
     * @param context
     */
    @Throws(JSONException::class)
    fun roleLauncher(context: Context) {
        observers.forEach {
            it.onRoleLauncher(context)
        }
    }

    /**
     * create
     *
     * @param activity
     */
    fun create(activity: Activity) {
        observers.forEach {
            it.onCreate(activity)
        }
    }

    /**
     * resume
     *
     * @param activity
     */
    fun resume(activity: Activity) {
        observers.forEach {
            it.onResume(activity)
        }
    }

    /**
     * pause
     *
     * @param activity
     */
    fun pause(activity: Activity) {
        observers.forEach {
            it.onPause(activity)
        }
    }

    /**
     * sdk event
     *
     * @param context
     * @param sdkEvent
     */
    fun sdkEvent(context: Context, sdkEvent: SdkEvent) {
        observers.forEach {
            it.onSdkEvent(context, sdkEvent)
        }
    }

    /**
     * ext event
     *
     * @param context
     * @param sdkEvent
     */
    @Throws(JSONException::class)
    fun extEvent(context: Context, sdkEvent: SdkEvent) {
        observers.forEach {
            it.onExtEvent(context, sdkEvent)
        }
    }
}
