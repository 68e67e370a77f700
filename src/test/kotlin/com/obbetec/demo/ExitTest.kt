/*
 * Drives the demo's exit flow. A back key press opens a TipsDialog asking whether to quit. Its
 * right button closes the dialog and keeps the demo running, and its left button finishes the
 * activity.
 */
package com.obbetec.demo

import android.view.KeyEvent
import android.view.View
import cn.evmevex.obbetec.core.ui.dialog.TipsDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ExitTest : DemoHarness() {
    @Test
    fun backKeyAsksBeforeTheDemoFinishes() {
        val demo = launchDemo()
        // Only ACTION_DOWN is sent, so the dialog must come from the down event alone, with no
        // matching up event.
        demo.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        val dialog = latestDialog<TipsDialog>()
        assertTrue(dialog.isShowing)
        assertEquals("确定要退出游戏吗？", text(dialog.textView))
        assertEquals("退出游戏", text(dialog.leftButton))
        assertEquals("继续游戏", text(dialog.rightButton))
        assertEquals(View.VISIBLE, dialog.rightButton.visibility)

        // continue (-1): the dialog closes, the demo stays
        tap(dialog.rightButton)
        assertFalse(dialog.isShowing)
        assertFalse(demo.isFinishing)

        // exit (0): the demo finishes
        demo.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        // The second back press builds a new dialog, so latestDialog is fetched again instead of
        // reusing the one just dismissed.
        val again = latestDialog<TipsDialog>()
        tap(again.leftButton)
        assertFalse(again.isShowing)
        assertTrue(demo.isFinishing)
    }
}
