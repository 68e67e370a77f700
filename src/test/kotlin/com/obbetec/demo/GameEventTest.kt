/*
 * Checks two things. The demo's game-event buttons must reach Adjust, Facebook and Firebase, each
 * under the name that service uses. The crash button must throw.
 */
package com.obbetec.demo

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class GameEventTest : DemoHarness() {
    @Test
    fun gameEventsReachEachServiceUnderItsNameAndTheCrashButtonThrows() {
        // a tap before initialize has answered is dropped; after it, no login is needed
        val demo = launchDemo { click(it, 8) }
        click(demo, 8)
        click(demo, 9)
        // Keeps only the lines of the two game events, leaving out the open_app and other lines
        // that each service logged at start.
        val game = { tag: String -> logs(tag).filter { Regex("tut|marry|d0fmry").containsMatchIn(it) } }
        assertEquals(listOf("trackEvent token=d0tutr revenue=null currency=null", "trackEvent token=d0fmry revenue=null currency=null"),
            game("Adjust"))
        assertEquals(listOf("logEvent name=fb_mobile_tutorial_completion", "logEvent name=finish_marry"), game("FacebookAppEvents"))
        assertEquals(listOf("logEvent name=tutorial params=null", "logEvent name=finish_marry params=null"), game("FirebaseAnalytics"))

        val crash = assertThrows(RuntimeException::class.java) { click(demo, 10) }
        assertEquals("Test Crashlytics Feature", crash.message)
    }
}
