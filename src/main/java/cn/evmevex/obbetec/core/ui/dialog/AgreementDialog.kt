/*
 * Shows a URL in a centered dialog that a tap outside does not close. The constructor builds the
 * window and layout first. It then creates a WebView inside the layout's container and loads the
 * page, or shows a fixed message when there is no network. ivReturn is exposed so the caller can
 * attach the close action, since the dialog sets no listener on it.
 */
package cn.evmevex.obbetec.core.ui.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.webkit.CookieSyncManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView

import cn.evmevex.support.DensityUtils
import cn.evmevex.support.ResUtils
import cn.evmevex.support.device.DeviceInfoUtils

class AgreementDialog : Dialog {
    lateinit var ivReturn: ImageView
        private set
    /**
     * Assigned before initView runs, because initView reads it to choose the width.
     */
    val isLandscape: Boolean
    constructor(context: Context, url: String, isLandscape: Boolean) : super(context) {
        this.isLandscape = isLandscape
        // initView must run before initWebView, because the WebView is added to a container that
        // only exists after setContentView.
        initView(context)
        initWebView(url)
    }

    private fun initView(context: Context) {
        setCanceledOnTouchOutside(false)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // Window features must be requested before content is set, so this call has to stay above
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(LayoutInflater.from(context).
                inflate(ResUtils.getResId(context, "yyxx_agreement_dialog", "layout"),null))

        // The window attributes are edited in place, and only height, width and gravity change.
        val params = window!!.attributes

        params.height = WindowManager.LayoutParams.WRAP_CONTENT

        // Width comes from the first value returned by DensityUtils.getHeightAndWidth. If that
        // value is 1080, landscape gives 540 and portrait gives 1000, leaving 40 on each side.
        if (isLandscape) {
            params.width = (DensityUtils.getHeightAndWidth(context)[0] / 2)
        } else params.width = DensityUtils.getHeightAndWidth(context)[0] - 80
        params.gravity = Gravity.CENTER

        ivReturn = findViewById(ResUtils.getResId(context, "yyxx_iv_return","id"))

    }

    private fun initWebView(url: String) {
        val webView = WebView(context)
        webView.isVerticalScrollBarEnabled = true
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY)
        // The WebView is built in code and added to the layout's container, not declared in the
        // layout.
        findViewById<FrameLayout>(ResUtils.getResId(context, "yyxx_webview_container", "id"))
                .addView(webView)
        val webSettings = webView.settings
        webSettings.allowFileAccess = true
        webSettings.layoutAlgorithm = WebSettings.LayoutAlgorithm.NARROW_COLUMNS
        webSettings.setSupportZoom(true)
        webSettings.saveFormData = true
        webSettings.savePassword = true
        webSettings.builtInZoomControls = false
        webSettings.useWideViewPort = true
        webSettings.setSupportMultipleWindows(false)
        webSettings.setAppCacheEnabled(true)
        webSettings.domStorageEnabled = true
        webSettings.javaScriptEnabled = true
        webSettings.setGeolocationEnabled(true)
        webSettings.setAppCacheMaxSize(java.lang.Long.MAX_VALUE)
        webSettings.setAppCachePath(context.getDir("appcache", Context.MODE_PRIVATE).path)
        webSettings.databasePath = context.getDir("databases", Context.MODE_PRIVATE).path
        webSettings.setGeolocationDatabasePath(context.getDir("geolocation", Context.MODE_PRIVATE)
                .path)
        webSettings.pluginState = WebSettings.PluginState.ON_DEMAND

        // createInstance has to run before getInstance can be used.
        CookieSyncManager.createInstance(context)
        CookieSyncManager.getInstance().sync()
        // When offline the URL is never requested, and the fixed message is rendered as HTML
        // instead.
        if (DeviceInfoUtils.isNetworkConnected(context)) {
            webView.loadUrl(url)
        } else {
            webView.loadData("网络异常,请检查重试", "text/html; charset=UTF-8", null)
        }
        // The client is attached after the first load call and governs the links followed from the
        // page.
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                // Non-http(s) URLs fall through to return false, so the WebView handles them
                // itself.
                if (url.startsWith("http:") || url.startsWith("https:")) {
                    // With no back history the WebView loads the URL itself. Otherwise a tapped
                    // link is loaded through loadUrl and reported as handled.
                    if (!view.canGoBack()) {
                        return false
                    }
                    val hitTestResult: WebView.HitTestResult = view.hitTestResult
                    // An unknown hit type means the load was not started by a tap
                    if (hitTestResult.type == WebView.HitTestResult.UNKNOWN_TYPE) {
                        return false
                    }
                    view.loadUrl(url)
                    return true
                }
                return false
            }
        }
    }
}
