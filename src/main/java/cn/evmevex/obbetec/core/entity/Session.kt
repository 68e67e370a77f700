/*
 * Serializable login session of user ID, name, password and login type. Reset returns it to empty
 * strings and -1, and it converts to a JSONObject with the keys uid, uname, pwd and login_type.
 */
package cn.evmevex.obbetec.core.entity

import java.io.Serializable

import org.json.JSONObject

class Session : Serializable {

    var userId: String = "" //用户ID
    var userName: String = "" //用户名
    var pwd: String = "" //密码
    var loginType = -1 //登陆方式

    /** 重置参数 */
    fun reset() {
        userId = ""
        userName = ""
        pwd = ""
        loginType = -1
    }

    fun toJSONObject(): JSONObject {
        val json = JSONObject()
        try {
            json.put("uid", userId)
            json.put("uname", userName)
            json.put("pwd", pwd)
            json.put("login_type", loginType)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return json
    }

    override fun toString(): String {
        return "Session(userId='$userId', userName='$userName', pwd='$pwd', loginType=$loginType)"
    }

}
