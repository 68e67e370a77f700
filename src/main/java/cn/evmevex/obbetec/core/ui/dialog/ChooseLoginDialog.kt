/*
 * Builds a centered, wrap-content login chooser dialog with four image views, one per login type.
 * The views are exposed read-only so the caller can attach click handling. A tap outside does not
 * close it, and the back key is left to default dialog handling.
 */
package cn.evmevex.obbetec.core.ui.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView

import cn.evmevex.support.ResUtils

class ChooseLoginDialog : Dialog {
    lateinit var typeGoogle: ImageView
        private set
    lateinit var typeFacebook: ImageView
        private set
    lateinit var typeAccount: ImageView
        private set
    lateinit var typeGuest: ImageView
        private set
    constructor(context: Context) : super(context) {
        setCanceledOnTouchOutside(false)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // Must come before initView, which sets the content view.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        initView(context)
    }

    private fun initView(context: Context) {
        val view = LayoutInflater.from(context).
                inflate(ResUtils.getResId(context, "yyxx_choose_login_dialog", "layout"),
                        null)
        setContentView(view)

        val params = window!!.attributes
        params.height = WindowManager.LayoutParams.WRAP_CONTENT
        params.width = WindowManager.LayoutParams.WRAP_CONTENT
        params.gravity = Gravity.CENTER
        // Each id is resolved by name at runtime through ResUtils, so the layout must contain
        // views with these names.
        typeGoogle = view.findViewById(ResUtils.getResId(context, "yyxx_iv_google","id"))
        typeFacebook = view.findViewById(ResUtils.getResId(context,"yyxx_iv_facebook","id"))
        typeAccount = view.findViewById(ResUtils.getResId(context,"yyxx_iv_account","id"))
        typeGuest = view.findViewById(ResUtils.getResId(context,"yyxx_iv_guest","id"))
    }
}
