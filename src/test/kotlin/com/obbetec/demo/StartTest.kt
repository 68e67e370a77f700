/*
 * Checks what app start did before any test code ran. The device id fell back to the Android id,
 * and the logger wrote its file under zap. open_app was reported once per channel, with a flag
 * kept for each in MMKV. Restarting Linking then shows that these flags stop a second report.
 */
package com.obbetec.demo

import cn.evmevex.obbetec.core.impl.SdkDrive
import cn.evmevex.obbetec.core.linking.Linking
import cn.evmevex.obbetec.core.utils.MMKVUtils
import cn.evmevex.support.device.DeviceInfoUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

class StartTest : DemoHarness() {
    @Test
    fun appStartWiresTheSdkAndReportsOpenAppOnce() {
        // Robolectric has created DemoApplication: attachBaseContext and onCreate went through the bridge.
        // No Play services here, so the device id falls back to the Android id.
        waitUntil("device id") { logs("FirebaseCrashlytics").any { it.startsWith("setCustomKey device_id=") } }
        assertEquals(DeviceInfoUtils.getAndroidDeviceId(app), SdkDrive.instance.getParam("device_id"))
        // the logger records to its file
        assertTrue(File(app.filesDir, "zap").listFiles()!!.single().readText().contains("ObbeTecSdk initApplication ..."))
        // the first start reports open_app on each channel and remembers it
        assertTrue(MMKVUtils.instance.eventKV.decodeBool("adjust_activities"))
        assertTrue(MMKVUtils.instance.eventKV.decodeBool("facebook_activities"))
        assertTrue(MMKVUtils.instance.eventKV.decodeBool("firebase_activities"))
        assertEquals(1, logs("Adjust").count { it.contains("d0opap") })
        assertTrue(logs("FacebookAppEvents").any { it.contains("open_app") })
        assertTrue(logs("FirebaseAnalytics").any { it.contains("open_app") })
        // the next start (a new process sets its channels up again) does not report it again
        Linking.instance.release()
        Linking.instance.initialize(app)
        assertEquals(1, logs("Adjust").count { it.contains("d0opap") })
        assertEquals(1, logs("FacebookAppEvents").count { it.contains("open_app") })
    }
}
