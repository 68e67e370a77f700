/*
 * Runs a Google Play in-app purchase. `charge` checks that billing is available, shows a dialog
 * and asks the server for an order id. After that it initializes and connects the billing client,
 * and the overridden hooks carry the flow on. Purchases left unconsumed are first reported to the
 * server and consumed, then the product is queried and the billing flow launched. A finished
 * purchase is reported to the backend, consumed, and the outcome is sent to the stored callback.
 * Server order ids are kept in an MMKV store keyed by Google order id, so a purchase reported
 * without success can be matched later.
 */
package cn.evmevex.obbetec.core.impl.iab

import android.app.Activity
import android.text.TextUtils

import cn.evmevex.obbetec.base.entity.SdkChargeInfo
import cn.evmevex.obbetec.base.utils.Logger
import cn.evmevex.obbetec.core.entity.ResultInfo
import cn.evmevex.obbetec.core.impl.SdkBridgeImpl
import cn.evmevex.obbetec.core.internal.IImplCallback
import cn.evmevex.obbetec.core.internal.IRequestCallback
import cn.evmevex.obbetec.core.network.SdkRequest
import cn.evmevex.obbetec.core.utils.MMKVUtils
import cn.evmevex.support.ResUtils
import cn.evmevex.support.hawkeye.ToastUtils

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams

import org.json.JSONException
import org.json.JSONObject

class ChargeImpl : InAppBilling() {
    companion object {
        /**
         * All callers share this one lazily built instance, so each `charge` call replaces the
         * `chargeInfo` and callback that every later step reads.
         */
        val instance: ChargeImpl by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { ChargeImpl() }
    }

    /**
     * Set only by `charge`; reading it from any hook before the first `charge` throws
     * `UninitializedPropertyAccessException`.
     */
    private lateinit var chargeInfo: SdkChargeInfo
    private lateinit var implCallback: IImplCallback
    fun charge(activity: Activity, chargeInfo: SdkChargeInfo, callback: IImplCallback) {
        if (!checkGoogleApiAvailability(activity)) {
            ToastUtils.toastInfo(activity, "Your phone or Google account does not support In-app Billing")
            callback.onResult(-1, "谷歌iab支付服务不可用")
            return
        }
        // Stored before the dialog and order request start, because every async step below reports
        // through these fields.
        this.implCallback = callback
        this.chargeInfo = chargeInfo
        showDialog(activity)
        getOrderId(activity)
    }

    override fun preRewardPurchasesUpdated(activity: Activity, purchase: Purchase) {
    }

    override fun chargePurchasesUpdated(activity: Activity, purchase: Purchase) {
        // A fresh purchase is reported under the current server order id with `isCache` false, so
        // a successful consume ends with the success callback.
        notifyOrder2Backend(activity, chargeInfo.orderId, purchase, false)
    }

    override fun queryRewardInfo(activity: Activity) {
    }

    /**
     * Pending `INAPP` purchases are read synchronously. With none, the flow goes straight to the
     * product query; otherwise each one goes through `consumeCacheOrder` first.
     */
    override fun queryChargeInfo(activity: Activity) {
        val billingClient = getBillingClient() ?: return
        val purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP)
        val purchasesList = purchasesResult.purchasesList
        if (purchasesList.isNullOrEmpty()) {
            querySkuDetails(activity)
        } else {
            Logger.e("存在未消耗订单，发起补单流程，size : ${purchasesList.size}")
            if (purchasesList.size > 0) {
                purchasesList.forEach {
                    // `forEach` is inline, so this `return` leaves `queryChargeInfo` itself.
                    // Purchases earlier in the list have already been passed to
                    // `consumeCacheOrder`, and later ones are skipped.
                    if (it.sku == SdkBridgeImpl.initBean.rewardId) {
                        Logger.e("存在阻塞的预注册奖励，停止支付流程")
                        // The error is reported only when the reward purchase is the sole pending
                        // one; otherwise the earlier purchases' consumes drive the flow on.
                        if (purchasesList.size == 1) {
                            dismissDialog()
                            disConnection()
                            ToastUtils.toastInfo(activity, "In-app Billing has some error , please restart app and try again")
                            implCallback.onResult(-1, "存在阻塞的预注册奖励，停止支付流程")
                        }
                        return
                    }
                    consumeCacheOrder(activity, it)
                }
            } else {
                querySkuDetails(activity)
            }
        }
    }

    override fun purchasesUpdatedFailed() {
        // Like the other failure paths, this drops the connection and dialog before reporting
        // `-1`, so the caller receives exactly one result.
        disConnection()
        dismissDialog()
        implCallback.onResult(-1, "支付失败")
    }

    override fun connectGooglePlayFailed() {
        disConnection()
        dismissDialog()
        implCallback.onResult(-1, "连接谷歌商店失败")
    }

    /**
     * 获取服务器订单号
     * @param activity Activity
     */
    private fun getOrderId(activity: Activity) {
        SdkRequest.instance.createOrder(activity, chargeInfo, object : IRequestCallback {
            override fun onResponse(resultInfo: ResultInfo) {
                // Success needs code `1` and a non-empty data string holding a JSON object with
                // `order_id`.
                if (resultInfo.code == 1 && !TextUtils.isEmpty(resultInfo.data)) {
                    try {
                        val jsonObject = JSONObject(resultInfo.data)
                        chargeInfo.orderId = jsonObject.getString("order_id")
                        Logger.d("order_id ---> ${chargeInfo.orderId}")
                        Logger.d("获取订单号成功，初始化IAB收银台客户端")
                        //初始化BillingClient，完成后再去查询商品信息！
                        initializeBillingClient(activity)
                        connectGooglePlay(activity, false)
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        dismissDialog()
                        val msg = if (TextUtils.isEmpty(resultInfo.msg)) ResUtils.getResString(
                            activity,
                            "yyxx_charge_tv_error"
                        ) else resultInfo.msg
                        ToastUtils.toastInfo(activity, msg)
                        implCallback.onResult(-1, "获取订单异常")
                    }
                } else {
                    dismissDialog()
                    val msg = if (TextUtils.isEmpty(resultInfo.msg)) ResUtils.getResString(activity, "yyxx_charge_tv_error") else resultInfo.msg
                    ToastUtils.toastInfo(activity, msg)
                    implCallback.onResult(-1, "获取订单异常")
                }
            }
        })
    }

    /**
     * 查询商品详细信息
     * @param activity Activity
     */
    private fun querySkuDetails(activity: Activity) {
        val skuList = ArrayList<String>()
        // Only the one product from `chargeInfo` is requested.
        skuList.add(chargeInfo.productId)
        val params = SkuDetailsParams.newBuilder()
            .setType(BillingClient.SkuType.INAPP)
            .setSkusList(skuList)
            .build()
        val billingClient = getBillingClient() ?: return
        billingClient.querySkuDetailsAsync(params) { billingResult, skuDetails ->
            logBillingResult("onSkuDetailsResponse", billingResult)
            // Process the result.
            dismissDialog()
            // One product was requested, so anything other than exactly one result is treated as
            // failure. The dialog is dismissed first in every case.
            if (skuDetails.isNullOrEmpty()) {
                Logger.e("查询商品信息失败")
                ToastUtils.toastInfo(activity, ResUtils.getResString(activity, "yyxx_charge_tv_error"))
                implCallback.onResult(-1, "查询商品信息失败")
                disConnection()
            } else if (skuDetails.size == 1) {
                val skuDetail = skuDetails[0]
                Logger.d("product id : ${skuDetail.sku}")
                launchBillingFlow(activity, skuDetail)
            } else {
                ToastUtils.toastInfo(activity, ResUtils.getResString(activity, "yyxx_charge_tv_error"))
                implCallback.onResult(-1, "查询商品信息异常")
                disConnection()
            }
        }
    }

    /**
     * 拉起支付界面
     * @param activity Activity
     * @param skuDetails SkuDetails
     */
    private fun launchBillingFlow(activity: Activity, skuDetails: SkuDetails) {
        val billingClient = getBillingClient() ?: return
        // A client that exists but is not ready is failed at once rather than waiting for a
        // connection.
        if (billingClient.isReady) {
            val flowParams = BillingFlowParams.newBuilder()
                .setObfuscatedAccountId(chargeInfo.orderId)
                .setSkuDetails(skuDetails)
                .build()
            val responseCode = billingClient.launchBillingFlow(activity, flowParams)
            logBillingResult("launchBillingFlow", responseCode)
            // Only a non-`OK` launch code is handled here; a successful launch continues in the
            // purchase-update hooks.
            if (responseCode.responseCode != BillingClient.BillingResponseCode.OK) {
                dismissDialog()
                disConnection()
                ToastUtils.toastInfo(activity, ResUtils.getResString(activity, "yyxx_charge_tv_error"))
                implCallback.onResult(-1, "启动谷歌收银台失败")
            }
        } else {
            dismissDialog()
            disConnection()
            ToastUtils.toastInfo(activity, ResUtils.getResString(activity, "yyxx_charge_tv_error"))
            implCallback.onResult(-1, "启动谷歌收银台失败")
        }
    }

    /**
     * 通知服务器完成订单
     * @param activity Activity
     * @param purchase Purchase
     */
    private fun notifyOrder2Backend(activity: Activity, orderId: String, purchase: Purchase, isCache: Boolean = false) {
        // The server receives the purchase's original JSON. Success leads to consumption; any
        // other code leaves the purchase unconsumed.
        SdkRequest.instance.notifyOrder(activity, orderId, purchase.originalJson, object : IRequestCallback {
            override fun onResponse(resultInfo: ResultInfo) {
                if (resultInfo.code == 1) {
                    consumeAsync(activity, purchase, isCache)
                } else {
                    // The mapping Google order id → server order id is stored, so a later pass
                    // through `consumeCacheOrder` can still find the server id if the purchase
                    // lacks it.
                    saveOrderInfo(purchase.orderId, orderId)

                    dismissDialog()
                    disConnection()
                    val msg = if (TextUtils.isEmpty(resultInfo.msg)) ResUtils.getResString(activity, "yyxx_charge_tv_error") else resultInfo.msg
                    ToastUtils.toastInfo(activity, msg)
                    implCallback.onResult(-1, "发货失败")
                }
            }

        })
    }

    private fun consumeCacheOrder(activity: Activity, purchase: Purchase) {
        Logger.d("消耗缓存订单 : $purchase")
        val orderId = if (purchase.accountIdentifiers != null) {
            if (!TextUtils.isEmpty(purchase.accountIdentifiers.obfuscatedAccountId)) {
                purchase.accountIdentifiers.obfuscatedAccountId
            } else {
                getOrderInfo(purchase.orderId)
            }
        } else {
            ""
        }
        // `isCache` true makes a successful consume continue to the product query instead of
        // reporting success.
        notifyOrder2Backend(activity, orderId, purchase, true)
    }

    /**
     * 消耗商品
     * @param activity Activity
     * @param purchase Purchase
     * @param isCache Boolean
     */
    private fun consumeAsync(activity: Activity, purchase: Purchase, isCache: Boolean = false) {
        // Consuming by purchase token lets the same product be bought again.
        val params = ConsumeParams.newBuilder()
            .setPurchaseToken(purchase.purchaseToken)
            .build()
        val billingClient = getBillingClient() ?: return
        if (billingClient.isReady) {
            billingClient.consumeAsync(params) { billingResult, _ ->
                logBillingResult("onConsumeResponse", billingResult)
                dismissDialog()
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    // After a cached purchase is consumed, the product query runs for the purchase
                    // the user started. With several cached purchases, each successful consume
                    // starts its own query.
                    if (isCache) {
                        querySkuDetails(activity)
                    } else {
                        implCallback.onResult(0, "支付成功")
                        disConnection()
                    }
                    // The saved mapping is removed only after a successful consume; on failure it
                    // stays for a later attempt.
                    removeOrderInfo(purchase.orderId)
                } else {
                    // Unlike the success path, the dialog has already been dismissed above, so
                    // only the connection is dropped here.
                    implCallback.onResult(-1, "消耗订单异常")
                    disConnection()
                    ToastUtils.toastInfo(activity, ResUtils.getResString(activity, "yyxx_charge_tv_error"))
                }
            }
        } else {
            dismissDialog()
            disConnection()
            implCallback.onResult(-1, "消耗订单异常")
            ToastUtils.toastInfo(activity, ResUtils.getResString(activity, "yyxx_charge_tv_error"))
        }
    }

    /**
     * 保存订单信息
     * @param googleOrderId String
     * @param orderId String
     */
    private fun saveOrderInfo(googleOrderId: String, orderId: String) {
        try {
            // The server order id is stored under the Google order id; a second save for the same
            // Google id replaces the earlier value.
            MMKVUtils.instance.orderKV.encode(googleOrderId, orderId)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * 获取保存的订单信息
     * @param googleOrderId String
     * @return String
     */
    private fun getOrderInfo(googleOrderId: String): String {
        val orderId = MMKVUtils.instance.orderKV.decodeString(googleOrderId)
        Logger.d("getOrderInfo : $orderId")
        // A missing or empty entry is returned as `""`, matching the fallback in
        // `consumeCacheOrder`.
        return if (TextUtils.isEmpty(orderId)) {
            ""
        } else {
            orderId!!
        }
    }

    /**
     * 删除某个订单信息
     * @param googleOrderId String
     */
    private fun removeOrderInfo(googleOrderId: String) {
        // Called only after a consume succeeds, so a mapping outlives every failed notify or
        // consume.
        MMKVUtils.instance.orderKV.removeValueForKey(googleOrderId)
    }

    private fun checkLocalNotifyFailedOrder(activity: Activity) {
    }
}
