package cn.evmevex.support.multidex

import android.content.Context

/**
 * Stand-in for the support library's MultiDex. Nothing to install: since API 21 (the minimum
 * here) the runtime loads every dex file of the app itself.
 */
object MultiDex {
    @Suppress("UNUSED_PARAMETER")
    fun install(context: Context) {
    }
}
