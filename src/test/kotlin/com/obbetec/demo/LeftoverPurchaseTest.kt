/*
 * Checks what happens to a paid purchase whose delivery the backend fails. That purchase is kept
 * unconsumed and is delivered before the next charge. The first charge ends in a delivery failure
 * with no consume. The second charge delivers the leftover order first, then its own order, and
 * consumes both.
 */
package com.obbetec.demo

import com.android.billingclient.api.StandInPlayStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class LeftoverPurchaseTest : DemoHarness() {
    @Test
    fun undeliveredPurchaseStaysAndIsReplayedBeforeTheNextCharge() {
        val demo = launchDemo()
        register(demo, "buyer002", "secret02")
        click(demo, 3)
        installPlayServices()

        // paid, but the backend fails the delivery: the purchase is kept unconsumed
        StandInPlayStore.payNextPurchase()
        backend.failNextNotify()
        assertTrue(callbackOf(demo, 6).contains("code : -1\n msg : 发货失败"))
        // The iap_notify request was sent even though delivery failed, so the first order id is
        // read from the log view.
        val first = notified(demo).single()
        assertEquals(listOf<String>(), backend.deliveredOrders())
        assertTrue(logs("BillingStandIn").none { it.startsWith("consume ") })

        // the next charge first delivers and consumes the leftover, then goes on with its own purchase
        StandInPlayStore.payNextPurchase()
        assertTrue(callbackOf(demo, 6).contains("code : 0\n msg : 支付成功"))
        val delivered = backend.deliveredOrders()
        assertEquals(2, delivered.size)
        assertEquals(first, delivered[0])
        assertEquals(delivered, notified(demo))
        assertEquals(2, logs("BillingStandIn").count { it.startsWith("consume ") && it.endsWith("code=0") })
        // The last purchase query found exactly one purchase, the leftover.
        assertTrue(logs("BillingStandIn").last { it.startsWith("queryPurchases") }.endsWith("count=1"))
    }

    /** The orders of the iap_notify requests in the demo's log view, in order. */
    private fun notified(demo: DemoActivity) =
        Regex("\"route_path\":\"iap_notify\",\"order_id\":\"(\\w+)\"").findAll(logText(demo)).map { it.groupValues[1] }.toList()
}
