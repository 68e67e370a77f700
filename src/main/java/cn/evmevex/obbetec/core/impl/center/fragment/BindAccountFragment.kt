/*
 * Provides a form that binds a username and password to the logged-in user. Input is trimmed and
 * checked locally, then sent as JSON through SdkRequest.bindAccount. A response code of 1 sets
 * hasBindAccount on SdkBackLoginInfo and goes back, while any other code only shows the server
 * message. The return icon and the confirm button share onClick, which tells them apart by their
 * integer tags.
 */
package cn.evmevex.obbetec.core.impl.center.fragment

import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView

import androidx.fragment.app.Fragment

import cn.evmevex.obbetec.core.entity.ResultInfo
import cn.evmevex.obbetec.core.entity.SdkBackLoginInfo
import cn.evmevex.obbetec.core.impl.center.MemberActivity
import cn.evmevex.obbetec.core.internal.IRequestCallback
import cn.evmevex.obbetec.core.network.SdkRequest
import cn.evmevex.obbetec.core.ui.EventEditText
import cn.evmevex.obbetec.core.utils.EditTextUtils
import cn.evmevex.support.ResUtils
import cn.evmevex.support.hawkeye.ToastUtils

import org.json.JSONObject

class BindAccountFragment : Fragment(), View.OnClickListener {

    private lateinit var memberActivity: MemberActivity
    private lateinit var mView: View
    private lateinit var ivReturn: ImageView
    private lateinit var eetAccount: EventEditText
    private lateinit var eetPwd: EventEditText
    private lateinit var btnConfirm: Button
    /**
     * Drawable ids resolved in initView. imgShow is the icon while the password is masked, and
     * imgHide is the icon while it is visible.
     */
    var imgHide = 0
    var imgShow = 0// 设置密码可见或不可见
    /**
     * True while the password shows as plain text. The right icon of eetPwd flips it.
     */
    var isShowText = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        memberActivity = requireActivity() as MemberActivity
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        mView = layoutInflater.inflate(
            ResUtils.getResId(requireActivity(), "yyxx_member_bind_account", "layout"),
            container, false
        )
        initView(mView)
        return mView
    }

    private fun initView(mView: View) {
        imgShow = ResUtils.getResId(requireActivity(), "yyxx_show_img", "drawable")
        imgHide = ResUtils.getResId(requireActivity(), "yyxx_hide_img", "drawable")

        ivReturn = mView.findViewById(ResUtils.getResId(requireActivity(), "yyxx_iv_return", "id"))
        // The tags 1000 and 1011 are the values onClick switches on. A clicked view without an Int
        // tag would fail the cast there.
        ivReturn.tag = 1000
        ivReturn.setOnClickListener(this)

        eetAccount = mView.findViewById(ResUtils.getResId(requireActivity(), "yyxx_eet_account", "id"))
        eetAccount.leftImageView.setBackgroundResource(
            ResUtils.getResId(
                requireActivity(),
                "yyxx_account_img",
                "drawable"
            )
        )
        eetAccount.leftImageView.visibility = View.VISIBLE
        eetAccount.rightImageView.visibility = View.GONE
        eetAccount.editText.setHint(ResUtils.getResId(requireActivity(), "yyxx_hint_bind_account_uname", "string"))

        eetPwd = mView.findViewById(ResUtils.getResId(requireActivity(), "yyxx_eet_pwd", "id"))
        // The field starts masked, to match isShowText being false and the imgShow icon set below.
        eetPwd.editText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        eetPwd.leftImageView.setBackgroundResource(ResUtils.getResId(requireActivity(), "yyxx_pwd_img", "drawable"))
        eetPwd.leftImageView.visibility = View.VISIBLE
        eetPwd.editText.setHint(ResUtils.getResId(requireActivity(), "yyxx_hint_bind_account_pwd", "string"))
        eetPwd.rightImageView.setBackgroundResource(imgShow)
        eetPwd.rightImageView.visibility = View.VISIBLE
        eetPwd.rightImageView.setOnClickListener {
            if (!isShowText) {
                isShowText = true
                eetPwd.rightImageView.setBackgroundResource(imgHide)
                eetPwd.editText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            } else {
                isShowText = false
                eetPwd.rightImageView.setBackgroundResource(imgShow)
                eetPwd.editText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            }
            // Changing inputType can move the cursor, so it is put back at the end of the text.
            eetPwd.editText.setSelection(eetPwd.editText.length())
        }

        btnConfirm = mView.findViewById(ResUtils.getResId(requireActivity(), "yyxx_btn_confirm", "id"))
        btnConfirm.tag = 1011
        btnConfirm.setOnClickListener(this)
    }

    /**
     * 绑定账号服务器请求
     */
    private fun callBindAccount() {
        // Both fields are trimmed before they are checked and sent, so surrounding spaces never
        // reach the request.
        val userName = eetAccount.editText.text.trim().toString()
        val pwd = eetPwd.editText.text.trim().toString()
        // A failed local check shows a toast and returns before any request is built.
        if (!EditTextUtils.filterAccount(userName)) {
            ToastUtils.toastInfo(
                requireActivity(),
                ResUtils.getResString(requireActivity(), "yyxx_tips_account_format_error")
            )
            return
        }
        if (!EditTextUtils.filterPwd(pwd)) {
            ToastUtils.toastInfo(
                requireActivity(),
                ResUtils.getResString(requireActivity(), "yyxx_tips_pwd_format_error")
            )
            return
        }
        try {
            val json = JSONObject()
            json.put("uid", SdkBackLoginInfo.instance.userId)
            json.put("login_type", SdkBackLoginInfo.instance.loginType)
            json.put("uname", userName)
            json.put("pwd", pwd)
            SdkRequest.instance.bindAccount(requireActivity(), json, object : IRequestCallback {
                override fun onResponse(resultInfo: ResultInfo) {
                    if (resultInfo.code == 1) {
                        SdkBackLoginInfo.instance.hasBindAccount = true
                        // A screen closed meanwhile keeps the binding but shows nothing.
                        if (!isAdded) return
                        // requireActivity throws when the fragment is detached, which is why both
                        // branches check isAdded first. onBackPressed then runs the stack pop in
                        // MemberActivity and returns to the previous screen.
                        ToastUtils.toastInfo(requireActivity(), resultInfo.msg)
                        requireActivity().onBackPressed()
                    } else if (isAdded) {
                        ToastUtils.toastInfo(requireActivity(), resultInfo.msg)
                    }
                }
            })
        } catch (e: Exception) {
            // JSONObject.put can throw. Any exception here is only printed, and the user sees no
            // message.
            e.printStackTrace()
        }
    }

    override fun onClick(v: View?) {
        if (v == null) return
        // One handler serves both views, and any other tag falls through with no effect.
        when (v.tag as Int) {
            1000 -> {
                // This goes through MemberActivity.onBackPressed, so the member-center stack pops
                // instead of the activity closing at once.
                requireActivity().onBackPressed()
            }
            1011 -> {
                callBindAccount()
            }
        }
    }
}
