package cn.evmevex.support

import android.content.Context

/**
 * Stand-in for the support library's ResUtils: resources looked up by name in the app's package.
 */
object ResUtils {
    /** The resource id, 0 when there is no such resource or no context. */
    fun getResId(context: Context?, name: String, type: String): Int =
        context?.resources?.getIdentifier(name, type, context.packageName) ?: 0

    /** The string resource; a missing one throws Resources.NotFoundException. */
    fun getResString(context: Context?, name: String): String =
        context?.getString(getResId(context, name, "string")) ?: ""
}
