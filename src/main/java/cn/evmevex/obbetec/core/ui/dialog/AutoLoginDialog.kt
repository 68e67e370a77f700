/*
 * Builds a centered, wrap-content dialog that shows an account and a number in two text views and
 * offers a switch button. All three are exposed so the caller can fill them and wire them up.
 * Neither a tap outside nor a back press dismisses it, so closing it is left to the caller's code.
 */
package cn.evmevex.obbetec.core.ui.dialog

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView

import cn.evmevex.support.ResUtils

class AutoLoginDialog :Dialog, DialogInterface.OnKeyListener {

    lateinit var tvAccount: TextView
        private set
    /**
     * Unlike the other two views, tvNum can also be reassigned from outside.
     */
    lateinit var tvNum: TextView
    lateinit var btnSwitch: Button
        private set
    constructor(context: Context) : super(context) {
        setCanceledOnTouchOutside(false)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // Requested before initView calls setContentView, because window features cannot be
        // requested after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        initView(context)
    }

    private fun initView(context: Context) {
        val view = LayoutInflater.from(context).
                inflate(ResUtils.getResId(context, "yyxx_auto_login_dialog", "layout"),
                        null)
        setContentView(view)

        val params = window!!.attributes
        params.height = WindowManager.LayoutParams.WRAP_CONTENT
        params.width = WindowManager.LayoutParams.WRAP_CONTENT
        params.gravity = Gravity.CENTER
        tvAccount = view.findViewById(ResUtils.getResId(context, "yyxx_iv_account","id"))
        tvNum = view.findViewById(ResUtils.getResId(context,"yyxx_iv_num","id"))
        btnSwitch = view.findViewById(ResUtils.getResId(context,"yyxx_btn_switch","id"))
        // The dialog acts as its own key listener, which routes back presses to onKey.
        setOnKeyListener(this)
    }

    // Swallows the back key so the dialog cannot be dismissed with it
    override fun onKey(dialog: DialogInterface?, keyCode: Int, event: KeyEvent): Boolean {
        // Only events with a repeat count of zero are consumed. Auto-repeat events while the key
        // is held return false and reach default handling.
        return if (keyCode == KeyEvent.KEYCODE_BACK && event.repeatCount == 0) {
            true
        }else {
            false
        }
    }
}
