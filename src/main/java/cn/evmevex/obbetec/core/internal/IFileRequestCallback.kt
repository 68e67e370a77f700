package cn.evmevex.obbetec.core.internal

import com.android.volley.VolleyError

/**
 * Receives the outcome of a file request.
 */
interface IFileRequestCallback {

    fun onResponse(result: String)

    fun onErrorResponse(error: VolleyError)

}
