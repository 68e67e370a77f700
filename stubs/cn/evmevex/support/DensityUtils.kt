package cn.evmevex.support

import android.app.Activity
import android.content.Context
import android.util.DisplayMetrics

/**
 * Stand-in for the support library's DensityUtils: dp conversion and display sizes.
 */
object DensityUtils {
    fun dip2px(context: Context, dp: Float): Int =
        (dp * context.resources.displayMetrics.density + 0.5f).toInt()

    /** The display's [width, height] in pixels. */
    fun getHeightAndWidth(context: Context): IntArray =
        context.resources.displayMetrics.let { intArrayOf(it.widthPixels, it.heightPixels) }

    /** The full display size including system bars, e.g. "1080x1920". */
    fun getResolutionByFullScreen(activity: Activity): String {
        val dm = DisplayMetrics()
        @Suppress("DEPRECATION")
        activity.windowManager.defaultDisplay.getRealMetrics(dm)
        return "${dm.widthPixels}x${dm.heightPixels}"
    }
}
