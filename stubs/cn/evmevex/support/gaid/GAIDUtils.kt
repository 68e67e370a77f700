package cn.evmevex.support.gaid

import android.app.Application
import android.content.pm.PackageManager

/**
 * Stand-in for the support library's GAIDUtils. The advertising id comes from Google Play
 * services; this build has no advertising-id provider, so the read always reports a non-zero
 * code (on a background thread) and the caller falls back to another id.
 */
object GAIDUtils {
    fun initGoogleAdid(application: Application, listener: OnDeviceIdsRead) {
        Thread {
            try {
                application.packageManager.getPackageInfo("com.google.android.gms", 0)
                listener.onGoogleAdIdRead(-2, "no advertising id provider in this build")
            } catch (e: PackageManager.NameNotFoundException) {
                listener.onGoogleAdIdRead(-1, "Google Play services not installed")
            }
        }.start()
    }

    /** The advertising id read; never one here (see the class comment), so "". */
    fun getGoogleAdid(): String = ""
}
