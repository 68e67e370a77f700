/*
 * Covers initialize through three cases: a game with no config asset, a backend outage, and a
 * successful activate. NoConfigActivity hands the SDK system assets, so its config lookup finds
 * nothing. Next the demo is built against a stopped backend to get -1, and initialize is run again
 * once the backend restarts. Last come the parsed InitBean, the icon files cached in the external
 * cache dir, and a direct image download.
 */
package com.obbetec.demo

import android.app.Activity
import android.content.res.AssetManager
import android.content.res.Resources
import cn.evmevex.obbetec.base.ObbeTec
import cn.evmevex.obbetec.core.impl.SdkBridgeImpl
import cn.evmevex.obbetec.core.internal.IFileRequestCallback
import cn.evmevex.obbetec.core.network.VolleyRequest
import cn.evmevex.support.encryption.Md5Utils
import com.android.volley.VolleyError
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import java.io.File
import java.util.concurrent.ConcurrentLinkedQueue

class InitializeTest : DemoHarness() {
    /** A game shipped without assets/yyxx_game/yyxx_cfg.properties. */
    class NoConfigActivity : Activity() {
        /**
         * System resources carry no game assets, so the config lookup fails and the -1 message
         * names YYXX_GCP_CODE.
         */
        override fun getAssets(): AssetManager = Resources.getSystem().assets
    }

    @Test
    fun configIsCheckedThenActivateConfiguresTheSdk() {
        val results = mutableListOf<Pair<Int, String>>()
        val noConfig = Robolectric.buildActivity(NoConfigActivity::class.java).setup().get()
        ObbeTec.getInstance().initialize(noConfig, false) { code, msg -> results += code to msg }
        assertEquals(-1, results.single().first)
        assertTrue(results.single().second.contains("YYXX_GCP_CODE"))
        // until initialize succeeds the other calls are refused
        ObbeTec.getInstance().login(noConfig, true) { code, msg -> results += code to msg }
        // Until an initialize succeeds, other calls answer -1 at once with the not-initialized
        // message.
        assertEquals(-1 to "ObbeTecSdk 还未进行初始化", results.last())

        // the backend is down: -1, and a later initialize goes through again
        backend.stop()
        // Building the demo runs its own initialize against the stopped backend, which answers -1.
        val demo = org.robolectric.Robolectric.buildActivity(DemoActivity::class.java).setup().get()
        waitForCallback(-1)
        // start() returns the new base URL, stored in the property the other tests read the
        // backend base from.
        System.setProperty("obbetec.backend", backend.start())
        ObbeTec.getInstance().initialize(demo, false) { code, msg -> results += code to msg }
        waitUntil("initialize") { results.last().first == 0 }

        // activate: request and response in the demo's log view, the config parsed, icons cached
        assertTrue(logText(demo).contains("请求路由 : activate"))
        assertTrue(logText(demo).contains("返回信息 : {\"code\":1"))
        val cfg = SdkBridgeImpl.initBean
        assertEquals(1, cfg.floatCfg.switch)
        assertEquals(listOf("86", "852", "853", "886", "1"), cfg.areaCodeList)
        assertTrue(cfg.floatCfg.chargeCfg.url.endsWith("/page/charge"))
        val cache = app.getExternalFilesDir("cache")
        for (url in listOf(cfg.floatCfg.floatIconUrl, cfg.floatCfg.floatIconLeftUrl, cfg.floatCfg.floatIconRightUrl)) {
            // Each icon is cached under the MD5 of its URL; the test waits for a non-empty file
            // because the downloads run asynchronously.
            waitUntil("icon $url") { File(cache, Md5Utils.encodeByMD5(url)).length() > 0 }
        }
        // a download is reported done once its file is written
        val icon = cfg.floatCfg.memberCfg.iconUrl
        val written = ConcurrentLinkedQueue<Long>()
        VolleyRequest.downloadImageFile(demo, icon, object : IFileRequestCallback {
            // The length is read inside onResponse, so a positive size proves the file was written
            // before the callback ran.
            override fun onResponse(result: String) { written += File(cache, Md5Utils.encodeByMD5(icon)).length() }
            override fun onErrorResponse(error: VolleyError) {}
        })
        waitUntil("member icon") { written.isNotEmpty() }
        assertTrue(written.single() > 0)
    }
}
