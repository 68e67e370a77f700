/*
 * Launches the demo, waits until its log view shows the response line, prints every TextView's
 * text in view-tree order, then draws the decor view into a bitmap and saves it as a PNG under
 * target.
 */
package com.obbetec.demo

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (README): runs the demo app under Robolectric against the local backend, prints
 * what its screen shows and writes a PNG of it. Not a *Test, so a plain `mvn test` skips it.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppShow : DemoHarness() {
    @Test
    fun start() {
        val demo = launchDemo()
        waitUntil("response line") { logText(demo).contains("返回信息") }
        println("==== DemoActivity shows ====")
        dump(demo.window.decorView)
        val root = demo.window.decorView
        // Sized from the laid-out decor view; NATIVE graphics mode makes draw produce real pixels.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File("target/demo-screen.png").absoluteFile
        // PNG is lossless, so the quality of 100 has no effect.
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("==== screen written to $png ====")
    }

    private fun dump(v: View) {
        // Depth first: a view's own text comes before its children's, in child order.
        if (v is TextView) println(v.text)
        if (v is ViewGroup) for (i in 0 until v.childCount) dump(v.getChildAt(i))
    }
}
