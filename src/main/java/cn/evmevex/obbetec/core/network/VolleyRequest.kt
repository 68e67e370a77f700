/*
 * Sends JSON requests to Host.HOST and downloads images, both through the shared Volley queue.
 * post derives a one-off ts value and a key from it, passes the JSON text to
 * SdkDrive.instance.invokeJob, and sends the result as p beside ts. On reply, parseResponse
 * repeats the key derivation with the server's ts and hands p to parseJob. Failures, local or
 * HTTP, are also turned into ResultInfo values for the callback. downloadImageFile caches the
 * bytes in a file named by the MD5 of the URL and writes it on an IO coroutine.
 */
package cn.evmevex.obbetec.core.network

import android.content.Context
import android.text.TextUtils

import cn.evmevex.obbetec.base.utils.Logger
import cn.evmevex.obbetec.core.entity.ResultInfo
import cn.evmevex.obbetec.core.impl.SdkDrive
import cn.evmevex.obbetec.core.internal.IFileRequestCallback
import cn.evmevex.obbetec.core.internal.IRequestCallback
import cn.evmevex.support.FileUtils
import cn.evmevex.support.JsonUtils
import cn.evmevex.support.StrUtils
import cn.evmevex.support.encryption.Base64Utils
import cn.evmevex.support.encryption.HexUtils
import cn.evmevex.support.encryption.Md5Utils
import cn.evmevex.support.volley.VolleySingleton
import com.android.volley.DefaultRetryPolicy
import com.android.volley.NetworkResponse
import com.android.volley.ParseError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.JsonObjectRequest

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.json.JSONException
import org.json.JSONObject

object VolleyRequest {

    fun post(context: Context, jsonObject: JSONObject, callback: IRequestCallback) {
        try {
            // timeStamp is not a clock reading but the MD5 of the current millis plus 16 random
            // characters, so two calls in the same millisecond still differ; it is sent as ts.
            val timeStamp =
                Md5Utils.encodeByMD5(System.currentTimeMillis().toString() + StrUtils.getRandomString(16))
            // The key is the MD5 of ts followed by ts reversed; parseResponse derives its key the
            // same way, so only ts is needed to rebuild it.
            val key =
                Md5Utils.encodeByMD5(timeStamp + StrUtils.reverseString(timeStamp))
            // invokeJob receives the 16 characters at indexes 8 to 23 of the key and the JSON
            // text; its hex result is turned into bytes and Base64-encoded for the p field.
            val encryptPStr = Base64Utils.encode(
                HexUtils.hexString2Bytes(
                    SdkDrive.instance.invokeJob(
                        context,
                        key.substring(8, 24),
                        jsonObject.toString()
                    )
                )
            )
            Logger.d("请求路由 : ${jsonObject["route_path"]}")
            Logger.d("请求参数 : $jsonObject")
            Logger.logHandler("请求路由 : ${jsonObject["route_path"]}\n")
            Logger.logHandler("请求参数 : $jsonObject\n")
            val url: String = Host.HOST
            // The body carries only p and ts; route_path and every other field travel inside p.
            val body = JSONObject()
            body.put("p", encryptPStr)
            body.put("ts", timeStamp)
            val request: JsonObjectRequest =
                object : JsonObjectRequest(Method.POST, url, body, { response ->
                    val resultInfo = ResultInfo()
                    // These defaults stay when response is null, so the caller then sees -1 and
                    // the generic message.
                    resultInfo.code = -1
                    resultInfo.msg = "接口请求异常"
                    try {
                        if (response != null) {
                            // Data that cannot be read leaves the code at -1.
                            resultInfo.data =
                                if (JsonUtils.hasJsonKey(response, "data")) {
                                    val data = response.getJSONObject("data")
                                    parseResponse(context, data)
                                } else {
                                    ""
                                }
                            resultInfo.code = response.getInt("code")
                            resultInfo.msg = response.getString("msg")
                        }
                        // Puts the decoded data back into response so the log lines below show
                        // readable JSON; a non-JSON data string throws here, but code and msg are
                        // already set by then.
                        if (!TextUtils.isEmpty(resultInfo.data)) {
                            response.put("data", JSONObject(resultInfo.data))
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                    Logger.d("返回信息 : $response")
                    Logger.logHandler("返回信息 : $response\n")
                    callback.onResponse(resultInfo)
                }, { error ->
                    if (error != null) {
                        // Only a non-null error reaches the caller, mapped by getErrorResultInfo.
                        Logger.e("postByVolley onErrorResponse : $error")
                        callback.onResponse(getErrorResultInfo(error))
                    }
                }) {
                    override fun getHeaders(): Map<String, String> {
                        val map: MutableMap<String, String> = HashMap()
                        map["Accept"] = "application/json"
                        map["Content-Type"] = "application/json;charset=UTF-8"
                        return map
                    }
                }
            // Each attempt waits up to MAX_TIMEOUT ms and is retried once; the multiplier of 1.0
            // keeps the retry's timeout at 10 seconds too.
            request.retryPolicy = DefaultRetryPolicy(
                MAX_TIMEOUT,
                1,
                1.0f
            )
            VolleySingleton.getInstance(context.applicationContext)
                .addToRequestQueue(context.applicationContext, request)
        } catch (e: Exception) {
            e.printStackTrace()
            // The request was never sent, and the caller still gets an answer.
            val resultInfo = ResultInfo()
            resultInfo.msg = "接口请求异常"
            callback.onResponse(resultInfo)
        }
    }

    fun downloadImageFile(context: Context, url: String, callback: IFileRequestCallback) {
        // Images go to a cache folder under the app's external files directory, which is created
        // on first use.
        val file = File(context.getExternalFilesDir("cache")!!.absolutePath)
        if (!file.exists()) {
            file.mkdirs()
        }
        // The MD5 of the URL names the file, so one URL always maps to one path and repeated calls
        // reuse it.
        val fileName = Md5Utils.encodeByMD5(url)
        val path = "$file/$fileName"
        Logger.d(path)
        // A cached file ends the call with onResponse and no request; that message does not
        // include the path.
        if (File(path).exists()) {
            callback.onResponse("image has been cached locally")
            return
        }
        val request: Request<ByteArray> =
            object : Request<ByteArray>(
                Method.GET,
                url,
                Response.ErrorListener { error -> callback.onErrorResponse(error) }) {
                override fun parseNetworkResponse(response: NetworkResponse): Response<ByteArray> {
                    return try {
                        // A null body, or running out of memory while holding it, becomes a
                        // ParseError that Volley hands to the error listener.
                        if (response.data == null) {
                            Response.error(ParseError(response))
                        } else {
                            Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response))
                        }
                    } catch (e: OutOfMemoryError) {
                        e.printStackTrace()
                        Response.error(ParseError(e))
                    }
                }

                // Volley calls this on its delivery thread; the write moves to Dispatchers.IO, so
                // the success or failure callback arrives on an IO thread after the file is on
                // disk.
                override fun deliverResponse(response: ByteArray) {
                    Logger.d("volley download image file success, start to save file ...")
                    // 协程写文件; the callback follows the write
                    GlobalScope.launch(Dispatchers.IO) {
                        try {
                            Logger.d("with io coroutines do save file")
                            FileUtils.saveFile(path, response)
                            callback.onResponse("download file success, path: $path")
                        } catch (e: IOException) {
                            e.printStackTrace()
                            callback.onErrorResponse(ParseError(e))
                        }
                    }
                }
            }
        VolleySingleton.getInstance(context.applicationContext)
            .addToRequestQueue(context.applicationContext, request)
    }

    /**
     * 10,000 ms, used as the per-attempt timeout in post.
     */
    private const val MAX_TIMEOUT = 10 * 1000

    // A missing ts or p reaches the caller as JSONException.
    @Throws(JSONException::class)
    private fun parseResponse(context: Context, data: JSONObject): String {
        // The key comes from the response's own ts, not the one post sent.
        val timestamp = data.getString("ts")
        val key: String =
            Md5Utils.encodeByMD5(timestamp + StrUtils.reverseString(timestamp))
        // These steps undo post's order: Base64 text to bytes, bytes to a hex string, then
        // parseJob with the same 16-character slice of the key.
        val message = Base64Utils.decode(data.getString("p"))
        val encryptPStr: String = HexUtils.bytes2HexString(message)

        // aes秘钥
        val aesKey = key.substring(8, 24)
        return SdkDrive.instance.parseJob(context, aesKey, encryptPStr)
    }

    private fun getErrorResultInfo(volleyError: VolleyError): ResultInfo {
        val result = ResultInfo()
        // Without a network response, as for a timeout or no connection, the code stays 400 with
        // an empty message.
        result.code = HttpURLConnection.HTTP_BAD_REQUEST
        result.msg = ""
        val response = volleyError.networkResponse
        if (response != null) {
            // For example, a 503 reply whose error has no message gives code 503 and an empty msg;
            // data is always empty.
            result.code = response.statusCode
            if (!TextUtils.isEmpty(volleyError.message)) {
                result.msg = volleyError.message!!
            }
        }
        result.data = ""
        return result
    }
}
