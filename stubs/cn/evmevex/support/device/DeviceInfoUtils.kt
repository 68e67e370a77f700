package cn.evmevex.support.device

import android.content.Context
import android.net.ConnectivityManager
import android.provider.Settings

/**
 * Stand-in for the support library's DeviceInfoUtils.
 */
object DeviceInfoUtils {
    /** Settings.Secure.ANDROID_ID, "" when there is none. */
    fun getAndroidDeviceId(context: Context): String =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""

    @Suppress("DEPRECATION")
    fun isNetworkConnected(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return cm.activeNetworkInfo?.isConnected == true
    }
}
