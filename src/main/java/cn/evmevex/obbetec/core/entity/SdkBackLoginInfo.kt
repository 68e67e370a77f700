/*
 * Holds the logged-in user's back-end details in one lazily created, process-wide instance reached
 * through the companion. Fields are set directly and cleared by reset. Only the user ID and token
 * are written to JSON.
 */
package cn.evmevex.obbetec.core.entity

import org.json.JSONException
import org.json.JSONObject

class SdkBackLoginInfo private constructor() {

    var userId = ""             //用户Id
    var token = ""              //token
    var isRegUser = false       //是否是新用户
    var phoneNum = ""           //手机号
    var hasBindAccount = false  //是否绑定平台帐号
    var loginType = -1          //第三方登录类型

    /** 重置参数 */
    fun reset() {
        userId = ""
        token = ""
        isRegUser = false
        phoneNum = ""
        hasBindAccount = false
        loginType = -1
    }

    fun toJsonString(): String {
        val jsonObject = JSONObject()
        try {
            jsonObject.put("uid", userId)
            jsonObject.put("token", token)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return jsonObject.toString()
    }

    override fun toString(): String {
        return "SdkBackLoginInfo(userId='$userId', token='$token', isRegUser=$isRegUser, phoneNum=$phoneNum, hasBindAccount=$hasBindAccount, loginType=$loginType)"
    }

    companion object {
        /**
         * SYNCHRONIZED lazy mode creates the instance once even under concurrent first access, and
         * the private constructor blocks other instances.
         */
        val instance: SdkBackLoginInfo by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) { SdkBackLoginInfo() }
    }

}
