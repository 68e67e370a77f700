/*
 * A lazily created singleton that starts and binds FloatCenterService, keeps the bound instance
 * and passes attach, detach and release on to it. init must come first. Until onServiceConnected
 * delivers the binder, attach logs an error and does nothing. attach shows the ball only when a
 * user id is present and the float config switch is 1; otherwise it detaches the ball.
 */
package cn.evmevex.obbetec.core.impl.floatball

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.text.TextUtils

import cn.evmevex.obbetec.base.utils.Logger
import cn.evmevex.obbetec.core.entity.SdkBackLoginInfo
import cn.evmevex.obbetec.core.impl.SdkBridgeImpl

class FloatCenterServiceManager private constructor() {

    companion object {
        val instance: FloatCenterServiceManager by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            FloatCenterServiceManager()
        }
    }

    /**
     * True from the bind in init until release unbinds; it guards unbindService against a second
     * call.
     */
    private var isBindService: Boolean = false
    /**
     * Set when the connection arrives; null before that and after release.
     */
    private var mService: FloatCenterService? = null
    private var mActivity: Activity? = null
    private var mIntent: Intent? = null


    /**
     * 初始化浮标服务对象
     */
    fun init(activity: Activity) {
        this.mActivity = activity
        if (mService == null) {
            mIntent = Intent(activity.applicationContext, FloatCenterService::class.java)
            // Starting as well as binding keeps the service alive until release calls stopService.
            activity.applicationContext.startService(mIntent)
            // The application context is used for binding so the connection is not tied to one
            // activity.
            activity.applicationContext.bindService(mIntent, serviceConnection, Context.BIND_AUTO_CREATE)
            isBindService = true
        } else {
            // Already connected: the service takes this activity.
            mService!!.initService(activity)
        }
    }

    /**
     * 浮标附着
     */
    fun attach() {
        if (mService == null) {
            Logger.e("浮标服务未初始化或发生异常")
            return
        }
        // A missing user id or a switch other than 1 takes an already shown ball off the screen.
        if (TextUtils.isEmpty(SdkBackLoginInfo.instance.userId) || SdkBridgeImpl.initBean.floatCfg.switch != 1){
            detach()
        }else{
            mService?.attach()
        }
    }

    /**
     * 浮标分离，不隐藏
     */
    fun detach(){
        mService?.detach()
    }

    /**
     * 释放浮标对象
     */
    fun release(){
        // Unbinding and stopping happen whenever init bound the service, connected or not, and only
        // once; the next init binds again.
        if (mService != null) {
            mService!!.release()
        }
        if (isBindService) {
            mActivity?.applicationContext?.unbindService(serviceConnection)
            mActivity?.applicationContext?.stopService(mIntent)
            isBindService = false
        }
        mService = null
        mIntent = null
        mActivity = null
    }

    private val serviceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            // A release before the connection left no activity, and the late service is not kept.
            if (mActivity == null) return
            // The cast holds because the service returns its local FloatCenterServiceBinder.
            val binder: FloatCenterService.FloatCenterServiceBinder = service as FloatCenterService.FloatCenterServiceBinder
            mService = binder.service
            if (mService != null) {
                // Passes the activity stored by init.
                mService!!.initService(mActivity!!)
            }
        }

        // Nothing is cleared here, so mService keeps the old instance.
        override fun onServiceDisconnected(name: ComponentName?) {}
    }





}
