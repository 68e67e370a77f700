/*
 * Application subclass of ObbeTecApplication; both overrides only call super and add nothing.
 */
package com.obbetec.demo

import android.content.Context

import cn.evmevex.obbetec.base.ObbeTecApplication

class DemoApplication : ObbeTecApplication() {
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
    }

    override fun onCreate() {
        super.onCreate()
    }
}
