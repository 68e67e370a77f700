/*
 * Shows a centred tips dialog from the yyxx_tips_dialog layout and exposes its message text and
 * two buttons, so callers set the text and click handlers. The doubleButton flag decides whether
 * the right button is shown.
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
import android.widget.Button
import android.widget.TextView

import cn.evmevex.support.ResUtils

class TipsDialog(context: Context, doubleButton: Boolean) : Dialog(context) {
    /**
     * Setters are private: callers can change the contents of these views but not which views the
     * dialog holds.
     */
    lateinit var textView: TextView
        private set
    lateinit var leftButton: Button
        private set
    lateinit var rightButton: Button
        private set

    init {
        setCanceledOnTouchOutside(false)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Requested before initView calls setContentView, as Android requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        initView(context, doubleButton)
    }

    private fun initView(context: Context, doubleButton: Boolean) {
        val view = LayoutInflater.from(context).inflate(ResUtils.getResId(context, "yyxx_tips_dialog", "layout"), null)
        setContentView(view)
        window!!.attributes.gravity = Gravity.CENTER
        textView = view.findViewById(ResUtils.getResId(context, "yyxx_dialog_content", "id"))
        leftButton = view.findViewById(ResUtils.getResId(context, "yyxx_dialog_left", "id"))
        rightButton = view.findViewById(ResUtils.getResId(context, "yyxx_dialog_right", "id"))
        // Only the right button is toggled here; the left button's visibility is left to the
        // layout.
        if (doubleButton){
            rightButton.visibility=View.VISIBLE
        }else{
            rightButton.visibility=View.GONE
        }
    }
}
