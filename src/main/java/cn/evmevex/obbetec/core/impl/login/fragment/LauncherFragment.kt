/*
 * Runs the account login screen inside LoginActivity: account and password fields, a dropdown of
 * remembered accounts, a password visibility toggle, an agreement checkbox, and buttons for forgot
 * password, agreement, Google, Facebook and guest login. onCreateView inflates the layout by
 * resource name, and initView finds the views and sets their icons. It then tags the main buttons,
 * points them at this fragment's onClick, and prefills the fields from stored sessions. userLists
 * is the shared state: autoFillUserInfo fills it, and the dropdown, the delete action and
 * hideAccountList read it. Each dialog hides the login view while it is open, and its exits call
 * showLoginView.
 */
package cn.evmevex.obbetec.core.impl.login.fragment

import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.text.InputType
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.View.OnClickListener
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.fragment.app.Fragment

import cn.evmevex.obbetec.base.utils.Logger
import cn.evmevex.obbetec.core.entity.LoginType
import cn.evmevex.obbetec.core.entity.ResultInfo
import cn.evmevex.obbetec.core.entity.Session
import cn.evmevex.obbetec.core.impl.SdkBridgeImpl
import cn.evmevex.obbetec.core.impl.login.LoginActivity
import cn.evmevex.obbetec.core.internal.IRequestCallback
import cn.evmevex.obbetec.core.network.SdkRequest
import cn.evmevex.obbetec.core.ui.EventEditText
import cn.evmevex.obbetec.core.ui.dialog.AgreementDialog
import cn.evmevex.obbetec.core.ui.dialog.ForgetPwdDialog
import cn.evmevex.obbetec.core.utils.EditTextUtils
import cn.evmevex.obbetec.core.utils.SessionUtils
import cn.evmevex.support.ResUtils
import cn.evmevex.support.hawkeye.ToastUtils

import java.util.ArrayList

import org.json.JSONObject

/**
 * Acts as the listener for seven tagged views. The dropdown arrow, the password eye and each
 * account row have their own listeners.
 */
class LauncherFragment: Fragment(), OnClickListener {

    private lateinit var mView: View
    private lateinit var mInflater: LayoutInflater
    private lateinit var loginActivity: LoginActivity
    private lateinit var eetAccount: EventEditText
    private lateinit var eetPwd: EventEditText
    /**
     * Holds only account-login sessions. autoFillUserInfo appends to it, so it must be cleared
     * before that method is run again.
     */
    private val userLists: MutableList<Session> = ArrayList()
    private lateinit var tvForget: TextView
    private lateinit var btnLauncher: Button
    private lateinit var ivCheck: ImageView
    private lateinit var tvAgreement: TextView
    private lateinit var ivGoogle: ImageView
    private lateinit var ivFacebook: ImageView
    private lateinit var ivGuest: ImageView
    private lateinit var rlAccountList: RelativeLayout
    private lateinit var llAccountList: LinearLayout
    private lateinit var svAccountList: ScrollView

    /**
     * Drawable ids looked up by name in initView. They stay 0 until then.
     */
    private var imgCheck = 0
    private var imgUnCheck = 0
    private var imgShow = 0
    private var imgHide =0
    private var imgUp = 0
    private var imgDown = 0

    /**
     * Agreement state. It starts true, so when the checkbox is hidden by the privacy config, login
     * is never blocked by it.
     */
    private var check = true
    /**
     * True while the password is shown as plain text.
     */
    private var isShowText = false

    /**
     * Kept so that opening a dialog again first dismisses the previous one.
     */
    private var forgetPwdDialog: ForgetPwdDialog? = null
    private var agreementDialog: AgreementDialog? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        // Throws ClassCastException if the host activity is not a LoginActivity.
        loginActivity = requireActivity() as LoginActivity
        mInflater = inflater
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        mView = mInflater.inflate(ResUtils.getResId(requireActivity(), "yyxx_login_launcher", "layout"), container, false)
        initView(mView)
        return mView
    }

    private fun initView(view: View) {
        // Resolved first because the listeners set below and autoFillUserInfo use these ids.
        imgUp = ResUtils.getResId(requireActivity(), "yyxx_pack_up_img", "drawable")
        imgDown = ResUtils.getResId(requireActivity(), "yyxx_pack_down_img", "drawable")
        imgShow = ResUtils.getResId(requireActivity(), "yyxx_show_img", "drawable")
        imgHide = ResUtils.getResId(requireActivity(), "yyxx_hide_img", "drawable")
        imgCheck = ResUtils.getResId(requireActivity(), "yyxx_check_img", "drawable")
        imgUnCheck = ResUtils.getResId(requireActivity(), "yyxx_uncheck_img", "drawable")

        eetAccount = view.findViewById(ResUtils.getResId(requireActivity(), "yyxx_eet_account", "id"))
        eetAccount.leftImageView.setBackgroundResource(ResUtils.getResId(requireActivity(), "yyxx_account_img", "drawable"))
        eetAccount.leftImageView.visibility = View.VISIBLE
        eetAccount.rightImageView.setBackgroundResource(imgDown)
        // The arrow stays hidden until autoFillUserInfo finds at least two accounts.
        eetAccount.rightImageView.visibility = View.GONE
        eetAccount.editText.setHint(ResUtils.getResId(requireActivity(), "yyxx_hint_account", "string"))
        eetAccount.rightImageView.setOnClickListener(object : OnClickListener {
            override fun onClick(v: View?) {
                changeAccountList()
            }
        })

        eetPwd = view.findViewById(ResUtils.getResId(requireActivity(), "yyxx_eet_pwd", "id"))
        // The password starts masked, which matches isShowText = false.
        eetPwd.editText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        eetPwd.leftImageView.setBackgroundResource(ResUtils.getResId(requireActivity(), "yyxx_pwd_img", "drawable"))
        eetPwd.leftImageView.visibility = View.VISIBLE
        eetPwd.editText.setHint(ResUtils.getResId(requireActivity(), "yyxx_hint_pwd", "string"))
        eetPwd.rightImageView.setBackgroundResource(imgShow)
        eetPwd.rightImageView.visibility = View.VISIBLE
        eetPwd.rightImageView.setOnClickListener(object : OnClickListener {
            override fun onClick(v: View?) {
                // Swaps between the visible and masked password input types and sets the matching
                // eye icon.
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
        })

        tvForget = view.findViewById(ResUtils.getResId(requireActivity(), "yyxx_tv_forget", "id"))
        btnLauncher = view.findViewById(ResUtils.getResId(requireActivity(), "yyxx_btn_launcher", "id"))
        ivCheck = view.findViewById(ResUtils.getResId(requireActivity(), "yyxx_iv_check", "id"))
        tvAgreement = view.findViewById(ResUtils.getResId(requireActivity(), "yyxx_tv_agreement", "id"))
        // The checkbox and agreement link are hidden when the switch is 0 or there is no URL.
        // check stays true in that case, so login still passes the agreement test.
        if (SdkBridgeImpl.initBean.privacyCfg.switch == 0
            || TextUtils.isEmpty(SdkBridgeImpl.initBean.privacyCfg.url)) {
            ivCheck.visibility = View.GONE
            tvAgreement.visibility = View.GONE
        } else {
            ivCheck.visibility = View.VISIBLE
            tvAgreement.visibility = View.VISIBLE
        }
        ivGoogle = view.findViewById(ResUtils.getResId(requireActivity(), "yyxx_iv_google", "id"))
        ivFacebook = view.findViewById(ResUtils.getResId(requireActivity(), "yyxx_iv_facebook", "id"))
        ivGuest = view.findViewById(ResUtils.getResId(requireActivity(), "yyxx_iv_guest", "id"))
        rlAccountList = view.findViewById(ResUtils.getResId(requireActivity(), "yyxx_rl_account_list", "id"))
        // The account list starts closed, which matches the down arrow set above.
        rlAccountList.visibility = View.GONE
        llAccountList = view.findViewById(ResUtils.getResId(requireActivity(), "yyxx_ll_account_list", "id"))
        svAccountList = view.findViewById(ResUtils.getResId(requireActivity(), "yyxx_sv_account_list", "id"))

        // autoFillUserInfo runs last because it needs the fields and the list views found above.
        initViewAction()
        initViewListener()
        autoFillUserInfo()
    }

    // 标签用于在 onClick 中区分点击的控件
    private fun initViewAction() {
        // Each value must match a branch in onClick. The `as Int` cast there throws for a clicked
        // view with no tag or a non-Int tag.
        tvForget.tag = 1004
        btnLauncher.tag = 1002
        ivCheck.tag = 1009
        tvAgreement.tag = 1010
        ivGoogle.tag = 1005
        ivFacebook.tag = 1006
        ivGuest.tag = 1008
    }

    private fun initViewListener() {
        tvForget.setOnClickListener(this)
        btnLauncher.setOnClickListener(this)
        ivCheck.setOnClickListener(this)
        tvAgreement.setOnClickListener(this)
        ivGoogle.setOnClickListener(this)
        ivFacebook.setOnClickListener(this)
        ivGuest.setOnClickListener(this)
    }

    /**
     * Loads stored sessions through SessionUtils and keeps those of account-login type. It fills
     * both fields from the first one kept. It shows the dropdown arrow and builds the list only
     * when two or more are kept.
     */
    private fun autoFillUserInfo() {
        val localSessions: List<Session> = SessionUtils.instance.getLocalSessionLimit3(requireActivity())
        // With no stored sessions the fields are left as they are. After the last account is
        // deleted, its name and password stay in the inputs.
        if (localSessions.isEmpty()) {
            eetAccount.rightImageView.visibility = View.GONE
            return
        }

        for (session in localSessions) {
            // Only account login sessions are listed and autofilled. Others from local storage
            // are skipped. The first one kept fills both fields.
            if(session.loginType == LoginType.TYPE_ACCOUNT_LOGIN){
                Logger.d("autoFillUserInfo ${session.userName}")
                userLists.add(session) //账号
            }
        }

        // For example, with stored sessions [guest, accountA, accountB], userLists is [accountA,
        // accountB]. accountA fills the fields, and because the size is 2 the list is built.
        if (userLists.isNotEmpty()) {
            val session: Session = userLists[0]
            eetAccount.editText.setText(session.userName)
            eetPwd.editText.setText(session.pwd)
        }

        //账号至少2个时才会有选择列表
        if (userLists.size > 1) {
            initAccountList()
            eetAccount.rightImageView.visibility = View.VISIBLE
        } else {
            eetAccount.rightImageView.visibility = View.GONE
            rlAccountList.visibility = View.GONE
        }

        if(userLists.isEmpty()){
            eetAccount.rightImageView.visibility = View.GONE
            rlAccountList.visibility = View.GONE
        }

    }

    /**
     * Toggles the account list. The arrow shows up while the list is open and down while it is
     * closed.
     */
    private fun changeAccountList() {
        if (rlAccountList.visibility == View.GONE) {
            eetAccount.rightImageView.setBackgroundResource(imgUp)
            rlAccountList.visibility = View.VISIBLE

        } else {
            eetAccount.rightImageView.setBackgroundResource(imgDown)
            rlAccountList.visibility = View.GONE
        }
    }

    /**
     * Builds one row per entry in userLists, with a 2-pixel divider between rows. It then sizes
     * the ScrollView so that at most four rows show at once.
     */
    private fun initAccountList() {
        // Cleared first so that a rebuild after a delete does not add rows twice.
        llAccountList.removeAllViews()
        val params = eetAccount.layoutParams
        // Falls back to 100 when the account field has no layout params. Otherwise each row is as
        // tall as that field.
        var itemHeight = 100
        if (params != null) {
            itemHeight = params.height
        }
        var scrollHeight = 0
        if (userLists.isNotEmpty()) {
            // For example, with itemHeight 120: 3 accounts give 360, and 6 accounts give 600, so
            // five rows show and the rest scroll. The dividers are not counted.
            scrollHeight = if (userLists.size < 5) {
                itemHeight * userLists.size
            } else {
                itemHeight * (userLists.size - 1)
            }
        }

        for (j in userLists.indices) {
            val session: Session = userLists[j]
            val line = View(requireContext())
            line.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2)
            line.setBackgroundColor(Color.parseColor("#4D505050"))
            // A divider is added only once a row already exists, so none comes before the first
            // row.
            if (llAccountList.childCount > 0) {
                llAccountList.addView(line)
            }

            val item = mInflater.inflate(ResUtils.getResId(requireActivity(),
                "yyxx_account_list_item", "layout"), null)
            if (item != null) {
                val tvAccountName: TextView = item.findViewById(
                    ResUtils.getResId(requireActivity(), "yyxx_tv_name", "id"))
                tvAccountName.gravity = Gravity.CENTER_VERTICAL
                // The padding is in raw pixels.
                tvAccountName.setPadding(15, 0, 0, 0)
                tvAccountName.text = session.userName
                val ivDelete: ImageView = item.findViewById(
                    ResUtils.getResId(requireActivity(), "yyxx_iv_delete", "id"))

                item.setOnClickListener(AccountItemClick(session))
                ivDelete.setOnClickListener(AccountDeleteClick(session))

                item.layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, itemHeight)
                llAccountList.addView(item, llAccountList.childCount)
            }
        }
        // Replaces the ScrollView's params with RelativeLayout params of the computed height. This
        // drops any rules the layout gave it.
        svAccountList.layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, scrollHeight)
    }

    /**
     * Selecting a row closes the list and fills both fields from that session.
     */
    private inner class AccountItemClick(private val session: Session) : OnClickListener {
        override fun onClick(v: View?) {
            eetAccount.rightImageView.setBackgroundResource(imgUp)
            // hideAccountList runs after the up icon is set. When the list is open it replaces
            // that icon with the down arrow, so the closed state ends with the down arrow.
            hideAccountList()
            eetAccount.editText.setText(session.userName)
            eetPwd.editText.setText(session.pwd)
        }
    }

    /**
     * Deletes the stored account by userId, then rebuilds userLists and the fields from storage.
     */
    private inner class AccountDeleteClick(private val session: Session) : OnClickListener {
        override fun onClick(v: View?) {
            SessionUtils.instance.deleteUserInfo(requireActivity(), session.userId)
            // Must be cleared first, because autoFillUserInfo appends to this list.
            userLists.clear()
            autoFillUserInfo()
        }
    }

    /**
     * Returns true only when it closed an open list. It returns false when there are no accounts
     * or the list is already hidden.
     */
    fun hideAccountList():Boolean{
        if(userLists.size > 0){
            if(rlAccountList.visibility == View.VISIBLE){
                eetAccount.rightImageView.setBackgroundResource(imgDown)
                rlAccountList.visibility = View.GONE
                return true
            }
        }
        return false
    }

    /**
     * Flips the agreement flag and shows the matching checked or unchecked icon.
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
     * Creates a new forgot-password dialog each time. The area code list is passed as a new
     * ArrayList.
     */
    private fun showForgetPwdDialog() {
        if (forgetPwdDialog != null) {
            forgetPwdDialog!!.dismiss()
            forgetPwdDialog = null
        }
        forgetPwdDialog = ForgetPwdDialog(requireContext(), SdkBridgeImpl.isLand,
            ArrayList(SdkBridgeImpl.initBean.areaCodeList))
        if (forgetPwdDialog != null) {
            // The login view stays hidden while the dialog is open. The return icon, the back key
            // and a successful reset each bring it back.
            loginActivity.hideLoginView()
            forgetPwdDialog!!.ivReturn.setOnClickListener(object : OnClickListener {
                override fun onClick(v: View?) {
                    forgetPwdDialog!!.dismiss()
                    loginActivity.showLoginView()
                }
            })
            forgetPwdDialog!!.setOnKeyListener(object : DialogInterface.OnKeyListener {
                override fun onKey(dialog: DialogInterface?,
                                   keyCode: Int,
                                   event: KeyEvent?): Boolean {
                    // Only the back key is consumed. Other keys return false and keep the dialog's
                    // default handling.
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        forgetPwdDialog!!.dismiss()
                        loginActivity.showLoginView()
                        return true
                    }
                    return false
                }
            })
            // The dialog's confirm button only triggers invokeForgetPwd. The dialog stays open
            // until that request succeeds.
            forgetPwdDialog!!.btnConfirm.setOnClickListener(object : OnClickListener {
                override fun onClick(v: View?) {
                    invokeForgetPwd()
                }
            })
            forgetPwdDialog!!.show()
        }
    }

    /**
     * Same lifecycle as the forgot-password dialog, but it loads the privacy URL from the init
     * config.
     */
    private fun showAgreementDialog() {
        if (agreementDialog != null) {
            agreementDialog!!.dismiss()
            agreementDialog = null
        }
        agreementDialog = AgreementDialog(requireContext(), SdkBridgeImpl.initBean.privacyCfg.url,
            SdkBridgeImpl.isLand)
        if (agreementDialog != null) {
            loginActivity.hideLoginView()
            agreementDialog!!.ivReturn.setOnClickListener(object : OnClickListener {
                override fun onClick(v: View?) {
                    agreementDialog!!.dismiss()
                    loginActivity.showLoginView()
                }
            })
            agreementDialog!!.setOnKeyListener(object : DialogInterface.OnKeyListener {
                override fun onKey(dialog: DialogInterface?,
                                   keyCode: Int,
                                   event: KeyEvent?): Boolean {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        agreementDialog!!.dismiss()
                        loginActivity.showLoginView()
                        return true
                    }
                    return false
                }
            })
            agreementDialog!!.show()
        }
    }

    /**
     * Checks the account name, the area code and the phone number in that order. The first failure
     * shows its message and stops. Only when all pass is the reset request sent.
     */
    private fun invokeForgetPwd() {
        // The local copy lets the callback dismiss the same dialog it was started from.
        val dialog = forgetPwdDialog
        if (dialog != null) {
            val accountName = dialog.eetAccount.editText.text.trim().toString()
            val areaCode = dialog.code
            val phone = dialog.eetPhone.editText.text.trim().toString()
            if (!EditTextUtils.filterAccount(accountName)) {
                ToastUtils.toastInfo(requireActivity(),
                    ResUtils.getResString(requireActivity(),
                        "yyxx_tips_account_format_error"))
                return
            }
            // An empty code, or one equal to the area-code string resource, counts as no area code
            // chosen.
            if (TextUtils.isEmpty(areaCode)
                || areaCode == ResUtils.getResString(requireActivity(),
                    "yyxx_tv_area_code")
            ) {
                ToastUtils.toastInfo(requireActivity(),
                    ResUtils.getResString(requireActivity(),
                        "yyxx_tips_area_code_format_error"))
                return
            }
            if (!EditTextUtils.filterPhone(phone)) {
                ToastUtils.toastInfo(requireActivity(),
                    ResUtils.getResString(requireActivity(),
                        "yyxx_tips_phone_format_error"))
                return
            }

            // Request fields: the account name as "uname", the area code as "area_code", and the
            // phone number as "phone_number".
            val extParams = JSONObject()
            extParams.put("uname", accountName)
            extParams.put("area_code", areaCode)
            extParams.put("phone_number", phone)
            SdkRequest.instance.forgetUserPwd(requireActivity(), extParams, object : IRequestCallback {
                override fun onResponse(resultInfo: ResultInfo) {
                    // A login screen closed meanwhile shows nothing.
                    if (!isAdded) return
                    // Code 1 closes the dialog and brings the login form back. Any other code leaves
                    // it open for another try. The server message is shown in both cases.
                    if (resultInfo.code == 1) {
                        ToastUtils.toastInfo(requireActivity(), resultInfo.msg)
                        dialog.dismiss()
                        loginActivity.showLoginView()
                    } else {
                        ToastUtils.toastInfo(requireActivity(), resultInfo.msg)
                    }
                }
            })
        }
    }

    /**
     * Dispatches on the tags set in initViewAction. A tag with no matching branch does nothing.
     */
    override fun onClick(view: View?) {
        if (view != null) {
            when (view.tag as Int) {
                1004 -> {
                    showForgetPwdDialog()
                }
                1002 -> {
                    // Both values are trimmed, so spaces at either end of a password are removed
                    // before it is checked and sent.
                    val accountName = eetAccount.editText.text.trim().toString()
                    val pwd = eetPwd.editText.text.trim().toString()
                    if (!EditTextUtils.filterAccount(accountName)) {
                        ToastUtils.toastInfo(requireActivity(),
                            ResUtils.getResString(requireActivity(),
                                "yyxx_tips_account_format_error"))
                        return
                    }
                    if (!EditTextUtils.filterPwd(pwd)) {
                        ToastUtils.toastInfo(requireActivity(),
                            ResUtils.getResString(requireActivity(), "yyxx_tips_pwd_format_error"))
                        return
                    }
                    // An unticked agreement box stops the login.
                    if (!check) {
                        ToastUtils.toastInfo(requireActivity(),
                            ResUtils.getResString(requireActivity(), "yyxx_tips_agreement_error"))
                        return
                    }
                    // Login is handed to the activity's userSignInImpl. This fragment does not
                    // handle the result.
                    loginActivity.userSignInImpl.accountLogin(requireActivity(), accountName, pwd)
                }
                1009 -> {
                    changeCheck()
                }
                1010 -> {
                    showAgreementDialog()
                }
                1005 -> {
                    // Google, Facebook and guest login go straight to userSignInImpl, without the
                    // format or agreement checks used for account login.
                    loginActivity.userSignInImpl.googleLogin(requireActivity())
                }
                1006 -> {
                    loginActivity.userSignInImpl.facebookLogin(requireActivity())
                }
                1008 -> {
                    loginActivity.userSignInImpl.guestLogin(requireActivity())
                }
            }
        }
    }

}
