/*
 * Integer codes for login methods, guest 0 through account 4; the entity classes use -1 as their
 * unset login type.
 */
package cn.evmevex.obbetec.core.entity

object LoginType {
    const val TYPE_GUEST_LOGIN = 0//游客登录
    const val TYPE_FACEBOOK_LOGIN = 1//Facebook登录
    const val TYPE_APPLE_LOGIN = 2//Apple登录
    const val TYPE_GOOGLE_LOGIN = 3//Google登录
    const val TYPE_ACCOUNT_LOGIN = 4//帐户登录
}
