package cn.evmevex.support

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Process

/**
 * Stand-in for the support library's AppUtils: the name of the running process.
 */
object AppUtils {
    fun getProcessName(application: Application): String {
        val am = application.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        return am.runningAppProcesses?.firstOrNull { it.pid == Process.myPid() }?.processName
            ?: if (Build.VERSION.SDK_INT >= 28) Application.getProcessName() else ""
    }
}
