/*
 * A lazily made singleton whose three stores are set only by init, which starts MMKV first;
 * reading eventKV, userKV or orderKV before init throws UninitializedPropertyAccessException.
 */
package cn.evmevex.obbetec.core.utils

import android.app.Application

import com.tencent.mmkv.MMKV

/**
 * MMKV 存储：eventKV 打点标记，userKV 登录记录，orderKV 谷歌订单与平台订单的对应
 */
class MMKVUtils private constructor() {

    lateinit var eventKV: MMKV
        private set
    lateinit var userKV: MMKV
        private set
    lateinit var orderKV: MMKV
        private set

    fun init(application: Application) {
        MMKV.initialize(application)
        eventKV = MMKV.mmkvWithID("yyxx_event")
        userKV = MMKV.mmkvWithID("yyxx_user")
        orderKV = MMKV.mmkvWithID("yyxx_order")
    }

    companion object {
        /**
         * SYNCHRONIZED builds exactly one instance even when threads race for it.
         */
        val instance: MMKVUtils by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { MMKVUtils() }
    }
}
