package cn.evmevex.support

import android.app.Activity
import android.graphics.Rect
import android.view.ViewGroup

/**
 * Stand-in for the support library's AndroidBug5497Workaround: keeps the content view above the
 * soft keyboard by sizing it to the visible window frame.
 */
object AndroidBug5497Workaround {
    fun assistActivity(activity: Activity) {
        val child = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)
        var previous = 0
        child.viewTreeObserver.addOnGlobalLayoutListener {
            val frame = Rect()
            child.getWindowVisibleDisplayFrame(frame)
            val height = frame.height()
            if (height != previous) {
                previous = height
                child.layoutParams.height = height
                child.requestLayout()
            }
        }
    }
}
