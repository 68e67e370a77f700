/*
 * Runs the screen where a logged-in user binds a phone number. The user picks an area code from a
 * drop-down list, requests an SMS code, then submits the phone number and the code. onCreateView
 * inflates the layout, and initView wires the views, fills the area-code list from the init data
 * or a built-in fallback, and builds its rows. Clicks on the tagged views go through onClick to
 * the captcha and bind requests in SdkRequest, whose callbacks toast the server message. A
 * successful captcha request starts a 60-second countdown. Its ticks come back through a
 * main-looper handler, and on every resume showOrHideTips shows either the input form or a masked
 * bound-number notice.
 */
package cn.evmevex.obbetec.core.impl.center.fragment

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment

import cn.evmevex.obbetec.base.utils.Logger
import cn.evmevex.obbetec.core.entity.ResultInfo
import cn.evmevex.obbetec.core.entity.SdkBackLoginInfo
import cn.evmevex.obbetec.core.impl.SdkBridgeImpl
import cn.evmevex.obbetec.core.impl.center.MemberActivity
import cn.evmevex.obbetec.core.internal.IRequestCallback
import cn.evmevex.obbetec.core.network.SdkRequest
import cn.evmevex.obbetec.core.ui.EventEditText
import cn.evmevex.obbetec.core.utils.EditTextUtils
import cn.evmevex.obbetec.core.utils.TimeDownUtils
import cn.evmevex.support.ResUtils
import cn.evmevex.support.hawkeye.ToastUtils

import java.util.ArrayList

import org.json.JSONObject

// 绑定手机fragment
class BindPhoneFragment : Fragment(), View.OnClickListener {
    private lateinit var mView: View
    private lateinit var memberActivity: MemberActivity

    // 返回
    private lateinit var ivReturn: ImageView

    private lateinit var llGroup1: LinearLayout
    private lateinit var llGroup2: LinearLayout
    private lateinit var eetPhone: EventEditText
    private lateinit var eetCaptcha: EventEditText
    private lateinit var btnCaptCha: Button

    private lateinit var rlAreaList: RelativeLayout
    private lateinit var llAreaList: LinearLayout
    private lateinit var svAreaList: ScrollView
    private lateinit var tvArea: TextView
    private lateinit var ivArrow: ImageView
    /**
     * Area code chosen from the drop-down. It stays empty until a row is tapped, so callGetCaptcha
     * rejects the request until then.
     */
    private var code = ""
    /**
     * Drawable ids for the arrow when the list is open or closed. Both are 0 until initView
     * resolves them.
     */
    private var imgUp: Int = 0
    private var imgDown: Int = 0
    /**
     * Codes shown in the drop-down. autoFillAreaList appends to it once per view creation, and
     * onDestroy empties it.
     */
    private val areaCodeList: MutableList<String> = ArrayList()
    private lateinit var btnConfirm: Button
    private lateinit var clTips: ConstraintLayout
    private lateinit var tvBindTips: TextView

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        // The fragment must be hosted by MemberActivity; any other host makes this cast throw
        // ClassCastException.
        memberActivity = requireActivity() as MemberActivity
        mView = layoutInflater.inflate(
            ResUtils.getResId(
                requireActivity(),
                "yyxx_member_bind_phone",
                "layout"
            ), container, false
        )
        initView(mView)
        return mView
    }

    private fun initView(view: View) {
        imgUp = ResUtils.getResId(context, "yyxx_pack_up_white_img", "drawable")
        imgDown = ResUtils.getResId(context, "yyxx_pack_down_white_img", "drawable")

        ivReturn =
            view.findViewById(ResUtils.getResId(requireActivity(), "yyxx_iv_return", "id"))
        // onClick switches on this tag, so every view given this listener needs an Int tag from
        // the set it handles.
        ivReturn.tag = 1000
        ivReturn.setOnClickListener(this)
        llGroup1 =
            view.findViewById(ResUtils.getResId(requireActivity(), "yyxx_ll_group1", "id"))
        llGroup2 =
            view.findViewById(ResUtils.getResId(requireActivity(), "yyxx_ll_group2", "id"))
        clTips =
            view.findViewById(ResUtils.getResId(requireActivity(), "yyxx_cl_tips", "id"))
        eetPhone =
            view.findViewById(ResUtils.getResId(requireActivity(), "yyxx_eet_phone", "id"))
        eetPhone.editText
            .setHint(ResUtils.getResString(requireActivity(), "yyxx_hint_forget_phone"))
        eetCaptcha =
            view.findViewById(ResUtils.getResId(requireActivity(), "yyxx_eet_captcha", "id"))
        eetCaptcha.editText
            .setHint(ResUtils.getResString(requireActivity(), "yyxx_hint_bind_phone_captcha"))
        btnCaptCha =
            view.findViewById(ResUtils.getResId(requireActivity(), "yyxx_btn_captcha", "id"))
        btnCaptCha.tag = 1017
        btnCaptCha.setOnClickListener(this)
        btnConfirm =
            view.findViewById(ResUtils.getResId(requireActivity(), "yyxx_btn_confirm", "id"))
        btnConfirm.tag = 1011
        btnConfirm.setOnClickListener(this)
        rlAreaList =
            view.findViewById(ResUtils.getResId(requireActivity(), "yyxx_rl_area_list", "id"))
        // The drop-down starts closed. changeAreaList treats GONE as closed and anything else as
        // open.
        rlAreaList.visibility = View.GONE
        llAreaList =
            view.findViewById(ResUtils.getResId(requireActivity(), "yyxx_ll_area_list", "id"))
        svAreaList =
            view.findViewById(ResUtils.getResId(requireActivity(), "yyxx_sv_area_list", "id"))
        tvArea = view.findViewById(ResUtils.getResId(requireActivity(), "yyxx_tv_area", "id"))
        ivArrow = view.findViewById(ResUtils.getResId(requireActivity(), "yyxx_iv_arrow", "id"))
        // The arrow has its own listener and no tag, so its clicks never reach the tag switch in
        // onClick.
        ivArrow.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                changeAreaList()
            }
        })
        // llAreaList, svAreaList and tvArea must already be found here, since building the rows
        // reads tvArea's height and fills the list views.
        autoFillAreaList(requireActivity())

        tvBindTips = view.findViewById(ResUtils.getResId(requireActivity(), "yyxx_tv_tips2", "id"))
    }

    // 自动填充区号列表
    private fun autoFillAreaList(context: Context) {
        // A null or empty server list falls back to four fixed codes; otherwise the server's codes
        // are copied in order. Either way, entries are appended to the existing list, not
        // replaced.
        if (SdkBridgeImpl.initBean.areaCodeList.isNullOrEmpty()) {
            areaCodeList.add("86")
            areaCodeList.add("852")
            areaCodeList.add("853")
            areaCodeList.add("886")
        } else {
            for (item in SdkBridgeImpl.initBean.areaCodeList) {
                areaCodeList.add(item)
            }
        }

        initAreaList(context)
    }

    private fun initAreaList(context: Context) {
        // Dynamically add area code items
        llAreaList.removeAllViews()
        // Each row is as tall as the tvArea label's layout height, or 100 px when the label has no
        // layout params.
        val imgH: Int = if (tvArea.layoutParams != null) {
            tvArea.layoutParams.height
        } else {
            100
        }
        // The scroll view is capped at two rows. With 4 codes and imgH 100, listH is 200 and the
        // rest scroll; with 1 code it is 100.
        val listH = if (areaCodeList.size < 2) {
            areaCodeList.size * imgH
        } else {
            imgH * 2
        }
        for (areaCode in areaCodeList) {
            val view = View(context)
            val params = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                2
            )
            view.layoutParams = params
            view.setBackgroundColor(Color.parseColor("#E6FFFFFF"))
            // A divider goes in only once a row already exists, so dividers sit between rows and
            // never above the first.
            if (llAreaList.childCount > 0) {
                llAreaList.addView(view)
            }
            val itemView = LayoutInflater.from(context).inflate(
                ResUtils.getResId(
                    context,
                    "yyxx_area_list_item", "layout"
                ), null
            )
            if (itemView != null) {
                val item = itemView.findViewById<TextView>(
                    ResUtils.getResId(
                        context,
                        "yyxx_tv_area", "id"
                    )
                )
                item.gravity = Gravity.CENTER
                item.text = areaCode
                itemView.setOnClickListener(OnItemClick(areaCode))
                itemView.layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, imgH
                )
                // Index childCount appends the row after the divider just added.
                llAreaList.addView(itemView, llAreaList.childCount)
            }
        }
        // The new params fix the scroll view's height at listH, which sets how many rows are
        // visible without scrolling.
        svAreaList.layoutParams =
            RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                listH
            )
    }

    /**
     * Rows can only be tapped while the list is shown, so changeAreaList here closes it. The code
     * is then recorded both on screen and in code, which callGetCaptcha reads.
     */
    private inner class OnItemClick(val areaCode: String) : View.OnClickListener {
        override fun onClick(v: View?) {
            changeAreaList()
            tvArea.text = areaCode
            code = areaCode
        }

    }

    // 改变区号列表状态
    private fun changeAreaList() {
        // Visibility of rlAreaList is the only open/closed state; the arrow image is switched to
        // match it.
        if (rlAreaList.visibility == View.GONE) {
            ivArrow.setBackgroundResource(imgUp)
            rlAreaList.visibility = View.VISIBLE
        } else {
            ivArrow.setBackgroundResource(imgDown)
            rlAreaList.visibility = View.GONE
        }
    }

    // 请求验证码
    private fun callGetCaptcha() {
        val areaCodeInput = code
        Logger.d("${areaCodeInput} ...")
        val accountInput = eetPhone.editText.text.trim().toString()
        // An empty code, or one equal to the area-code placeholder text, counts as not chosen, and
        // no request is sent.
        if (TextUtils.isEmpty(areaCodeInput) || areaCodeInput == ResUtils.getResString(
                requireActivity(),
                "yyxx_tv_area_code"
            )
        ) {
            ToastUtils.toastInfo(
                requireActivity(),
                ResUtils.getResString(requireActivity(), "yyxx_tips_area_code_format_error")
            )
            return
        }
        // EditTextUtils.filterPhone judges the phone format. A failed check stops before any
        // request is built.
        if (!EditTextUtils.filterPhone(accountInput)) {
            ToastUtils.toastInfo(
                requireActivity(),
                ResUtils.getResString(requireActivity(), "yyxx_tips_phone_format_error")
            )
            return
        }
        try {
            val data = JSONObject()
            data.put("sms_type", "bind_phone")
            data.put("area_code", areaCodeInput)
            data.put("phone_number", accountInput)
            SdkRequest.instance.getCaptcha(requireActivity(),
                data, object : IRequestCallback {
                    override fun onResponse(resultInfo: ResultInfo) {
                        // A screen closed meanwhile takes no toast and no countdown.
                        if (!isAdded) return
                        // Only a reply with code 1 starts the countdown; any other code just shows
                        // the server's message.
                        if (resultInfo.code == 1) {
                            ToastUtils.toastInfo(requireActivity(), resultInfo.msg)
                            changeTimeNum()
                        } else {
                            ToastUtils.toastInfo(requireActivity(), resultInfo.msg)
                        }
                    }
                })
        } catch (e: Exception) {
            // Failures while building the JSON or sending the request are only printed; the user
            // sees no message.
            e.printStackTrace()
        }
    }

    // 绑定手机
    private fun callBindPhone() {
        // The captcha is checked before the phone, so an empty captcha is reported even when the
        // phone is also invalid.
        val accountInput = eetPhone.editText.text.trim().toString()
        val captchaInput = eetCaptcha.editText.text.trim().toString()
        if (TextUtils.isEmpty(captchaInput)) {
            ToastUtils.toastInfo(
                requireActivity(),
                ResUtils.getResString(requireActivity(), "yyxx_tips_captcha_format_error")
            )
            return
        }
        if (!EditTextUtils.filterPhone(accountInput)) {
            ToastUtils.toastInfo(
                requireActivity(),
                ResUtils.getResString(requireActivity(), "yyxx_tips_phone_format_error")
            )
            return
        }
        try {
            val data = JSONObject()
            // The user id comes from the shared login info, not from this screen.
            data.put("uid", SdkBackLoginInfo.instance.userId)
            data.put("phone_number", accountInput)
            data.put("sms_code", captchaInput)
            SdkRequest.instance.bindPhone(requireActivity(),
                data, object : IRequestCallback {
                    override fun onResponse(resultInfo: ResultInfo) {
                        if (resultInfo.code == 1) {
                            // Storing the number before the isAdded check means showOrHideTips
                            // shows the bound notice on the next resume, even if this screen was
                            // closed meanwhile.
                            SdkBackLoginInfo.instance.phoneNum = accountInput
                            // A screen closed meanwhile keeps the number but shows nothing.
                            if (!isAdded) return
                            ToastUtils.toastInfo(requireActivity(), resultInfo.msg)
                            // On success the screen leaves through the activity's back handling.
                            requireActivity().onBackPressed()
                        } else if (isAdded) {
                            ToastUtils.toastInfo(requireActivity(), resultInfo.msg)
                        }
                    }
                })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // 101: 倒计时消息
    private val handler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                // msg.obj must be an Int. The two countdown callbacks are the only senders shown,
                // and both put the remaining seconds there.
                101 -> changeTimeView(msg.obj as Int)
                else -> {}
            }
        }
    }

    private fun changeTimeView(time: Int) {
        // At 0 or below, the button is re-enabled and gets its normal label back. Above 0 it is
        // disabled and shows the seconds, for example 42s.
        btnCaptCha.text = if (time <= 0) {
            btnCaptCha.isEnabled = true
            ResUtils.getResString(requireActivity(), "yyxx_tv_get_captcha")
        } else {
            btnCaptCha.isEnabled = false
            time.toString() + "s"
        }
    }

    private fun changeTimeNum() {
        // When TimeDownUtils reports a countdown running, no new one is started; the new callback
        // is passed to resetCallback instead.
        if (!TimeDownUtils.isRunning()) {
            TimeDownUtils.start(60, object : TimeDownUtils.TimeCallback {
                override fun onTime(time: Int) {
                    // Ticks are posted to the main-looper handler, so the button text is changed
                    // on the main thread.
                    val message = Message.obtain()
                    message.what = 101
                    message.obj = time
                    handler.sendMessage(message)
                }
            })
        } else {
            TimeDownUtils.resetCallback(object : TimeDownUtils.TimeCallback {
                override fun onTime(time: Int) {
                    val message = Message.obtain()
                    message.what = 101
                    message.obj = time
                    handler.sendMessage(message)
                }
            })
        }
    }

    // 隐藏或者显示组1，2，或bind_phone_tips
    private fun showOrHideTips() {
        // An empty stored number shows the input groups and the confirm button. Any other value
        // hides them and shows the tips area.
        if (TextUtils.isEmpty(SdkBackLoginInfo.instance.phoneNum)) {
            llGroup1.visibility = View.VISIBLE
            llGroup2.visibility = View.VISIBLE
            clTips.visibility = View.GONE
            btnConfirm.visibility = View.VISIBLE
        } else {
            llGroup1.visibility = View.GONE
            llGroup2.visibility = View.GONE
            clTips.visibility = View.VISIBLE
            btnConfirm.visibility = View.GONE
            // Numbers longer than 6 chars keep the first and last 3, so 12345678901 becomes
            // 123xxxx901. Numbers of 6 chars or fewer are shown whole.
            val currentPhoneNum = if (SdkBackLoginInfo.instance.phoneNum.length > 6) {
                SdkBackLoginInfo.instance.phoneNum.substring(0, 3) +
                        "xxxx" + SdkBackLoginInfo.instance.phoneNum.substring(
                    SdkBackLoginInfo.instance.phoneNum.length - 3,
                    SdkBackLoginInfo.instance.phoneNum.length
                )
            } else {
                SdkBackLoginInfo.instance.phoneNum
            }
            tvBindTips.text =
                "${ResUtils.getResString(
                    requireActivity(),
                    "yyxx_iv_bind_phone_tips2",
                )}$currentPhoneNum"
        }
    }

    override fun onResume() {
        super.onResume()
        // Because this runs on every resume, the screen switches to the notice as soon as phoneNum
        // has been set.
        showOrHideTips()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clearing here stops a later autoFillAreaList on this instance from appending the codes a
        // second time.
        areaCodeList.clear()
        rlAreaList.visibility = View.GONE
        // Ticks already posted to this screen are dropped with it.
        handler.removeCallbacksAndMessages(null)
    }

    // 1000: 返回, 1017: 获取验证码, 1011: 确认绑定
    override fun onClick(v: View?) {
        if (v != null) {
            // A tag that is not an Int throws here; Int tags other than the three handled are
            // ignored.
            when (v.tag as Int) {
                1000 -> {
                    requireActivity().onBackPressed()
                }

                1017 -> callGetCaptcha()

                1011 -> callBindPhone()
            }
        }
    }
}
