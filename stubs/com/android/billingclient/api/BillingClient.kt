/**
 * Stand-in for Google Play Billing (com.android.billingclient): only the members this SDK calls.
 * Every client shares one in-process store, [StandInPlayStore], so purchases survive a new client.
 * A billing flow ends unpaid (USER_CANCELED) unless a test called [StandInPlayStore.payNextPurchase]
 * first. Answers are posted to the main looper; events are logged under the tag "BillingStandIn".
 */
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log

import org.json.JSONObject

import java.util.UUID

private const val TAG = "BillingStandIn"

private fun post(block: () -> Unit) {
    Handler(Looper.getMainLooper()).post(block)
}

/** The Play store of this process: the purchases bought and not yet consumed. */
object StandInPlayStore {
    private val purchases = mutableListOf<Purchase>()
    private var payNext = false
    private var orders = 0

    /** Test hook: the next billing flow ends paid. Nothing else makes a purchase paid. */
    @Synchronized
    fun payNextPurchase() {
        payNext = true
    }

    @Synchronized
    internal fun owned(): MutableList<Purchase> = purchases.toMutableList()

    @Synchronized
    internal fun buy(sku: String, accountId: String?): Purchase? {
        if (!payNext) return null
        payNext = false
        val purchase = Purchase(sku, "GPA.${++orders}", UUID.randomUUID().toString(), accountId?.let { AccountIdentifiers(it) })
        purchases.add(purchase)
        return purchase
    }

    @Synchronized
    internal fun consume(purchaseToken: String) = purchases.removeAll { it.purchaseToken == purchaseToken }
}

class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {
    object BillingResponseCode {
        const val SERVICE_DISCONNECTED = -1
        const val OK = 0
        const val USER_CANCELED = 1
        const val DEVELOPER_ERROR = 5
        const val ITEM_NOT_OWNED = 8
    }

    object SkuType {
        const val INAPP = "inapp"
    }

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null

        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }

        /**
         * Does nothing here, and build() works without it; the library's build() throws when
         * pending purchases were not enabled.
         */
        fun enablePendingPurchases() = this

        fun build() = BillingClient(requireNotNull(listener) { "no PurchasesUpdatedListener" })
    }

    var isReady = false
        private set

    /**
     * Always answers OK and never calls onBillingServiceDisconnected, whereas the library's
     * connection to the Play Store can fail or drop.
     */
    fun startConnection(listener: BillingClientStateListener) = post {
        isReady = true
        Log.d(TAG, "startConnection OK")
        listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK))
    }

    fun endConnection() {
        isReady = false
        Log.d(TAG, "endConnection")
    }

    /**
     * skuType is only logged and every held purchase comes back, in a result without the response
     * code that the library's PurchasesResult carries.
     */
    fun queryPurchases(skuType: String): Purchase.PurchasesResult {
        val owned = StandInPlayStore.owned()
        Log.d(TAG, "queryPurchases type=$skuType count=${owned.size}")
        return Purchase.PurchasesResult(owned)
    }

    /**
     * Answers details for every requested sku, known or not, where the library returns only
     * products set up in the Play Console.
     */
    fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) = post {
        Log.d(TAG, "querySkuDetails type=${params.skuType} skus=${params.skus}")
        listener.onSkuDetailsResponse(BillingResult(BillingResponseCode.OK), params.skus.map { SkuDetails(it) }.toMutableList())
    }

    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        val sku = params.skuDetails.sku
        Log.d(TAG, "launchBillingFlow sku=$sku account=${params.obfuscatedAccountId} in ${activity.localClassName}")
        post {
            val purchase = StandInPlayStore.buy(sku, params.obfuscatedAccountId)
            if (purchase == null) {
                Log.d(TAG, "purchase sku=$sku USER_CANCELED (unpaid)")
                listener.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED), null)
            } else {
                Log.d(TAG, "purchase sku=$sku OK orderId=${purchase.orderId} token=${purchase.purchaseToken}")
                listener.onPurchasesUpdated(BillingResult(BillingResponseCode.OK), mutableListOf(purchase))
            }
        }
        return BillingResult(BillingResponseCode.OK)
    }

    fun consumeAsync(params: ConsumeParams, listener: ConsumeResponseListener) = post {
        val code = if (StandInPlayStore.consume(params.purchaseToken)) BillingResponseCode.OK else BillingResponseCode.ITEM_NOT_OWNED
        Log.d(TAG, "consume token=${params.purchaseToken} code=$code")
        listener.onConsumeResponse(BillingResult(code), params.purchaseToken)
    }

    companion object {
        @JvmStatic
        fun newBuilder(context: Context) = Builder()
    }
}

class BillingResult(val responseCode: Int, val debugMessage: String = "")

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)

    fun onBillingServiceDisconnected()
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?)
}

fun interface SkuDetailsResponseListener {
    fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: MutableList<SkuDetails>?)
}

fun interface ConsumeResponseListener {
    fun onConsumeResponse(billingResult: BillingResult, purchaseToken: String)
}

class Purchase internal constructor(
    val sku: String,
    val orderId: String,
    val purchaseToken: String,
    val accountIdentifiers: AccountIdentifiers?
) {
    /**
     * The library's purchase JSON also carries fields such as purchaseTime and purchaseState, and
     * each purchase there has a signature; neither exists here.
     */
    val originalJson: String = JSONObject()
        .put("orderId", orderId)
        .put("productId", sku)
        .put("purchaseToken", purchaseToken)
        .put("obfuscatedAccountId", accountIdentifiers?.obfuscatedAccountId)
        .toString()

    class PurchasesResult(val purchasesList: MutableList<Purchase>?)
}

class AccountIdentifiers internal constructor(val obfuscatedAccountId: String)

/**
 * Holds only the sku; the library's SkuDetails also reports price and title.
 */
class SkuDetails internal constructor(val sku: String)

class SkuDetailsParams private constructor(val skuType: String, val skus: List<String>) {
    class Builder internal constructor() {
        private var skuType = ""
        private var skus = listOf<String>()

        fun setType(type: String) = apply { skuType = type }

        fun setSkusList(skusList: List<String>) = apply { skus = skusList.toList() }

        fun build() = SkuDetailsParams(skuType, skus)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class BillingFlowParams private constructor(val skuDetails: SkuDetails, val obfuscatedAccountId: String?) {
    class Builder internal constructor() {
        private var skuDetails: SkuDetails? = null
        private var accountId: String? = null

        fun setObfuscatedAccountId(obfuscatedAccountId: String) = apply { accountId = obfuscatedAccountId }

        fun setSkuDetails(skuDetails: SkuDetails) = apply { this.skuDetails = skuDetails }

        fun build() = BillingFlowParams(requireNotNull(skuDetails) { "no SkuDetails" }, accountId)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class ConsumeParams private constructor(val purchaseToken: String) {
    class Builder internal constructor() {
        private var token = ""

        fun setPurchaseToken(purchaseToken: String) = apply { token = purchaseToken }

        fun build() = ConsumeParams(token)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}
