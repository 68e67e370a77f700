/*
 * Runs as a bound service that owns at most one floating ball for the current activity and
 * supplies that ball's icons and menu. A client binds it, gets this instance through the binder,
 * and calls initService with an activity before attach; attach builds the ball only once an
 * activity is set. Switching to a different activity releases the old ball, so the next attach
 * builds a new one. The ball calls back into the callback object to draw its icon, build its menu
 * and handle clicks, and every callback reads the shared SdkBridgeImpl.initBean float config and
 * the stored activity. Icons come from bundled drawables when a URL is empty, otherwise from a
 * file in the external "cache" folder named by Md5Utils.encodeByMD5 of that URL.
 */
package cn.evmevex.obbetec.core.impl.floatball

import android.app.Activity
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Binder
import android.os.IBinder
import android.text.TextUtils
import android.widget.ImageView

import cn.evmevex.obbetec.core.entity.FloatFeature
import cn.evmevex.obbetec.core.impl.SdkBridgeImpl
import cn.evmevex.obbetec.core.impl.center.HybridActivity
import cn.evmevex.obbetec.core.impl.center.MemberActivity
import cn.evmevex.obbetec.core.ui.floatview.FloatingBall
import cn.evmevex.obbetec.core.ui.floatview.FloatingBallMenu
import cn.evmevex.support.ResUtils
import cn.evmevex.support.encryption.Md5Utils

import java.io.FileInputStream
import java.io.FileNotFoundException

class FloatCenterService : Service() {

    /**
     * The activity the ball is built on, also used by the callbacks as context for resources,
     * cached files and starting screens; only initService sets it.
     */
    private var mActivity: Activity? = null
    /**
     * Built by attach and cleared by release; null means the next attach builds a fresh ball.
     */
    private var floatingBall: FloatingBall? = null

    override fun onCreate() {
        super.onCreate()
    }

    override fun onBind(intent: Intent?): IBinder? {
        // Each bind returns a new binder whose only role is to hand this service instance to a
        // client in the same process.
        return FloatCenterServiceBinder()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * Must run before attach, otherwise attach finds no activity and does nothing.
     */
    fun initService(activity: Activity) {
        // A ball built for another activity goes, so the next attach builds one for this activity.
        if (activity != mActivity) {
            release()
        }
        this.mActivity = activity
    }

    /**
     * 浮标附着
     */
    fun attach() {
        // Without an activity no ball can be built, so the call is ignored.
        if (mActivity == null) {
            return
        }
        if (floatingBall == null) {
            // SdkBridgeImpl.isLand is passed only here, when the ball is built.
            floatingBall =
                FloatingBall(mActivity!!, SdkBridgeImpl.isLand, callback)
        }
        // Repeated attaches reuse the same ball instead of building another.
        floatingBall?.attach()
    }


    /**
     * 浮标分离，非隐藏
     */
    fun detach() {
        // The ball object is kept, so a later attach can show it again without rebuilding it.
        floatingBall?.detach()
    }

    /**
     * 释放浮标对象
     */
    fun release() {
        floatingBall?.release()
        // Clearing the field makes the next attach build a new ball.
        floatingBall = null
    }


    /**
     * 返回一个本地Bitmap
     */
    private fun getLocalBitmap(context: Context, name: String): Bitmap? {
        // The path is <external files dir>/cache/<name>, and the !! throws if getExternalFilesDir
        // returns null.
        val imagePath =
            context.getExternalFilesDir("cache")!!.absolutePath + "/" + name
        try {
            // use closes the stream even if decoding throws, and decodeStream gives null for data
            // it cannot decode.
            return FileInputStream(imagePath).use { BitmapFactory.decodeStream(it) }
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        }
        return null
    }


    private val callback = object : FloatingBall.FloatingBallCallback {
        override fun onUpdateBallView(ballView: ImageView, isLeftLocation: Boolean, isHide: Boolean) {
            // When hidden, the ball is drawn at 0.8 alpha with a left or right icon chosen by its
            // side; when shown, it uses full alpha and the main icon.
            if (isHide) {
                ballView.let {
                    it.alpha = 0.8f
                    if (isLeftLocation) {
                        // An empty URL falls back to the bundled drawable set as background;
                        // otherwise the cached file is set as the image, and a missing file passes
                        // null, which clears the image.
                        if (TextUtils.isEmpty(SdkBridgeImpl.initBean.floatCfg.floatIconLeftUrl)) {
                            it.setBackgroundResource(
                                ResUtils.getResId(
                                    mActivity,
                                    "yyxx_float_logo_left_img",
                                    "drawable"
                                )
                            )
                        } else {
                            val name =
                                Md5Utils.encodeByMD5(SdkBridgeImpl.initBean.floatCfg.floatIconLeftUrl)
                            it.setImageBitmap(getLocalBitmap(mActivity!!, name))
                        }
                    } else {
                        if (TextUtils.isEmpty(SdkBridgeImpl.initBean.floatCfg.floatIconRightUrl)) {
                            it.setBackgroundResource(
                                ResUtils.getResId(
                                    mActivity,
                                    "yyxx_float_logo_right_img",
                                    "drawable"
                                )
                            )
                        } else {
                            val name =
                                Md5Utils.encodeByMD5(SdkBridgeImpl.initBean.floatCfg.floatIconRightUrl)
                            it.setImageBitmap(getLocalBitmap(mActivity!!, name))
                        }
                    }
                }
            } else {
                ballView.let {
                    it.alpha = 1f
                    if (TextUtils.isEmpty(SdkBridgeImpl.initBean.floatCfg.floatIconUrl)) {
                        it.setBackgroundResource(
                            ResUtils.getResId(
                                mActivity,
                                "yyxx_float_logo_img",
                                "drawable"
                            )
                        )
                    } else {
                        val name =
                            Md5Utils.encodeByMD5(SdkBridgeImpl.initBean.floatCfg.floatIconUrl)
                        it.setImageBitmap(getLocalBitmap(mActivity!!, name))
                    }
                }
            }
        }

        // Expanding the menu needs no action here, whatever the red dot flag says.
        override fun onExpandMenu(hasRedDot: Boolean) {}

        // Items follow a fixed order: member, gif, gm, charge, invite. Only features whose switch
        // is exactly 1 are added. For example, member=1, gif=0, gm=0, charge=1 and invite=0 gives
        // [MEMBER, CHARGE]. If all switches are off, the list is empty.
        override fun onInitMenuData(): MutableList<FloatingBallMenu.FloatingBallMenuItem> {
            val list = mutableListOf<FloatingBallMenu.FloatingBallMenuItem>()
            if (SdkBridgeImpl.initBean.floatCfg.memberCfg.switch == 1) {
                FloatingBallMenu.FloatingBallMenuItem(FloatFeature.FEATURE_MEMBER, "", "").let {
                    list.add(it)
                }
            }
            if (SdkBridgeImpl.initBean.floatCfg.gifCfg.switch == 1) {
                FloatingBallMenu.FloatingBallMenuItem(FloatFeature.FEATURE_GIF, "", "").let {
                    list.add(it)
                }
            }
            if (SdkBridgeImpl.initBean.floatCfg.gmCfg.switch == 1) {
                FloatingBallMenu.FloatingBallMenuItem(FloatFeature.FEATURE_GM, "", "").let {
                    list.add(it)
                }
            }
            if (SdkBridgeImpl.initBean.floatCfg.chargeCfg.switch == 1) {
                FloatingBallMenu.FloatingBallMenuItem(FloatFeature.FEATURE_CHARGE, "", "").let {
                    list.add(it)
                }
            }
            if (SdkBridgeImpl.initBean.floatCfg.inviteCfg.switch == 1) {
                FloatingBallMenu.FloatingBallMenuItem(FloatFeature.FEATURE_INVITE, "", "").let {
                    list.add(it)
                }
            }
            return list
        }

        override fun onDismissMenu() {
            // Closing is passed back to the ball, which may be null after release.
            floatingBall?.dismissMenu()
        }

        override fun onMenuItemClick(item: FloatingBallMenu.FloatingBallMenuItem, pos: Int) {
            // Member opens a native screen; the other four open HybridActivity with the URL from
            // their own config. An unknown type does nothing.
            when (item.type) {
                FloatFeature.FEATURE_MEMBER -> {
                    MemberActivity.start(mActivity!!)
                }
                FloatFeature.FEATURE_GIF -> {
                    HybridActivity.start(
                        mActivity!!,
                        SdkBridgeImpl.initBean.floatCfg.gifCfg.url
                    )
                }
                FloatFeature.FEATURE_GM -> {
                    HybridActivity.start(mActivity!!, SdkBridgeImpl.initBean.floatCfg.gmCfg.url)
                }
                FloatFeature.FEATURE_CHARGE -> {
                    HybridActivity.start(mActivity!!, SdkBridgeImpl.initBean.floatCfg.chargeCfg.url)
                }
                FloatFeature.FEATURE_INVITE -> {
                    HybridActivity.start(
                        mActivity!!,
                        SdkBridgeImpl.initBean.floatCfg.inviteCfg.url
                    )
                }
            }
        }


    }


    inner class FloatCenterServiceBinder : Binder() {

        /**
         * Gives the bound client the outer service instance directly.
         */
        val service: FloatCenterService get() = this@FloatCenterService

    }


}
