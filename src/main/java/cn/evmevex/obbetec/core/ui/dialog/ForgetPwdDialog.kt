/*
 * Builds a forgot-password dialog whose layout, drawables, strings and view ids are all looked up
 * by name through ResUtils. It exposes the account and phone inputs, area label, arrow and confirm
 * button so callers can wire them up. Tapping the arrow toggles a drop-down of area codes that is
 * built once at construction from the caller's list. Choosing an entry closes the drop-down, shows
 * the code and stores it in code. The list passed in is shared: it gets default entries when
 * empty, and dismiss clears it.
 */
package cn.evmevex.obbetec.core.ui.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView

import cn.evmevex.obbetec.core.ui.EventEditText
import cn.evmevex.support.DensityUtils
import cn.evmevex.support.ResUtils

class ForgetPwdDialog(context: Context, private val isLandscape: Boolean,
                      private val areaCodeList: MutableList<String>) :
    Dialog(context, ResUtils.getResId(context, "ObbeTecTheme", "style")) {
    lateinit var eetAccount: EventEditText
        private set
    lateinit var tvArea: TextView
    lateinit var ivArrow: ImageView
    lateinit var eetPhone: EventEditText
        private set
    private lateinit var rlAreaList: RelativeLayout
    private lateinit var llAreaList: LinearLayout
    private lateinit var svAreaList: ScrollView
    lateinit var btnConfirm: Button
    /**
     * Drawable ids for the arrow icon, filled in initView; the up icon marks an open drop-down and
     * the down icon a closed one.
     */
    private var imgDown: Int = 0
    private var imgUp: Int = 0
    lateinit var ivReturn: ImageView
    /**
     * Stays empty until the user picks an entry from the drop-down, because only OnItemClick
     * assigns it.
     */
    var code:String=""
        private set

    init {
        setCanceledOnTouchOutside(false)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Window features must be requested before initView sets the content view, or Android
        // throws, so this call comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        initView(context)
    }

    private fun initView(context: Context) {
        val view = LayoutInflater.from(context).inflate(ResUtils.getResId(context, "yyxx_forget_pwd_dialog", "layout"), null)
        setContentView(view)
        window!!.attributes.apply {
            height = WindowManager.LayoutParams.WRAP_CONTENT
            // Landscape uses half of the first value returned by DensityUtils.getHeightAndWidth,
            // and portrait uses that value less 80 pixels.
            width = if (isLandscape) {
                DensityUtils.getHeightAndWidth(context)[0] / 2
            } else {
                DensityUtils.getHeightAndWidth(context)[0] - 80
            }
            gravity = Gravity.CENTER
        }
        imgUp = ResUtils.getResId(context, "yyxx_pack_up_white_img", "drawable")
        imgDown = ResUtils.getResId(context, "yyxx_pack_down_white_img", "drawable")
        ivReturn = view.findViewById(ResUtils.getResId(context, "yyxx_iv_return", "id"))
        ivReturn.setOnClickListener { dismiss() }
        eetAccount = view.findViewById(ResUtils.getResId(context, "yyxx_eet_account", "id"))
        eetAccount.leftImageView.setBackgroundResource(ResUtils.getResId(context, "yyxx_account_img", "drawable"))
        eetAccount.leftImageView.visibility = View.VISIBLE
        eetAccount.editText.setHint(ResUtils.getResId(context, "yyxx_hint_account", "string"))
        tvArea = view.findViewById(ResUtils.getResId(context, "yyxx_tv_area", "id"))
        ivArrow = view.findViewById(ResUtils.getResId(context, "yyxx_iv_arrow", "id"))
        ivArrow.setOnClickListener { changeAreaList() }
        eetPhone = view.findViewById(ResUtils.getResId(context, "yyxx_eet_phone", "id"))
        eetPhone.editText.setHint(ResUtils.getResId(context, "yyxx_hint_forget_phone", "string"))
        rlAreaList = view.findViewById(ResUtils.getResId(context, "yyxx_rl_area_list", "id"))
        // Starts hidden so that the first arrow tap in changeAreaList opens it.
        rlAreaList.visibility = View.GONE
        llAreaList = view.findViewById(ResUtils.getResId(context, "yyxx_ll_area_list", "id"))
        svAreaList = view.findViewById(ResUtils.getResId(context, "yyxx_sv_area_list", "id"))
        btnConfirm = view.findViewById(ResUtils.getResId(context, "yyxx_btn_confirm", "id"))
        // Must run last, since it reads tvArea and fills llAreaList and svAreaList, which are
        // found above.
        autoFillAreaList(context)
    }

    // Falls back to default area codes when none are supplied
    private fun autoFillAreaList(context: Context) {
        // Adds to the caller's own list object, so the defaults are also seen by whoever passed it
        // in.
        if (areaCodeList.size == 0) {
            areaCodeList.add("86")
            areaCodeList.add("852")
            areaCodeList.add("853")
            areaCodeList.add("886")
        }
        initAreaList(context)
    }

    private fun initAreaList(context: Context) {
        llAreaList.removeAllViews()
        // Row height comes from tvArea's layout height, or 100 when it has no layout params. The
        // scroll view shows at most two rows: four codes at 100 each give a list 200 high, and one
        // code gives 100.
        val popUpHeight = if (tvArea.layoutParams != null) tvArea.layoutParams.height else 100
        var layoutParamsHeight = if (areaCodeList.size < 2) areaCodeList.size * popUpHeight else popUpHeight * 2
        areaCodeList.forEach { areaCode ->
            val divideLine = View(context)
            divideLine.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2)
            divideLine.setBackgroundColor(Color.parseColor("#E6FFFFFF"))
            // A divider is inserted only before the second and later rows, so none sits above the
            // first.
            if (llAreaList.childCount > 0) {
                llAreaList.addView(divideLine)
            }
            val view = LayoutInflater.from(context).inflate(ResUtils.getResId(context, "yyxx_area_list_item", "layout"), null)
            view?.apply {
                findViewById<TextView>(ResUtils.getResId(context, "yyxx_tv_area", "id")).apply {
                    gravity = Gravity.CENTER
                    text = areaCode
                }
                // Each row gets its own listener, which holds that row's code.
                setOnClickListener(OnItemClick(areaCode))
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, popUpHeight)
                llAreaList.addView(this, llAreaList.childCount)
            }
        }
        svAreaList.layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, layoutParamsHeight)
    }

    private inner class OnItemClick(val areaCode: String) : View.OnClickListener {
        override fun onClick(v: View?) {
            // The drop-down is open whenever a row can be tapped, so this toggle closes it and
            // restores the down arrow.
            changeAreaList()
            tvArea.text = areaCode
            code=areaCode
        }
    }

    private fun changeAreaList() {
        if (rlAreaList.visibility == View.GONE) {
            ivArrow.setBackgroundResource(imgUp)
            rlAreaList.visibility = View.VISIBLE
        } else {
            ivArrow.setBackgroundResource(imgDown)
            rlAreaList.visibility = View.GONE
        }
    }

    override fun dismiss() {
        super.dismiss()
        // Empties the caller's shared list and hides the drop-down so a later show starts closed;
        // the rows already built in llAreaList are not rebuilt.
        areaCodeList.clear()
        rlAreaList.visibility = View.GONE
    }
}
