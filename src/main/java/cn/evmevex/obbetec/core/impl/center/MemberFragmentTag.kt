/*
 * Tag strings that name each member-center screen, both as fragment-manager tags and as stack
 * entries.
 */
package cn.evmevex.obbetec.core.impl.center

object MemberFragmentTag {

    /**
     * The tags that MemberActivity.switchFragment matches.
     */
    const val MAIN = "MainFragment"
    const val MODIFY_PWD = "ModifyPwdFragment"
    const val BIND_PHONE = "BindPhoneFragment"
    const val BIND_ACCOUNT = "BindAccountFragment"

}
