/*
 * Owns one BillingClient and one loading dialog for its subclasses. The order is
 * initializeBillingClient, then connectGooglePlay with a purpose flag; once the client is ready,
 * queryInfo asks the subclass for reward or charge details, and every purchase the listener later
 * receives is routed by the same flag, so the latest connect decides where purchases go. A null
 * client or a failed setup reports connectGooglePlayFailed; a non-OK result or a null purchase
 * list reports purchasesUpdatedFailed. disConnection drops the client, so initializeBillingClient
 * must run again before the next connect.
 */
package cn.evmevex.obbetec.core.impl.iab

import android.app.Activity

import cn.evmevex.obbetec.base.utils.Logger
import cn.evmevex.obbetec.core.ui.dialog.ScaleLoadingDialog

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability

/**
 * Google 应用内购基类：收银台客户端、连接谷歌商店、加载框。
 * 连接成功后按连接目的查询（预注册奖励或充值），购买结果同样按连接目的分发给子类。
 */
abstract class InAppBilling {

    /**
     * Null before initializeBillingClient and again after disConnection.
     */
    private var billingClient: BillingClient? = null

    /**
     * At most one dialog is kept; showDialog closes the previous one before making a new one.
     */
    private var loadingDialog: ScaleLoadingDialog? = null

    // 本次连接是否为领取预注册奖励
    private var isReward = false

    abstract fun preRewardPurchasesUpdated(activity: Activity, purchase: Purchase)

    abstract fun chargePurchasesUpdated(activity: Activity, purchase: Purchase)

    abstract fun queryRewardInfo(activity: Activity)

    abstract fun queryChargeInfo(activity: Activity)

    abstract fun purchasesUpdatedFailed()

    abstract fun connectGooglePlayFailed()

    /**
     * 谷歌服务是否可用
     */
    fun checkGoogleApiAvailability(activity: Activity): Boolean {
        // Any result other than SUCCESS, such as missing or outdated Play services, counts as
        // unavailable.
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS
    }

    fun showDialog(activity: Activity) {
        dismissDialog()
        loadingDialog = ScaleLoadingDialog(activity, "")
        loadingDialog?.show()
    }

    fun dismissDialog() {
        loadingDialog?.let {
            if (it.isShowing) it.dismiss()
        }
        loadingDialog = null
    }

    /**
     * 初始化收银台客户端：购买成功交给子类，其它结果按失败处理
     */
    fun initializeBillingClient(activity: Activity) {
        // The listener keeps this activity, so purchase callbacks reach subclasses with the
        // activity given here, not the one later passed to connectGooglePlay.
        billingClient = BillingClient.newBuilder(activity)
            .setListener { billingResult, purchases ->
                logBillingResult("onPurchasesUpdated", billingResult)
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
                    // Each purchase in one update is sent on its own, all to the handler chosen by
                    // isReward when the update arrives.
                    purchases.forEach {
                        if (isReward) {
                            preRewardPurchasesUpdated(activity, it)
                        } else {
                            chargePurchasesUpdated(activity, it)
                        }
                    }
                } else {
                    purchasesUpdatedFailed()
                }
            }
            .enablePendingPurchases()
            .build()
    }

    /**
     * 连接谷歌商店，连接就绪后查询奖励或充值信息
     */
    fun connectGooglePlay(activity: Activity, isReward: Boolean) {
        // Stored before the client checks, so queryInfo and the purchase listener both see this
        // connection's purpose.
        this.isReward = isReward
        val client = billingClient
        if (client == null) {
            connectGooglePlayFailed()
            return
        }
        // A client that is already connected skips startConnection and queries at once.
        if (client.isReady) {
            queryInfo(activity)
            return
        }
        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                logBillingResult("onBillingSetupFinished", billingResult)
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    queryInfo(activity)
                } else {
                    connectGooglePlayFailed()
                }
            }

            // A disconnect is only logged; nothing here reconnects.
            override fun onBillingServiceDisconnected() {
                Logger.e("谷歌商店连接断开")
            }
        })
    }

    private fun queryInfo(activity: Activity) {
        if (isReward) {
            queryRewardInfo(activity)
        } else {
            queryChargeInfo(activity)
        }
    }

    fun getBillingClient(): BillingClient? = billingClient

    fun disConnection() {
        // After this getBillingClient returns null and connectGooglePlay reports a failed
        // connection.
        billingClient?.endConnection()
        billingClient = null
    }

    fun logBillingResult(tag: String, result: BillingResult) {
        Logger.d("$tag responseCode : ${result.responseCode} , debugMessage : ${result.debugMessage}")
    }
}
