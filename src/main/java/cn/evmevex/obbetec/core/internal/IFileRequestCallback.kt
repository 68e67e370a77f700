package cn.evmevex.obbetec.core.internal

import cn.evmevex.support.volley.source.VolleyError

/**
 * Receives the outcome of a file request. result is nullable.
 */
interface IFileRequestCallback {

    fun onResponse(result: String?)

    fun onErrorResponse(error: VolleyError)

}
