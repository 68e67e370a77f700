/*
 * Runs charge button 6 through each refusal in the order the SDK checks them: not initialized, no
 * user, no role, no network, no billing service. It then installs Play services and lets
 * StandInPlayStore answer twice. The unpaid answer must create an order yet deliver nothing. The
 * paid answer must deliver exactly one order, consume the purchase and send the purchase events.
 */
package com.obbetec.demo

import android.net.ConnectivityManager
import android.net.NetworkInfo
import com.android.billingclient.api.StandInPlayStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast

class InAppChargeTest : DemoHarness() {
    @Test
    fun guardsInOrderThenUnpaidIsCancelledAndPaidIsDelivered() {
        var beforeInit = ""
        // The toast is read inside the launch block because this click happens before initialize
        // has answered.
        val demo = launchDemo { click(it, 6); beforeInit = ShadowToast.getTextOfLatestToast() }
        assertTrue(beforeInit.contains("code : -1\n msg : ObbeTecSdk 还未进行初始化"))
        assertTrue(callbackOf(demo, 6).contains("code : -1\n msg : 支付失败，用户未登录或登录失败"))
        register(demo, "buyer001", "secret01")
        assertTrue(callbackOf(demo, 6).contains("code : -1\n msg : 支付失败，角色未登录或登录失败"))
        // Button 3 creates a role, which is the next thing the charge checks for.
        click(demo, 3)

        val cm = shadowOf(demo.getSystemService(ConnectivityManager::class.java))
        val online = demo.getSystemService(ConnectivityManager::class.java).activeNetworkInfo
        // The active network is swapped for a disconnected Wi-Fi info so that the network check
        // fails; the saved original is put back right after.
        cm.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED))
        assertTrue(callbackOf(demo, 6).contains("code : -1\n msg : 当前网络连接异常，请重试"))
        cm.setActiveNetworkInfo(online)
        // Online again, the charge gets as far as the billing check, which fails because Play
        // services are not installed yet.
        assertTrue(callbackOf(demo, 6).contains("code : -1\n msg : 谷歌iab支付服务不可用"))

        // the store answers unpaid: the order is made, the billing flow is cancelled, nothing delivered
        installPlayServices()
        // Unpaid, the iap_init request is still sent, so the order exists, but the billing flow
        // ends with USER_CANCELED and nothing is delivered.
        assertTrue(callbackOf(demo, 6).contains("code : -1\n msg : 支付失败"))
        assertTrue(logText(demo).contains("请求路由 : iap_init"))
        assertTrue(logs("BillingStandIn").any { it.contains("USER_CANCELED") })
        assertEquals(listOf<String>(), backend.deliveredOrders())

        StandInPlayStore.payNextPurchase()
        assertTrue(callbackOf(demo, 6).contains("code : 0\n msg : 支付成功"))
        // single() also checks that exactly one order was delivered.
        val order = backend.deliveredOrders().single()
        assertTrue(logText(demo).contains("请求路由 : iap_notify") && logText(demo).contains("\"order_id\":\"$order\""))
        assertTrue(logs("BillingStandIn").any { it.startsWith("consume ") && it.endsWith("code=0") })
        // Adjust gets two purchase tokens for the one charge, both with the 0.99 USD amount.
        assertEquals(
            listOf("trackEvent token=d0fpur revenue=0.99 currency=USD", "trackEvent token=d0epur revenue=0.99 currency=USD"),
            logs("Adjust").filter { it.contains("pur ") })
        assertEquals(1, logs("FacebookAppEvents").count { it == "logPurchase amount=0.99 currency=USD" })
        assertEquals(1, logs("FirebaseAnalytics").count { it.startsWith("logEvent name=ecommerce_purchase") && it.contains("0.99") })
    }
}
