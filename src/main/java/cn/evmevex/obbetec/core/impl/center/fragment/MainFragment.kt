/*
 * Shows the member center's main menu and sends taps on to other member screens. onCreateView
 * inflates a layout found by name. initView then binds each row, gives every clickable view an
 * integer tag and makes this fragment its click listener, so onClick can dispatch on the tag.
 * initView also fills the account row's icon and text once, from the current login type. onResume
 * works out again which rows are visible from SdkBackLoginInfo, so the menu is re-evaluated each
 * time the screen resumes.
 */
package cn.evmevex.obbetec.core.impl.center.fragment

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment

import cn.evmevex.obbetec.core.entity.LoginType
import cn.evmevex.obbetec.core.entity.SdkBackLoginInfo
import cn.evmevex.obbetec.core.impl.center.MemberActivity
import cn.evmevex.obbetec.core.impl.center.MemberFragmentTag
import cn.evmevex.support.ResUtils

class MainFragment : Fragment(), View.OnClickListener {
    private lateinit var mView: View
    private lateinit var memberActivity: MemberActivity//父activity

    private lateinit var ivReturn: ImageView//返回按钮

    private lateinit var clBindAccount: ConstraintLayout//绑定邮箱、用户名
    private lateinit var ivAccountIcon: ImageView//绑定邮箱、用户名icon
    private lateinit var tvAccountTips: TextView//绑定邮箱、用户名tips
    private lateinit var clBindPhone: ConstraintLayout//绑定手机
    private lateinit var clModifyPwd: ConstraintLayout//修改密码

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // The Kotlin cast throws ClassCastException if this fragment is hosted by any other
        // activity; memberActivity is needed later by onClick to switch screens.
        memberActivity = requireActivity() as MemberActivity

        // Layout and view ids are looked up by resource name through ResUtils, the same pattern
        // used for every id in this file.
        val layout = ResUtils.getResId(requireActivity(), "yyxx_member_main", "layout")
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        mView = this.layoutInflater.inflate(layout, container, false)
        initView(mView)

        return mView
    }

    private fun initView(mView: View) {
        val ivReturnId = ResUtils.getResId(requireActivity(), "yyxx_iv_return", "id")
        ivReturn = mView.findViewById(ivReturnId)
        // Each clickable view carries an Int tag that onClick matches on; a clickable view
        // registered without an Int tag would make the cast in onClick throw.
        ivReturn.tag = 1000//返回
        ivReturn.setOnClickListener(this)

        val clBindAccountId = ResUtils.getResId(requireActivity(), "yyxx_cl_bind_account", "id")
        clBindAccount = mView.findViewById(clBindAccountId)
        clBindAccount.tag = 1014//绑定账号
        clBindAccount.setOnClickListener(this)

        val clBindPhoneId = ResUtils.getResId(requireActivity(), "yyxx_cl_bind_phone", "id")
        clBindPhone = mView.findViewById(clBindPhoneId)
        clBindPhone.tag = 1015//绑定手机
        clBindPhone.setOnClickListener(this)

        val clModifyPwdId = ResUtils.getResId(requireActivity(), "yyxx_cl_modify_pwd", "id")
        clModifyPwd = mView.findViewById(clModifyPwdId)
        clModifyPwd.tag = 1016//修改密码
        clModifyPwd.setOnClickListener(this)

        val ivBindAccountIconId =
            ResUtils.getResId(requireActivity(), "yyxx_iv_bind_account_icon", "id")
        ivAccountIcon = mView.findViewById(ivBindAccountIconId)
        val tvBindAccountTipsId =
            ResUtils.getResId(requireActivity(), "yyxx_tv_bind_account_tips", "id")
        tvAccountTips = mView.findViewById(tvBindAccountTipsId)

        // Login types other than guest, Facebook and Google keep these defaults: id 0, which sets no background,
        // and empty tips text.
        var iconResId = 0
        var tipsStr = ""
        // The login type is read only when the view is created; a later change shows up only once
        // the view is created again.
        when (SdkBackLoginInfo.instance.loginType) {
            LoginType.TYPE_GUEST_LOGIN -> {//游客
                iconResId = ResUtils.getResId(requireActivity(), "yyxx_guest_img", "drawable")
                tipsStr = ResUtils.getResString(requireActivity(), "yyxx_login_type_guest")
            }
            LoginType.TYPE_FACEBOOK_LOGIN -> {//Facebook
                iconResId = ResUtils.getResId(requireActivity(), "yyxx_facebook_img", "drawable")
                tipsStr = ResUtils.getResString(requireActivity(), "yyxx_login_type_facebook")
            }
            LoginType.TYPE_GOOGLE_LOGIN -> {//Google
                iconResId = ResUtils.getResId(requireActivity(), "yyxx_google_img", "drawable")
                tipsStr = ResUtils.getResString(requireActivity(), "yyxx_login_type_google")
            }
            else -> {

            }
        }

        ivAccountIcon.setBackgroundResource(iconResId)

        tvAccountTips.text = tipsStr
    }

    /**
     * 是否显示绑定用户名模块
     */
    private fun showOrHideBindAccount() {
        clBindAccount.visibility =
            if (SdkBackLoginInfo.instance.hasBindAccount) View.GONE else View.VISIBLE
    }

    /**
     * 是否显示绑定手机号模块
     */
    private fun showOrHideBindPhone() {
        clBindPhone.visibility =
            if (SdkBackLoginInfo.instance.hasBindAccount) View.VISIBLE else View.GONE
    }

    /**
     * 是否显示修改密码模块
     */
    private fun showOrHideModifyPwd() {
        clModifyPwd.visibility =
            if (SdkBackLoginInfo.instance.hasBindAccount && !TextUtils.isEmpty(SdkBackLoginInfo.instance.phoneNum)
            ) View.VISIBLE else View.GONE
    }

    /**
     * Visibility is set here rather than in initView, so it is worked out again each time the
     * fragment resumes, not only when its view is first built.
     */
    override fun onResume() {
        super.onResume()
        // Example of the three checks together: account not bound gives only the bind-account row;
        // bound with an empty phoneNum gives the bind-phone row with modify-password hidden; bound
        // with a phone number gives both bind-phone and modify-password.
        showOrHideBindAccount()
        showOrHideBindPhone()
        showOrHideModifyPwd()
    }

    override fun onClick(v: View?) {
        if (v != null) {
            // Only the four views tagged in initView use this listener; a tag matching no branch
            // falls through and does nothing.
            when (v.tag as Int) {
                1000 -> requireActivity().onBackPressed()

                1016 -> memberActivity.switchFragment(MemberFragmentTag.MODIFY_PWD)

                1014 -> memberActivity.switchFragment(MemberFragmentTag.BIND_ACCOUNT)

                1015 -> memberActivity.switchFragment(MemberFragmentTag.BIND_PHONE)
            }
        }
    }
}
