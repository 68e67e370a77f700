/*
 * Shows a registration form with account and password fields and an optional privacy-agreement
 * checkbox and link, and hands valid input to the host LoginActivity's sign-in implementation.
 * onCreateView inflates a layout looked up by name. initView then sets up both fields, decides
 * from SdkBridgeImpl.initBean.privacyCfg whether the agreement views appear, and routes the three
 * clickable views to onClick. onClick picks its action from the view's integer tag: register,
 * toggle the checkbox, or open the agreement dialog. The fragment must be hosted by a
 * LoginActivity, because onCreateView casts the activity to that type.
 */
package cn.evmevex.obbetec.core.impl.login.fragment

import android.content.DialogInterface
import android.os.Bundle
import android.text.InputType
import android.text.TextUtils
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment

import cn.evmevex.obbetec.core.impl.SdkBridgeImpl
import cn.evmevex.obbetec.core.impl.login.LoginActivity
import cn.evmevex.obbetec.core.ui.EventEditText
import cn.evmevex.obbetec.core.ui.dialog.AgreementDialog
import cn.evmevex.obbetec.core.utils.EditTextUtils
import cn.evmevex.support.ResUtils
import cn.evmevex.support.hawkeye.ToastUtils

import org.json.JSONException

class RegisterFragment : Fragment(), View.OnClickListener {

    private lateinit var mView: View
    private lateinit var eetAccount: EventEditText
    private lateinit var eetPwd: EventEditText
    private lateinit var btnRegister: Button
    private lateinit var tvAgreement: TextView
    private lateinit var ivCheck: ImageView

    /**
     * Agreement state, ticked by default. When the agreement views are hidden, nothing can clear
     * it, so registration is never blocked by the agreement in that case.
     */
    private var check = true
    private var imgCheck = 0
    private var imgUnCheck = 0
    /**
     * True while the password is shown as plain text. It starts false to match the masked input
     * type and the imgShow icon that initView sets.
     */
    internal var isShowText = false
    internal var imgShow: Int = 0
    internal var imgHide: Int = 0
    /**
     * Holds at most one open agreement dialog, because showAgreementDialog dismisses the previous
     * one first.
     */
    private var agreementDialog: AgreementDialog? = null
    internal lateinit var loginActivity: LoginActivity

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        // Throws ClassCastException if the host is not a LoginActivity. Later code calls
        // hideLoginView, showLoginView and userSignInImpl on this reference.
        loginActivity = requireActivity() as LoginActivity
        // Resources are resolved by name at runtime through ResUtils rather than through R
        // constants.
        mView = inflater.inflate(ResUtils.getResId(requireActivity(), "yyxx_login_register", "layout"), container, false)
        initView(mView)
        return mView
    }

    private fun initView(view: View) {
        imgShow = ResUtils.getResId(requireActivity(), "yyxx_show_img", "drawable")
        imgHide = ResUtils.getResId(requireActivity(), "yyxx_hide_img", "drawable")
        imgCheck = ResUtils.getResId(requireActivity(), "yyxx_check_img", "drawable")
        imgUnCheck = ResUtils.getResId(requireActivity(), "yyxx_uncheck_img", "drawable")
        eetAccount = view.findViewById(ResUtils.getResId(requireActivity(), "yyxx_eet_account", "id"))
        eetAccount.leftImageView.setBackgroundResource(
                ResUtils.getResId(
                        requireActivity(),
                        "yyxx_account_img",
                        "drawable"
                )
        )
        eetAccount.leftImageView.visibility = View.VISIBLE
        eetAccount.editText.setHint(ResUtils.getResId(requireActivity(), "yyxx_hint_register_account", "string"))
        eetPwd = view.findViewById(ResUtils.getResId(requireActivity(), "yyxx_eet_pwd", "id"))
        // The password starts masked, which matches isShowText being false.
        eetPwd.editText.inputType = InputType.TYPE_TEXT_VARIATION_PASSWORD or InputType.TYPE_CLASS_TEXT
        eetPwd.leftImageView.setBackgroundResource(
                ResUtils.getResId(
                        requireActivity(),
                        "yyxx_pwd_img",
                        "drawable"
                )
        )
        eetPwd.leftImageView.visibility = View.VISIBLE
        eetPwd.editText.setHint(ResUtils.getResId(requireActivity(), "yyxx_hint_register_pwd", "string"))
        eetPwd.rightImageView.setBackgroundResource(imgShow)
        eetPwd.rightImageView.visibility = View.VISIBLE
        // Toggles the password between plain and masked text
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
            // Moves the cursor to the end of the text after the input type changes.
            eetPwd.editText.setSelection(eetPwd.editText.length())
        }
        btnRegister = view.findViewById(ResUtils.getResId(requireActivity(), "yyxx_btn_register", "id"))
        ivCheck = view.findViewById(ResUtils.getResId(requireActivity(), "yyxx_iv_check", "id"))
        tvAgreement = view.findViewById(ResUtils.getResId(requireActivity(), "yyxx_tv_agreement", "id"))
        // The agreement views are shown only when the switch is non-zero and a URL is present. If
        // the switch is 1 but the URL is empty, both views are GONE.
        if (SdkBridgeImpl.initBean.privacyCfg.switch != 0 && !TextUtils.isEmpty(SdkBridgeImpl.initBean.privacyCfg.url)) {
            ivCheck.visibility = View.VISIBLE
            tvAgreement.visibility = View.VISIBLE
        } else {
            ivCheck.visibility = View.GONE
            tvAgreement.visibility = View.GONE
        }
        // The tags must be set before listeners can fire, because onClick casts the tag to Int.
        initViewAction()
        initViewListener()
    }

    // Tags identify the clicked view in onClick
    private fun initViewAction() {
        btnRegister.tag = 1003
        ivCheck.tag = 1009
        tvAgreement.tag = 1010
    }

    private fun initViewListener() {
        btnRegister.setOnClickListener(this)
        ivCheck.setOnClickListener(this)
        tvAgreement.setOnClickListener(this)
    }

    /**
     * Flips check and swaps the icon to match. It is reached only through the ivCheck click, tag
     * 1009.
     */
    private fun changeCheck() {
        if (check) {
            check = false
            ivCheck.setBackgroundResource(imgUnCheck)
        } else {
            check = true
            ivCheck.setBackgroundResource(imgCheck)
        }
    }

    /**
     * The login view is hidden while the dialog is up. The return icon and the back key are the
     * two paths that dismiss the dialog and show the login view again.
     */
    private fun showAgreementDialog() {
        agreementDialog?.dismiss()
        agreementDialog = null
        agreementDialog = AgreementDialog(requireContext(), SdkBridgeImpl.initBean.privacyCfg.url, SdkBridgeImpl.isLand)
        loginActivity.hideLoginView()
        agreementDialog?.ivReturn?.setOnClickListener {
            agreementDialog?.dismiss()
            loginActivity.showLoginView()
        }
        // Returning true for the back key consumes it, so the dialog closes only through this
        // handler, which also restores the login view. Other keys return false and get default
        // handling.
        agreementDialog?.setOnKeyListener(DialogInterface.OnKeyListener { _, keyCode, _ ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                agreementDialog?.dismiss()
                loginActivity.showLoginView()
                true
            } else {
                false
            }
        })
        agreementDialog?.show()
    }

    override fun onClick(v: View?) {
        if (v != null) {
            // Views with any tag other than 1003, 1009 or 1010 fall through the when and do
            // nothing.
            when (v.tag as Int) {
                1003 -> {
                    try {
                        // Surrounding whitespace is trimmed before validation and submission, so "
                        // abc " is checked and sent as "abc".
                        val account = eetAccount.editText.text.trim().toString()
                        val pwd = eetPwd.editText.text.trim().toString()

                        // The checks run in order: account format, then password format, then
                        // agreement. Only the first failure shows a toast, and each failure
                        // returns before anything is submitted.
                        if (!EditTextUtils.filterAccount(account)) {
                            ToastUtils.toastInfo(requireActivity(), ResUtils.getResString(requireActivity(), "yyxx_tips_account_format_error"))
                            return
                        }

                        if (!EditTextUtils.filterPwd(pwd)) {
                            ToastUtils.toastInfo(requireActivity(), ResUtils.getResString(requireActivity(), "yyxx_tips_pwd_format_error"))
                            return
                        }

                        // An unticked agreement box stops the registration.
                        if (!check) {
                            ToastUtils.toastInfo(requireActivity(), ResUtils.getResString(requireActivity(), "yyxx_tips_agreement_error"))
                            return
                        }

                        // This line is reached only when both fields pass their filters and check
                        // is true. What happens after the request is sent is handled by
                        // userSignInImpl.
                        loginActivity.userSignInImpl.userRegister(requireActivity(), account, pwd)
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }

                1009 -> {
                    changeCheck()
                }

                1010 -> {
                    showAgreementDialog()
                }
            }
        }
    }
}
