/*
 * Shows a modal loading indicator: a ScaleLoadingView with an optional white caption, stacked
 * vertically in a layout built in code on a transparent window with no title. Neither outside taps
 * nor the back key dismiss it, so callers must dismiss it themselves.
 */
package cn.evmevex.obbetec.core.ui.dialog

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.ViewGroup
import android.view.Window
import android.widget.LinearLayout
import android.widget.TextView

import cn.evmevex.support.DensityUtils
import cn.evmevex.support.ui.scaleprogress.ScaleLoadingView

class ScaleLoadingDialog(context: Context, desc: String) : Dialog(context), DialogInterface.OnKeyListener {
    private lateinit var loadingView: ScaleLoadingView
    private lateinit var layout: LinearLayout

    init {
        setCanceledOnTouchOutside(false)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Must come before addContentView in initView, because Android rejects feature requests
        // once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        initView(context, desc)
    }

    private fun initView(context: Context, desc: String) {
        window!!.attributes.gravity = Gravity.CENTER
        val params = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        layout = LinearLayout(context)
        layout.orientation = LinearLayout.VERTICAL
        // Sizes are converted from dp so the indicator keeps the same physical size across screen
        // densities.
        val circleSize = DensityUtils.dip2px(context, 60f)
        val circleMargin = DensityUtils.dip2px(context, 3f)
        val lightColor = Color.parseColor("#7EB944")
        val darkColor = Color.parseColor("#1DB1AD")
        loadingView = ScaleLoadingView(context, circleSize, circleMargin, 5, lightColor, darkColor)
        val viewParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        viewParams.gravity = Gravity.CENTER
        layout.addView(loadingView, viewParams)
        // The caption is added only for a non-empty desc; otherwise the indicator is shown alone.
        if (!TextUtils.isEmpty(desc)) {
            val tv = TextView(context)
            tv.text = desc
            tv.setTextColor(Color.WHITE)
            val textParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            textParams.gravity = Gravity.CENTER
            layout.addView(tv, textParams)
        }
        addContentView(layout, params)
        // Registers this dialog as its own key listener, so key events are routed to onKey below.
        setOnKeyListener(this)
    }

    /**
     * Returning true consumes the event: any back event with a repeat count of zero is swallowed,
     * while other keys fall through to the default handling.
     */
    override fun onKey(dialog: DialogInterface?, keyCode: Int, event: KeyEvent): Boolean {
        // 防止用户在loading的时候按返回键取消loading
        return keyCode == KeyEvent.KEYCODE_BACK && event.repeatCount == 0
    }
}
