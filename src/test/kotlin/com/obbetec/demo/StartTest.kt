package com.obbetec.demo

import cn.evmevex.obbetec.core.impl.SdkDrive
import cn.evmevex.obbetec.core.utils.MMKVUtils
import cn.evmevex.support.device.DeviceInfoUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class StartTest : DemoHarness() {
    @Test
    fun appStartWiresTheSdkAndReportsOpenAppOnce() {
        // Robolectric has created DemoApplication: attachBaseContext and onCreate went through the bridge.
        waitUntil("device id") { SdkDrive.instance.getParam("device_id") == DeviceInfoUtils.getAndroidDeviceId(app) }
        assertTrue(MMKVUtils.instance.eventKV.decodeBool("adjust_activities"))
        assertTrue(MMKVUtils.instance.eventKV.decodeBool("facebook_activities"))
        assertTrue(MMKVUtils.instance.eventKV.decodeBool("firebase_activities"))
        assertEquals(1, logs("Adjust").count { it.contains("d0opap") })
        assertTrue(logs("FacebookAppEvents").any { it.contains("open_app") })
        assertTrue(logs("FirebaseAnalytics").any { it.contains("open_app") })
    }
}
