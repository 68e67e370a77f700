/*
 * Lets a signed-in user change the password by typing the old and the new one. onCreateView
 * inflates the layout by name. initView sets up two EventEditText fields as masked password
 * inputs, each with a left icon and a right eye icon that switches between masked and visible
 * text. Tapping confirm runs callModifyPwd, which trims and checks both values, then sends the uid
 * and both passwords to SdkRequest.modifyUserPwd. The response callback shows the server message
 * and, on code 1, leaves the screen through the back action.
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

class ModifyPwdFragment : Fragment(), View.OnClickListener {

    private lateinit var mView: View

    private lateinit var memberActivity: MemberActivity//父activity

    private lateinit var ivReturn: ImageView//返回按钮

    private lateinit var eetOldPwd: EventEditText//原来的密码
    private lateinit var eetNewPwd: EventEditText//新的密码

    private lateinit var btnConfirm: Button//确定按钮

    /**
     * Drawable id for the eye icon, filled in initView and 0 until then; imgShow is shown while
     * the text is masked and imgHide while it is visible.
     */
    var imgShow: Int = 0

    var imgHide: Int = 0

    /**
     * Eye-toggle state for each field, where false means masked; the old and new fields toggle
     * independently.
     */
    var isShowOldText = false

    var isShowNewText = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // The cast throws ClassCastException if the host is any other activity.
        memberActivity = requireActivity() as MemberActivity

        val layout = ResUtils.getResId(requireActivity(), "yyxx_member_modify_pwd", "layout")
        mView = this.layoutInflater.inflate(layout, container, false)
        initView(mView)

        return mView
    }

    private fun initView(mView: View) {
        imgShow = ResUtils.getResId(requireActivity(), "yyxx_show_img", "drawable")
        imgHide = ResUtils.getResId(requireActivity(), "yyxx_hide_img", "drawable")

        val ivReturnId = ResUtils.getResId(requireActivity(), "yyxx_iv_return", "id")
        ivReturn = mView.findViewById(ivReturnId)
        ivReturn.tag = 1000//返回
        ivReturn.setOnClickListener(this)

        val eetOldPwdId = ResUtils.getResId(requireActivity(), "yyxx_eet_old_pwd", "id")
        eetOldPwd = mView.findViewById(eetOldPwdId)
        // The field starts masked, which matches isShowOldText being false and the imgShow icon
        // set below.
        eetOldPwd.editText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        eetOldPwd.leftImageView.setBackgroundResource(ResUtils.getResId(requireActivity(), "yyxx_pwd_img", "drawable"))
        eetOldPwd.leftImageView.visibility = View.VISIBLE

        eetOldPwd.editText.setHint(
            ResUtils.getResId(requireActivity(), "yyxx_hint_modify_pwd_old", "string")
        )
        eetOldPwd.rightImageView.setBackgroundResource(imgShow)
        eetOldPwd.rightImageView.visibility = View.VISIBLE
        eetOldPwd.rightImageView.setOnClickListener(View.OnClickListener {
            // Each tap flips the flag, swaps the icon and changes the input type; for example, the
            // first tap turns the flag from false to true, sets imgHide and shows the text.
            if (!isShowOldText) {
                isShowOldText = true
                eetOldPwd.rightImageView.setBackgroundResource(imgHide)
                eetOldPwd.editText.inputType = InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            } else {
                isShowOldText = false
                eetOldPwd.rightImageView.setBackgroundResource(imgShow)
                eetOldPwd.editText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            }
            // Changing the input type can move the cursor, so it is put back at the end of the
            // current text.
            eetOldPwd.editText.setSelection(eetOldPwd.editText.length())
        })


        val eetNewPwdId = ResUtils.getResId(requireActivity(), "yyxx_eet_new_pwd", "id")
        eetNewPwd = mView.findViewById(eetNewPwdId)
        eetNewPwd.editText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        eetNewPwd.leftImageView.setBackgroundResource(ResUtils.getResId(requireActivity(), "yyxx_pwd_img", "drawable"))
        eetNewPwd.leftImageView.visibility = View.VISIBLE
        eetNewPwd.editText.setHint(
            ResUtils.getResId(
                requireActivity(),
                "yyxx_hint_modify_pwd_new",
                "string"
            )
        )
        eetNewPwd.rightImageView.setBackgroundResource(imgShow)
        eetNewPwd.rightImageView.visibility = View.VISIBLE
        // Same toggle as the old-password field, driven by its own flag isShowNewText.
        eetNewPwd.rightImageView.setOnClickListener(View.OnClickListener {
            if (!isShowNewText) {
                isShowNewText = true
                eetNewPwd.rightImageView.setBackgroundResource(imgHide)
                eetNewPwd.editText.inputType = InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            } else {
                isShowNewText = false
                eetNewPwd.rightImageView.setBackgroundResource(imgShow)
                eetNewPwd.editText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            }
            eetNewPwd.editText.setSelection(eetNewPwd.editText.length())
        })


        val btnConfirmId = ResUtils.getResId(requireActivity(), "yyxx_btn_confirm", "id")
        btnConfirm = mView.findViewById(btnConfirmId)
        // Tag 1011 sends the confirm tap through onClick to callModifyPwd.
        btnConfirm.tag = 1011//确定
        btnConfirm.setOnClickListener(this)
    }

    /**
     * 修改密码
     */
    private fun callModifyPwd() {
        // Leading and trailing spaces are removed before checking and sending, so "  abc123 " is
        // checked and sent as "abc123".
        val oldPwd = eetOldPwd.editText.text.trim().toString()
        val newPwd = eetNewPwd.editText.text.trim().toString()
        // The old password is checked before the new one and the method stops at the first
        // failure, so when both fail only the old-password message appears and no request is made.
        if (!EditTextUtils.filterPwd(oldPwd)) {
            ToastUtils.toastInfo(
                requireActivity(),
                ResUtils.getResString(requireActivity(), "yyxx_tips_old_pwd_format_error")
            )
            return
        }
        if (!EditTextUtils.filterPwd(newPwd)) {
            ToastUtils.toastInfo(
                requireActivity(),
                ResUtils.getResString(requireActivity(), "yyxx_tips_new_pwd_format_error")
            )
            return
        }
        try {
            // Request body keys: uid from the stored login info, pwd for the current password,
            // new_pwd for the replacement.
            val jsonObject = JSONObject()
            jsonObject.put("uid", SdkBackLoginInfo.instance.userId)
            jsonObject.put("pwd", oldPwd)
            jsonObject.put("new_pwd", newPwd)

            SdkRequest.instance.modifyUserPwd(
                requireActivity(),
                jsonObject,
                object : IRequestCallback {
                    override fun onResponse(resultInfo: ResultInfo) {
                        // A screen closed meanwhile shows nothing.
                        if (!isAdded) return
                        // On code 1 the message is shown and this screen is left through the back
                        // action; any other code shows the message and leaves the typed values in
                        // place for another try.
                        if (resultInfo.code == 1) {
                            ToastUtils.toastInfo(requireActivity(), resultInfo.msg)
                            requireActivity().onBackPressed()
                        } else {
                            ToastUtils.toastInfo(requireActivity(), resultInfo.msg)
                        }
                    }
                })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onClick(v: View?) {
        if (v != null) {
            // Only the back icon and the confirm button use this listener; the eye icons have
            // their own click lambdas set in initView.
            when (v.tag as Int) {
                1000 -> requireActivity().onBackPressed()
                1011 -> callModifyPwd()

            }
        }
    }
}
