/*
 * Holds one lazily built, synchronized instance that loads the native "obbetec" library on first
 * use, then passes context, parameter pairs and job strings to native code.
 */
package cn.evmevex.obbetec.core.impl

import android.content.Context

class SdkDrive {

    companion object {
        val instance: SdkDrive by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { SdkDrive() }
    }

    init {
        System.loadLibrary("obbetec")
    }

    external fun initSdkDrive(context: Context)

    external fun setParam(key: String, value: String)

    external fun getParam(key: String): String

    external fun parseJob(context: Context, key: String, data: String): String

    external fun invokeJob(context: Context, key: String, data: String): String

}
