/*
 * Drives the demo through registration and two clicks, then checks that the HybridActivity it
 * starts shows a WebView on the backend's charge page and that pressing back finishes it.
 */
package com.obbetec.demo

import android.view.ViewGroup
import android.webkit.WebView
import cn.evmevex.obbetec.core.impl.center.HybridActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class WebChargeTest : DemoHarness() {
    @Test
    fun webChargeOpensTheConfiguredPageAndBackClosesIt() {
        val demo = launchDemo()
        register(demo, "buyer003", "secret03")
        click(demo, 3)
        passTime(2)
        click(demo, 7)
        val page = nextActivity(HybridActivity::class.java)
        // Assumes the WebView is the first child of the content frame; otherwise this cast throws.
        val web = page.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        // float_cfg.charge_cfg.line of the backend's init config
        assertEquals(System.getProperty("obbetec.backend") + "/page/charge", shadowOf(web).lastLoadedUrl)
        page.onBackPressed()
        assertTrue(page.isFinishing)
    }
}
