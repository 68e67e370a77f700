package cn.evmevex.support.volley

import android.content.Context

import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.HurlStack
import com.android.volley.toolbox.Volley

/**
 * Stand-in for the support library's VolleySingleton: one Volley request queue. When the system
 * property `obbetec.backend` is set (e.g. "http://127.0.0.1:43567"), request URLs on the code's
 * fixed hosts are sent there instead.
 */
class VolleySingleton private constructor(context: Context) {
    private val queue: RequestQueue =
        Volley.newRequestQueue(context, HurlStack(HurlStack.UrlRewriter { rewrite(it) }))

    @Suppress("UNUSED_PARAMETER")
    fun <T> addToRequestQueue(context: Context, request: Request<T>) {
        queue.add(request)
    }

    companion object {
        private val HOSTS = arrayOf("https://testsdkapi.example", "http://assets.example")

        @Volatile
        private var instance: VolleySingleton? = null

        fun getInstance(context: Context): VolleySingleton = instance ?: synchronized(this) {
            instance ?: VolleySingleton(context.applicationContext).also { instance = it }
        }

        private fun rewrite(url: String): String {
            val backend = System.getProperty("obbetec.backend")
            if (backend.isNullOrEmpty()) return url
            val host = HOSTS.firstOrNull { url.startsWith(it) } ?: return url
            return backend + url.substring(host.length)
        }
    }
}
