package cn.evmevex.obbetec.core.impl.center

object MemberFragmentTag {

    /**
     * These must equal the literal tags matched in MemberActivity.switchFragment.
     */
    const val MAIN = "MainFragment"
    const val MODIFY_PWD = "ModifyPwdFragment"
    const val BIND_PHONE = "BindPhoneFragment"
    const val BIND_ACCOUNT = "BindAccountFragment"

}
