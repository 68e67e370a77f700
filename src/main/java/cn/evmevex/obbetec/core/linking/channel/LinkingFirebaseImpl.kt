/*
 * Reports SDK lifecycle and player events to Firebase Analytics, using the same callbacks and
 * mostly the same event names as the Facebook channel. onInitialize must run first and sets
 * isInitSuccess, which every reporting callback checks. No analytics object is held; each call
 * goes through Firebase.analytics. Login, register, charge, role-create and role-launch reports
 * also require a non-empty userId. App open and first purchase are each reported once, guarded by
 * Firebase-specific flags in the MMKV event store.
 */
package cn.evmevex.obbetec.core.linking.channel

import android.app.Activity
import android.app.Application
import android.content.Context
import android.text.TextUtils

import cn.evmevex.obbetec.base.entity.SdkEvent
import cn.evmevex.obbetec.base.utils.Logger
import cn.evmevex.obbetec.core.entity.LoginType
import cn.evmevex.obbetec.core.entity.SdkBackLoginInfo
import cn.evmevex.obbetec.core.internal.IEventObserver
import cn.evmevex.obbetec.core.utils.MMKVUtils

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.analytics.ktx.logEvent
import com.google.firebase.ktx.Firebase

class LinkingFirebaseImpl : IEventObserver {
    /**
     * Set on both paths of onInitialize and never cleared.
     */
    private var isInitSuccess = false

    override fun onInitialize(application: Application) {
        val opened =
            MMKVUtils.instance.eventKV.decodeBool("firebase_activities")
        // A missing key decodes as false, so the first initialize logs open_app and then stores
        // true.
        if (opened) {
            isInitSuccess = true
            return
        }
        // A null bundle sends the event with no parameters, as do the other null-bundle calls
        // below.
        Firebase.analytics.logEvent("open_app", null)
        Logger.d("firebase log open app success")
        MMKVUtils.instance.eventKV.encode("firebase_activities", true)
        isInitSuccess = true
    }

    override fun onLogin(context: Context) {
        if (!isInitSuccess) {
            Logger.e("firebase log failed , component initialize failed")
            return
        }
        // TextUtils.isEmpty treats a null id and an empty id alike, so both skip the report.
        if (TextUtils.isEmpty(SdkBackLoginInfo.instance.userId)){
            Logger.e("firebase log failed , user is null")
            return
        }
        // The Apple login type and any other unlisted value are silently not reported.
        when (SdkBackLoginInfo.instance.loginType) {
            //游客登录
            LoginType.TYPE_GUEST_LOGIN -> {
                Firebase.analytics.logEvent("login_success_quick", null)
                Logger.d("firebase log guest login success")
            }
            //facebook登录
            LoginType.TYPE_FACEBOOK_LOGIN -> {
                Firebase.analytics.logEvent("login_success_fb", null)
                Logger.d("firebase log facebook login success")
            }
            //谷歌登录
            LoginType.TYPE_GOOGLE_LOGIN -> {
                Firebase.analytics.logEvent("login_success_google", null)
                Logger.d("firebase log google login success")
            }
            //账号登录
            LoginType.TYPE_ACCOUNT_LOGIN -> {
                Firebase.analytics.logEvent("login_success_account", null)
                Logger.d("firebase log account login success")
            }
        }
    }

    override fun onRegister(context: Context) {
        if (!isInitSuccess) {
            Logger.e("firebase log failed , component initialize failed")
            return
        }
        if (TextUtils.isEmpty(SdkBackLoginInfo.instance.userId)){
            Logger.e("firebase log failed , user is null")
            return
        }
        // Uses Firebase's predefined sign-up event rather than a custom name.
        Firebase.analytics.logEvent(FirebaseAnalytics.Event.SIGN_UP, null)
        Logger.d("firebase log sign up success")
    }

    /**
     * amount is in hundredths, and the price is sent as the string from Double.toString. So 499
     * gives "4.99", but 1000 gives "10.0".
     */
    override fun onCharge(context: Context, amount: Int) {
        if (!isInitSuccess) {
            Logger.e("firebase log failed , component initialize failed")
            return
        }
        if (TextUtils.isEmpty(SdkBackLoginInfo.instance.userId)){
            Logger.e("firebase log failed , user is null")
            return
        }
        //上报首充
        val firstPurchase =
            MMKVUtils.instance.eventKV.decodeBool("firebase_first_purchase")
        //没有首充
        if (!firstPurchase) {
            // Only the first charge gets this event, and the flag is stored after the event is
            // logged.
            Firebase.analytics.logEvent("first_purchase") {
                param(FirebaseAnalytics.Param.PRICE, (amount.toDouble() / 100).toString())
            }
            Logger.d("firebase log first charge success")
            MMKVUtils.instance.eventKV.encode("firebase_first_purchase", true)
        }
        // Logged on every charge, the first included, with the same string price and no currency
        // parameter.
        Firebase.analytics.logEvent("ecommerce_purchase") {
            param(FirebaseAnalytics.Param.PRICE, (amount.toDouble() / 100).toString())
        }
        Logger.d("firebase log charge success")
    }

    override fun onRoleCreate(context: Context) {
        if (!isInitSuccess) {
            Logger.e("firebase log failed , component initialize failed")
            return
        }
        if (TextUtils.isEmpty(SdkBackLoginInfo.instance.userId)){
            Logger.e("firebase log failed , user is null")
            return
        }
        Firebase.analytics.logEvent("create_player", null)
        Logger.d("firebase log create player success")
    }

    override fun onRoleLauncher(context: Context) {
        if (!isInitSuccess) {
            Logger.e("firebase log failed , component initialize failed")
            return
        }
        if (TextUtils.isEmpty(SdkBackLoginInfo.instance.userId)){
            Logger.e("firebase log failed , user is null")
            return
        }
        Firebase.analytics.logEvent("enter_game", null)
        Logger.d("firebase log enter game success")
    }

    /**
     * This channel does nothing on activity callbacks.
     */
    override fun onCreate(activity: Activity) {}

    override fun onResume(activity: Activity) {}

    override fun onPause(activity: Activity) {}

    override fun onSdkEvent(context: Context, sdkEvent: SdkEvent) {
        if (!isInitSuccess) {
            Logger.e("firebase log failed , component initialize failed")
            return
        }
        // There is no user id check here, unlike the player callbacks.
        Firebase.analytics.logEvent(sdkEvent.eventName, null)
        Logger.d("firebase log sdk event ${sdkEvent.eventName} success")
    }

    override fun onExtEvent(context: Context, sdkEvent: SdkEvent) {
        if (!isInitSuccess) {
            Logger.e("firebase log failed , component initialize failed")
            return
        }

        // The standard flag and fbAliasName are ignored, so every ext event is sent under
        // eventName.
        Firebase.analytics.logEvent(sdkEvent.eventName, null)
        Logger.d("firebase log ext event ${sdkEvent.eventName} success")
    }
}
