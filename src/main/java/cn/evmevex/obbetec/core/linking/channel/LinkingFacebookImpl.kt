/*
 * Reports SDK lifecycle and player events to Facebook app events as one IEventObserver
 * implementation. onInitialize must run first, because it creates the shared fbLogger and sets
 * isInitSuccess. While that flag is false, every reporting callback except the empty onResume and
 * onPause logs an error and returns. Login, register, charge, role-create and role-launch reports
 * also need a non-empty userId from SdkBackLoginInfo. The app-open and first-purchase events are
 * each sent once, guarded by boolean flags stored in the MMKV event store, so they stay reported
 * across restarts.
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

import com.facebook.FacebookSdk
import com.facebook.LoggingBehavior
import com.facebook.appevents.AppEventsLogger

import java.math.BigDecimal
import java.util.Currency

class LinkingFacebookImpl : IEventObserver {

    /**
     * Set at the end of both paths of onInitialize and never cleared, so one initialize enables
     * reporting for the object's lifetime.
     */
    private var isInitSuccess = false
    /**
     * Created on every onInitialize before the once-only check. Other methods read it only after
     * checking isInitSuccess, which is set after this assignment, so they never reach it
     * uninitialized.
     */
    private lateinit var fbLogger: AppEventsLogger

    override fun onInitialize(application: Application) {
        // Debug output and app-event logging behavior are switched on in every initialize,
        // including ones where open_app was already reported.
        FacebookSdk.setIsDebugEnabled(true)
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS)
        fbLogger = AppEventsLogger.newLogger(application)
        //是否上报打开app
        val opened = MMKVUtils.instance.eventKV.decodeBool("facebook_activities")
        // A missing key decodes as false, so the first initialize logs open_app. The key is
        // Facebook-specific, so this channel and the Firebase channel track their own open_app
        // report.
        if (opened) {
            isInitSuccess = true
            return
        }
        fbLogger.logEvent("open_app")
        Logger.d("facebook log open app success")
        // The flag is written only after the event has been logged.
        MMKVUtils.instance.eventKV.encode("facebook_activities", true)
        isInitSuccess = true
    }

    override fun onLogin(context: Context) {
        if (!isInitSuccess) {
            Logger.e("facebook log failed , component initialize failed")
            return
        }
        // TextUtils.isEmpty is true for both null and an empty string, so a missing user id also
        // stops the report.
        if (TextUtils.isEmpty(SdkBackLoginInfo.instance.userId)) {
            Logger.e("facebook log failed , user is null")
            return
        }
        // The Apple login type and any other unlisted value match no branch, so nothing is reported
        // for them.
        when (SdkBackLoginInfo.instance.loginType) {
            //游客登录
            LoginType.TYPE_GUEST_LOGIN -> {
                fbLogger.logEvent("login_success_quick")
                Logger.d("facebook log guest login success")
            }
            //facebook登录
            LoginType.TYPE_FACEBOOK_LOGIN -> {
                fbLogger.logEvent("login_success_fb")
                Logger.d("facebook log facebook login success")
            }
            //谷歌登录
            LoginType.TYPE_GOOGLE_LOGIN -> {
                fbLogger.logEvent("login_success_google")
                Logger.d("facebook log google login success")
            }
            //账号登录
            LoginType.TYPE_ACCOUNT_LOGIN -> {
                fbLogger.logEvent("login_success_account")
                Logger.d("facebook log account login success")
            }
        }
    }

    override fun onRegister(context: Context) {
        if (!isInitSuccess) {
            Logger.e("facebook log failed , component initialize failed")
            return
        }
        if (TextUtils.isEmpty(SdkBackLoginInfo.instance.userId)) {
            Logger.e("facebook log failed , user is null")
            return
        }
        // Sends the Facebook standard completed-registration event name rather than a custom one.
        fbLogger.logEvent("fb_mobile_complete_registration")
        Logger.d("facebook log sign up success")
    }

    /**
     * amount is in hundredths of the unit: 499 becomes 4.99. That value is sent as the
     * first_purchase value once and as a purchase on every call.
     */
    override fun onCharge(context: Context, amount: Int) {
        if (!isInitSuccess) {
            Logger.e("facebook log failed , component initialize failed")
            return
        }
        if (TextUtils.isEmpty(SdkBackLoginInfo.instance.userId)) {
            Logger.e("facebook log failed , user is null")
            return
        }
        //上报首充
        val firstPurchase = MMKVUtils.instance.eventKV.decodeBool("facebook_first_purchase")
        //没有首充
        if (!firstPurchase) {
            // The value goes in as valueToSum. The flag is set after this call, so no later charge
            // repeats the event.
            fbLogger.logEvent("first_purchase",amount.toDouble()/100)
            Logger.d("facebook log first charge success")
            MMKVUtils.instance.eventKV.encode("facebook_first_purchase", true)
        }
        // Runs on every charge, the first included, so a first charge produces both events. The
        // currency is always USD.
        fbLogger.logPurchase(BigDecimal.valueOf(amount.toDouble()/100), Currency.getInstance("USD"))
        Logger.d("facebook log charge success")
    }

    override fun onRoleCreate(context: Context) {
        if (!isInitSuccess) {
            Logger.e("facebook log failed , component initialize failed")
            return
        }
        if (TextUtils.isEmpty(SdkBackLoginInfo.instance.userId)) {
            Logger.e("facebook log failed , user is null")
            return
        }
        fbLogger.logEvent("create_player")
        Logger.d("facebook log create player success")
    }

    override fun onRoleLauncher(context: Context) {
        if (!isInitSuccess) {
            Logger.e("facebook log failed , component initialize failed")
            return
        }
        if (TextUtils.isEmpty(SdkBackLoginInfo.instance.userId)) {
            Logger.e("facebook log failed , user is null")
            return
        }
        fbLogger.logEvent("enter_game")
        Logger.d("facebook log enter game success")
    }

    /**
     * activateApp receives the application rather than the activity, and no user id is required
     * here.
     */
    override fun onCreate(activity: Activity) {
        if (!isInitSuccess) {
            Logger.e("facebook log failed , component initialize failed")
            return
        }
        AppEventsLogger.activateApp(activity.application)
    }

    override fun onResume(activity: Activity) {}

    override fun onPause(activity: Activity) {}

    /**
     * Unlike the player callbacks, this forwards the event name without checking for a user id.
     */
    override fun onSdkEvent(context: Context, sdkEvent: SdkEvent) {
        if (!isInitSuccess) {
            Logger.e("facebook log failed , component initialize failed")
            return
        }
        fbLogger.logEvent(sdkEvent.eventName)
        Logger.d("facebook log sdk event ${sdkEvent.eventName} success")
    }

    override fun onExtEvent(context: Context, sdkEvent: SdkEvent) {
        if (!isInitSuccess) {
            Logger.e("facebook log failed , component initialize failed")
            return
        }
        // Standard events are sent under their fbAliasName and custom ones under eventName, but
        // the success log below always prints eventName.
        if (sdkEvent.standard) {
            //标准事件
            val fbAliasName = sdkEvent.fbAliasName
            // Only the listed aliases pass through unchanged. Any other alias is not sent.
            val fbEventName = when (fbAliasName) {
                "fb_mobile_add_payment_info" -> "fb_mobile_add_payment_info"
                "fb_mobile_add_to_cart" -> "fb_mobile_add_to_cart"
                "fb_mobile_add_to_wishlist" -> "fb_mobile_add_to_wishlist"
                "fb_mobile_initiated_checkout" -> "fb_mobile_initiated_checkout"
                "fb_mobile_spent_credits" -> "fb_mobile_spent_credits"
                "fb_mobile_achievement_unlocked" -> "fb_mobile_achievement_unlocked"
                "fb_mobile_tutorial_completion" -> "fb_mobile_tutorial_completion"
                "fb_mobile_rate" -> "fb_mobile_rate"
                "fb_mobile_search" -> "fb_mobile_search"
                "fb_mobile_level_achieved" -> "fb_mobile_level_achieved"
                else -> {
                    // Returning here also skips the success log at the end.
                    Logger.e("facebook log failed , unknown standard event $fbAliasName")
                    return
                }
            }
            fbLogger.logEvent(fbEventName)
        } else {
            //自定义事件
            fbLogger.logEvent(sdkEvent.eventName)
        }
        Logger.d("facebook log ext event ${sdkEvent.eventName} success")
    }
}
