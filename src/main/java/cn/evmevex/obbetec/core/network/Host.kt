/*
 * Keeps the base server address and the route names that request bodies carry as route_path. HOST
 * stays empty until initHostModel runs, even though IP_MODEL starts at 3. That call reads the
 * model from HostModelUtils and only then picks an address, so it must come before anything that
 * relies on HOST.
 */
package cn.evmevex.obbetec.core.network

import android.content.Context

import cn.evmevex.support.HostModelUtils

object Host {
    private val DEFAULT_TEST_HOST = "https://testsdkapi.example"
    private val DEFAULT_ONLINE_HOST = "https://testsdkapi.example"

    var HOST = ""
    /**
     * Overwritten from HostModelUtils by initHostModel; only the values 2 and 3 change HOST.
     */
    var IP_MODEL = 3

    const val BASIC_ROUTE_INIT_SDK = "activate"
    const val BASIC_ROUTE_LOGIN = "member_login"
    const val BASIC_ROUTE_THIRD_PART_LOGIN = "third_plat_login"
    const val BASIC_ROUTE_REGISTER = "member_register"
    const val BASIC_ROUTE_BIND_ACCOUNT = "bind_member_user"
    const val BASIC_ROUTE_BIND_PHONE = "bind_phone"
    const val BASIC_ROUTE_GET_CAPTCHA = "phone_captcha"
    const val BASIC_ROUTE_FORGET_PWD = "forgot_pwd"
    const val BASIC_ROUTE_MODIFY_PWD = "modify_pwd"
    const val BASIC_ROUTE_CREATE_ORDER = "iap_init"
    const val BASIC_ROUTE_NOTIFY_ORDER = "iap_notify"
    const val BASIC_ROUTE_NOTIFY_REWARD = ""
    const val BASIC_ROUTE_SUBMIT_ROLE_INFO = "game_role_report"

    fun initHostModel(context: Context) {
        IP_MODEL = HostModelUtils.getHostModel(context)
        setDefaultHost()
    }

    // Host models other than 2 and 3 leave HOST unchanged
    private fun setDefaultHost() = when (IP_MODEL) {
        2 -> {
            HOST = DEFAULT_TEST_HOST
        }
        3 -> {
            HOST = DEFAULT_ONLINE_HOST
        }
        else -> {
        }
    }

}
