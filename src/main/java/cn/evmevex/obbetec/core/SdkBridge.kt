/*
 * Forwards each SDK call to one SdkBridgeImpl built from the constructor's context. The calls
 * cover application setup, initialization, login, logout, charging, role reporting, the exit view,
 * activity lifecycle callbacks and event linking. The bridge keeps no other state. Each method is
 * a one-line delegation through a safe call on the nullable field, so with no implementation
 * present the calls do nothing and getCurrentUserId returns an empty string.
 */
package cn.evmevex.obbetec.core

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent

import cn.evmevex.obbetec.base.entity.SdkChargeInfo
import cn.evmevex.obbetec.base.entity.SdkEvent
import cn.evmevex.obbetec.base.entity.SdkRoleInfo
import cn.evmevex.obbetec.base.internal.ICallback
import cn.evmevex.obbetec.base.internal.IInitialize
import cn.evmevex.obbetec.core.impl.SdkBridgeImpl

import org.json.JSONException

class SdkBridge(context: Context) {
    /**
     * Set once in init and never reassigned or cleared in this class.
     */
    private var mImpl: SdkBridgeImpl? = null

    init {
        // The field is null at this point on every construction, so this branch always runs and
        // each SdkBridge gets its own SdkBridgeImpl.
        if (mImpl == null) {
            mImpl = SdkBridgeImpl(context)
        }
    }

    fun attachBaseContext(application: Application, context: Context) {
        mImpl?.attachBaseContext(application, context)
    }

    /**
     * Declares JSONException for Java callers, since Kotlin does not enforce checked exceptions;
     * roleCreate, roleLauncher and linkingEvent declare it the same way.
     */
    @Throws(JSONException::class)
    fun initApplication(application: Application) {
        mImpl?.initApplication(application)
    }

    fun initialize(activity: Activity, isLandscape: Boolean, callback: ICallback, initCallback: IInitialize) {
        mImpl?.initialize(activity, isLandscape, callback, initCallback)
    }

    fun login(activity: Activity, isAutoLogin: Boolean, callback: ICallback) {
        mImpl?.login(activity, isAutoLogin, callback)
    }

    fun logout(activity: Activity, callback: ICallback) {
        mImpl?.logout(activity, callback)
    }

    fun charge(
        activity: Activity,
        chargeInfo: SdkChargeInfo,
        isIab: Boolean,
        callback: ICallback
    ) {
        mImpl?.charge(activity, chargeInfo, isIab, callback)
    }

    @Throws(JSONException::class)
    fun roleCreate(activity: Activity, roleInfo: SdkRoleInfo) {
        mImpl?.roleCreate(activity, roleInfo)
    }

    @Throws(JSONException::class)
    fun roleLauncher(activity: Activity, roleInfo: SdkRoleInfo) {
        mImpl?.roleLauncher(activity, roleInfo)
    }

    fun roleLevelUp(activity: Activity, roleInfo: SdkRoleInfo) {
        mImpl?.roleLevelUp(activity, roleInfo)
    }

    fun openExitView(activity: Activity, callback: ICallback) {
        mImpl?.openExitView(activity, callback)
    }

    fun onStart(activity: Activity) {
        mImpl?.onStart(activity)
    }

    fun onRestart(activity: Activity) {
        mImpl?.onRestart(activity)
    }

    fun onResume(activity: Activity) {
        mImpl?.onResume(activity)
    }

    fun onPause(activity: Activity) {
        mImpl?.onPause(activity)
    }

    fun onStop(activity: Activity) {
        mImpl?.onStop(activity)
    }

    fun onDestroy(activity: Activity) {
        mImpl?.onDestroy(activity)
    }

    /**
     * The result intent may be null and is handed to the implementation unchanged.
     */
    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, intent: Intent?) {
        mImpl?.onActivityResult(activity, requestCode, resultCode, intent)
    }

    fun onNewIntent(activity: Activity, intent: Intent) {
        mImpl?.onNewIntent(activity, intent)
    }

    fun getCurrentUserId(): String {
        // The Elvis fallback keeps the result non-null, giving an empty string when the
        // implementation is absent or its call yields null.
        return mImpl?.getCurrentUserId() ?: ""
    }

    @Throws(JSONException::class)
    fun linkingEvent(context: Context, sdkEvent: SdkEvent) {
        mImpl?.linkingEvent(context, sdkEvent)
    }

}
