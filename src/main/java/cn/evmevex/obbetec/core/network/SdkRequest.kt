/*
 * Turns each SDK server action into a JSON body and hands it, with the caller's callback, to
 * VolleyRequest.post. The posting methods put a route_path constant from Host into the body. Some
 * of them add it to the JSONObject the caller passes in, which changes that object. Others build a
 * fresh object from charge or role data. A JSONException while filling fields is only printed, and
 * the request is still posted with whatever fields were set. downloadImageFile is the exception:
 * it does not post a body and reports its outcome only to the log.
 */
package cn.evmevex.obbetec.core.network

import android.content.Context

import cn.evmevex.obbetec.base.entity.SdkChargeInfo
import cn.evmevex.obbetec.base.entity.SdkRoleInfo
import cn.evmevex.obbetec.base.utils.Logger
import cn.evmevex.obbetec.core.entity.LoginType
import cn.evmevex.obbetec.core.entity.SdkBackLoginInfo
import cn.evmevex.obbetec.core.internal.IFileRequestCallback
import cn.evmevex.obbetec.core.internal.IRequestCallback
import com.android.volley.VolleyError

import org.json.JSONException
import org.json.JSONObject

class SdkRequest {

    companion object {
        /**
         * Lazy with SYNCHRONIZED mode, so threads that race on first access still get one shared
         * SdkRequest.
         */
        val instance: SdkRequest by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) { SdkRequest() }
    }

    /**
     * The body carries only route_path; no caller data is sent by this method itself.
     */
    fun initSdk(context: Context, callback: IRequestCallback) {
        val jsonObject = JSONObject()
        try {
            jsonObject.put("route_path", Host.BASIC_ROUTE_INIT_SDK)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        VolleyRequest.post(context, jsonObject, callback)
    }

    // 用户登录验证
    fun userLoginVerify(context: Context, jsonObject: JSONObject, callback: IRequestCallback) {
        try {
            // The account login type uses the account login route and every other value uses the
            // third-party route. If login_type is missing or not numeric, getInt throws, no
            // route_path is set, and the request is still posted.
            if (jsonObject.getInt("login_type") == LoginType.TYPE_ACCOUNT_LOGIN) {
                jsonObject.put("route_path", Host.BASIC_ROUTE_LOGIN)
            } else {
                jsonObject.put("route_path", Host.BASIC_ROUTE_THIRD_PART_LOGIN)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        VolleyRequest.post(context, jsonObject, callback)
    }

    /**
     * registerUser, bindAccount, bindPhone, getCaptcha, forgetUserPwd and modifyUserPwd share one
     * pattern. route_path is written into the caller's object, replacing any route_path already
     * there. The object is then posted as is, so the caller supplies every other field.
     */
    fun registerUser(context: Context, jsonObject: JSONObject, callback: IRequestCallback) {
        try {
            jsonObject.put("route_path", Host.BASIC_ROUTE_REGISTER)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        VolleyRequest.post(context, jsonObject, callback)
    }

    fun bindAccount(context: Context, jsonObject: JSONObject, callback: IRequestCallback) {
        try {
            jsonObject.put("route_path", Host.BASIC_ROUTE_BIND_ACCOUNT)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        VolleyRequest.post(context, jsonObject, callback)
    }

    fun bindPhone(context: Context, jsonObject: JSONObject, callback: IRequestCallback) {
        try {
            jsonObject.put("route_path", Host.BASIC_ROUTE_BIND_PHONE)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        VolleyRequest.post(context, jsonObject, callback)
    }

    fun getCaptcha(context: Context, jsonObject: JSONObject, callback: IRequestCallback) {
        try {
            jsonObject.put("route_path", Host.BASIC_ROUTE_GET_CAPTCHA)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        VolleyRequest.post(context, jsonObject, callback)
    }

    fun forgetUserPwd(context: Context, jsonObject: JSONObject, callback: IRequestCallback) {
        try {
            jsonObject.put("route_path", Host.BASIC_ROUTE_FORGET_PWD)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        VolleyRequest.post(context, jsonObject, callback)
    }

    fun modifyUserPwd(context: Context, jsonObject: JSONObject, callback: IRequestCallback) {
        try {
            jsonObject.put("route_path", Host.BASIC_ROUTE_MODIFY_PWD)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        VolleyRequest.post(context, jsonObject, callback)
    }

    /**
     * login_type is read from the SdkBackLoginInfo singleton rather than from chargeInfo, while
     * every other field comes from chargeInfo.
     */
    fun createOrder(context: Context, chargeInfo: SdkChargeInfo, callback: IRequestCallback) {
        val jsonObject = JSONObject()
        // Fields are put in order. If one put throws, for example on a non-finite double, the
        // later fields are skipped but the partial body is still posted. A null value passed to
        // put removes that key, so null fields are simply absent.
        try {
            jsonObject.put("route_path", Host.BASIC_ROUTE_CREATE_ORDER)
            jsonObject.put("login_type", SdkBackLoginInfo.instance.loginType)
            jsonObject.put("uid", chargeInfo.userId)
            jsonObject.put("role_id", chargeInfo.roleId)
            jsonObject.put("role_name", chargeInfo.roleName)
            jsonObject.put("role_level", chargeInfo.roleLevel)
            jsonObject.put("role_ctime", chargeInfo.roleCTime)
            jsonObject.put("server_id", chargeInfo.serverId)
            jsonObject.put("server_name", chargeInfo.serverName)
            jsonObject.put("amount", chargeInfo.amount)
            jsonObject.put("product_id", chargeInfo.productId)
            jsonObject.put("product_name", chargeInfo.productName)
            jsonObject.put("product_desc", chargeInfo.productDesc)
            jsonObject.put("cp_order_id", chargeInfo.cpOrderId)
            jsonObject.put("cp_ext", chargeInfo.cpExt)
            jsonObject.put("cp_pay_time", chargeInfo.cpPayTime)
            jsonObject.put("cp_pay_sign", chargeInfo.cpPaySign)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        VolleyRequest.post(context, jsonObject, callback)
    }

    /**
     * originalJson is stored as a string value under iap_notify_data, not parsed, so it travels as
     * escaped text inside the body.
     */
    fun notifyOrder(context: Context, orderId: String, originalJson: String, callback: IRequestCallback) {
        val jsonObject = JSONObject()
        try {
            jsonObject.put("route_path", Host.BASIC_ROUTE_NOTIFY_ORDER)
            jsonObject.put("order_id", orderId)
            jsonObject.put("iap_notify_data", originalJson)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        VolleyRequest.post(context, jsonObject, callback)
    }

    /**
     * timing is sent unchecked as report_type. Unlike createOrder, this body has no login_type.
     */
    fun submitRoleData(context: Context, timing: Int, roleInfo: SdkRoleInfo, callback: IRequestCallback) {
        val jsonObject = JSONObject()
        try {
            jsonObject.put("route_path", Host.BASIC_ROUTE_SUBMIT_ROLE_INFO)
            jsonObject.put("report_type", timing)
            jsonObject.put("uid", roleInfo.userId)
            jsonObject.put("role_id", roleInfo.roleId)
            jsonObject.put("role_name", roleInfo.roleName)
            jsonObject.put("role_level", roleInfo.roleLevel)
            jsonObject.put("role_ctime", roleInfo.roleCTime)
            jsonObject.put("server_id", roleInfo.serverId)
            jsonObject.put("server_name", roleInfo.serverName)
            jsonObject.put("vip_level", roleInfo.vipLevel)
            jsonObject.put("balance", roleInfo.balance)
            jsonObject.put("total_purchase", roleInfo.totalPurchase)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        VolleyRequest.post(context, jsonObject, callback)
    }

    /**
     * No callback reaches the caller, so it cannot tell whether the download succeeded. The
     * anonymous callback logs the result string on success, but on failure it logs only a fixed
     * message and drops the VolleyError details.
     */
    fun downloadImageFile(context: Context, url: String) {
        VolleyRequest.downloadImageFile(context, url, object : IFileRequestCallback {
            override fun onResponse(result: String) {
                Logger.d("downloadImageFile onResponse $result")
            }

            override fun onErrorResponse(error: VolleyError) {
                Logger.e("downloadImageFile onErrorResponse")
            }
        })
    }

}
