/*
 * start passes the link as an intent extra; onCreate builds the WebView in code with JavaScript
 * and DOM storage on, shows it and loads the link; onDestroy destroys it.
 */
package cn.evmevex.obbetec.core.impl.center

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * 网页界面（网页充值、礼包、客服、邀请）：全屏 WebView 加载传入的链接，返回键关闭
 */
class HybridActivity : Activity() {

    companion object {
        private const val EXTRA_URL = "url"

        fun start(activity: Activity, url: String) {
            activity.startActivity(
                Intent(activity, HybridActivity::class.java)
                    .putExtra(EXTRA_URL, url)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }

    private lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        // A plain WebViewClient keeps followed links inside this WebView instead of handing them
        // to another app.
        webView.webViewClient = WebViewClient()
        setContentView(webView)
        // A missing extra loads an empty URL.
        webView.loadUrl(intent.getStringExtra(EXTRA_URL) ?: "")
    }

    override fun onDestroy() {
        // webView is always set here, because onCreate assigns it before anything else can destroy
        // the activity.
        webView.destroy()
        super.onDestroy()
    }
}
