package cn.evmevex.support

import android.content.Context

/**
 * Stand-in for the support library's HostModelUtils: the host model (2 test, 3 online) kept in
 * SharedPreferences.
 */
object HostModelUtils {
    private const val PREFS = "host_model"
    private const val KEY = "model"

    fun getHostModel(context: Context): Int =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(KEY, 3)

    fun setHostModel(context: Context, model: Int) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt(KEY, model).apply()
    }
}
