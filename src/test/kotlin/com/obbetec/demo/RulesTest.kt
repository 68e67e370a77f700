/*
 * Pins down rules the features depend on by calling SDK classes directly. It covers InitBean
 * parsing, stored sessions, the input check, request parameters and the bridge's error handling.
 * The tests share the started app and SDK singletons. The session test sets the global
 * Host.IP_MODEL back to 3 before it ends.
 */
package com.obbetec.demo

import cn.evmevex.obbetec.base.SdkBridgeManager
import cn.evmevex.obbetec.core.entity.Session
import cn.evmevex.obbetec.core.entity.bean.init.InitBean
import cn.evmevex.obbetec.core.impl.SdkDrive
import cn.evmevex.obbetec.core.network.Host
import cn.evmevex.obbetec.core.utils.EditTextUtils
import cn.evmevex.obbetec.core.utils.SessionUtils
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the demo's features rest on, each through the SDK's own code in the started app. */
class RulesTest : DemoHarness() {
    @Test
    fun initBeanKeepsWhatParsedBeforeABadSection() {
        // member_cfg is an array where an object belongs, so parsing stops there. privacy_cfg,
        // parsed earlier, keeps its values. float_cfg's switch and the later reward_id stay at
        // their defaults.
        val bean = InitBean.toBean(
            """{"privacy_cfg":{"cfg_s":1,"line":"p"},"float_cfg":{"cfg_s":1,"member_cfg":[]},"reward_id":"r","area_code_list":[86]}"""
        )
        assertEquals("p", bean.privacyCfg.url)
        assertEquals(0, bean.floatCfg.switch)
        // the float features keep their defaults, as after an empty answer
        assertEquals(0, bean.floatCfg.memberCfg.switch)
        assertTrue(InitBean.toBean("").toString().contains("chargeCfg=FeatureCfg(switch=0"))
        assertEquals("", bean.rewardId)
        // Numbers and strings both come back as strings, so 86 becomes "86".
        assertEquals(listOf("86", "852"), InitBean.toBean("""{"area_code_list":[86,"852"]}""").areaCodeList)
    }

    @Test
    fun sessionsAreStoredLastFirstPerHostAndListedAsAccountsOnly() {
        val sessions = SessionUtils.instance
        fun save(uid: String, type: Int) = sessions.saveSession(app, Session().apply { userId = uid; userName = "n$uid"; loginType = type })
        // User 2 is the only loginType 0 entry. Saving 1 again moves it to the front instead of
        // adding a second entry.
        save("1", 4); save("2", 0); save("3", 4); save("4", 4)
        save("1", 4)
        assertEquals("1", sessions.getLocalLastSession(app)!!.userId)
        // more than three: only account logins, at most three, newest first
        assertEquals(listOf("1", "4", "3"), sessions.getLocalSessionLimit3(app).map { it.userId })
        sessions.deleteUserInfo(app, "4")
        // With 4 deleted, the oldest entry, 2, moves up into third place.
        assertEquals(listOf("1", "3", "2"), sessions.getLocalSessionLimit3(app).map { it.userId })
        // the test host keeps its own list
        Host.IP_MODEL = 2
        assertNull(sessions.getLocalLastSession(app))
        Host.IP_MODEL = 3
    }

    @Test
    fun accountAndPasswordAreSixToEighteenLettersOrDigits() {
        // abc123 sits at the lower bound of six and eighteen A's at the upper bound. Five
        // characters, nineteen characters and an underscore all fail.
        assertTrue(EditTextUtils.filterAccount("abc123"))
        assertTrue(EditTextUtils.filterPwd("A".repeat(18)))
        assertFalse(EditTextUtils.filterAccount("abc12"))
        assertFalse(EditTextUtils.filterPwd("A".repeat(19)))
        assertFalse(EditTextUtils.filterAccount("abc_123"))
    }

    @Test
    fun requestsCarryTheDeviceParamsWithoutOverwritingTheirOwnKeys() {
        val drive = SdkDrive.instance
        drive.setParam("screen", "1080x1920")
        drive.setParam("device_id", "device-1")
        val key = "0123456789abcdef"
        // invokeJob packs the request with the key and parseJob unpacks it again. The stored
        // screen param is added, while the request's own device_id is kept.
        val sent = JSONObject(drive.parseJob(app, key, drive.invokeJob(app, key, """{"route_path":"x","device_id":"own"}""")))
        assertEquals("1080x1920", sent.getString("screen"))
        assertEquals("own", sent.getString("device_id"))
        // Unpacking with a different key must fail instead of yielding data.
        assertTrue(runCatching { drive.parseJob(app, "fedcba9876543210", drive.invokeJob(app, key, "{}")) }.isFailure)
    }

    @Test
    fun bridgeFailuresAreLoggedNotThrown() {
        // An unknown method name yields null and an error log line instead of an exception.
        assertNull(SdkBridgeManager.callback("noSuchMethod", arrayOf(), arrayOf()))
        assertTrue(logs("obbetec_sdk").any { it.contains("invoke noSuchMethod error") })
    }
}
