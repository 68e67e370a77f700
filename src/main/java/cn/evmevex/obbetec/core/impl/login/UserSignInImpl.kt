/*
 * Runs the sign-in flows for an SDK login screen: Facebook, Google, guest and username/password
 * logins each build a JSON parameter object holding a login_type and credentials, then all go
 * through userLoginVerify. That method shows a loading dialog and sends the parameters to the
 * server. On code 1 with non-empty data it fills the shared SdkBackLoginInfo singleton, saves a
 * Session on an IO coroutine and passes the singleton's JSON to the ISignInCallback. Registration
 * follows the same path through its own request. Facebook and Google results arrive later, only if
 * the host activity forwards its activity results to onSignInResult.
 */
package cn.evmevex.obbetec.core.impl.login

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.text.TextUtils

import cn.evmevex.obbetec.base.utils.Logger
import cn.evmevex.obbetec.base.utils.ParamsUtils
import cn.evmevex.obbetec.core.entity.LoginType
import cn.evmevex.obbetec.core.entity.ResultInfo
import cn.evmevex.obbetec.core.entity.SdkBackLoginInfo
import cn.evmevex.obbetec.core.entity.Session
import cn.evmevex.obbetec.core.internal.IRequestCallback
import cn.evmevex.obbetec.core.network.SdkRequest
import cn.evmevex.obbetec.core.ui.dialog.ScaleLoadingDialog
import cn.evmevex.obbetec.core.utils.SessionUtils
import cn.evmevex.support.hawkeye.ToastUtils

import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.FacebookSdk
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.ApiException

import org.json.JSONException
import org.json.JSONObject

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * 用户登录相关执行逻辑
 */
class UserSignInImpl(val activity: LoginActivity, internal val callback: ISignInCallback) {

    /**
     * The one dialog currently held; showLoadingDialog replaces it and hideLoadingDialog clears
     * it, so at most one is ever referenced.
     */
    private var loginLoadingDialog: ScaleLoadingDialog? = null

    /**
     * Created once per instance; onSignInResult feeds it every activity result, which is what lets
     * the callback registered in facebookLogin fire.
     */
    private val fbCallback = CallbackManager.Factory.create()

    /**
     * Built once in init; googleLogin does nothing at all if it is null.
     */
    private var googleSignInClient: GoogleSignInClient? = null

    /**
     * Receives the outcome of every login and registration path: onSuccess gets SdkBackLoginInfo's
     * JSON string, and onFailed gets a message text.
     */
    interface ISignInCallback {
        /**
         * result -> 登录信息的JSON字符串
         */
        fun onSuccess(result: String)

        fun onFailed(result: String)
    }

    init {
        // The client id is passed to requestIdToken, so the returned account carries an ID token,
        // which is sent to the server as third_plat_token.
        val clientId = ParamsUtils.getGoogleClientId(activity)
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .requestIdToken(clientId)
            .requestId()
            .requestProfile()
            .build()
        googleSignInClient = GoogleSignIn.getClient(activity, gso)
    }

    /**
     * Facebook登录
     */
    fun facebookLogin(activity: Activity) {
        // Fails early, before LoginManager is touched, when the Facebook SDK is not ready.
        if (!FacebookSdk.isInitialized()) {
            callback.onFailed("Facebook SDK 初始化失败")
            return
        }
        // Logging out first drops any current Facebook access token, so the user goes through
        // login again rather than reusing an old session.
        LoginManager.getInstance().logOut()
        // Registered on every call and before logInWithReadPermissions, so the callback is in
        // place when the result comes back through fbCallback.
        LoginManager.getInstance().registerCallback(
            fbCallback,
            object : FacebookCallback<LoginResult> {
                override fun onSuccess(loginResult: LoginResult?) {
                    // A null result ends here without calling either callback method, so the
                    // caller gets no notification.
                    loginResult ?: return
                    try {
                        val loginParams = JSONObject()
                        loginParams.put("login_type", LoginType.TYPE_FACEBOOK_LOGIN)
                        // The id and token are read from the current access token rather than from
                        // loginResult.
                        loginParams.put("third_plat_id", AccessToken.getCurrentAccessToken().userId)
                        loginParams.put("third_plat_token", AccessToken.getCurrentAccessToken().token)
                        userLoginVerify(activity, loginParams)
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        callback.onFailed("Facebook登录异常")
                    }
                }

                override fun onCancel() {
                    callback.onFailed("Facebook登录取消")
                }

                override fun onError(error: FacebookException?) {
                    error?.let {
                        Logger.e("FBLogin onError error : ${it.message}")
                    }
                    callback.onFailed("Facebook登录失败")
                }
            })
        // Starts the Facebook login screen; its result returns through the host activity to
        // onSignInResult.
        LoginManager.getInstance().logInWithReadPermissions(
            activity,
            listOf("public_profile")
        )
    }

    /**
     * Google登录
     */
    fun googleLogin(activity: Activity) {
        // Missing or unusable Play services produce a toast and a failure callback, and no sign-in
        // intent is started.
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity)
            != ConnectionResult.SUCCESS
        ) {
            ToastUtils.toastInfo(activity, "Google Services is not available for this device")
            callback.onFailed("谷歌登录服务不可用，登录失败")
            return
        }
        googleSignInClient?.let {
            // Signing out first keeps the previously chosen Google account from being reused
            // without the chooser.
            it.signOut()
            val signInIntent = it.signInIntent
            // 10000 为Google登录的请求码
            activity.startActivityForResult(signInIntent, 10000)
        }
    }

    /**
     * 处理Google登录返回结果
     */
    private fun handleGoogleSignInResult(data: Intent) {
        // getResult throws ApiException when sign-in failed or was cancelled; the outer catch
        // reports that as a failure.
        val task = GoogleSignIn.getSignedInAccountFromIntent(data)
        try {
            val account = task.getResult(ApiException::class.java)
            Logger.d("${account?.email}")
            try {
                val loginParams = JSONObject()
                loginParams.put("login_type", LoginType.TYPE_GOOGLE_LOGIN)
                // With a null account, put with a null value leaves the key out of the JSON, so id
                // and token are simply absent.
                loginParams.put("third_plat_id", account?.id)
                loginParams.put("third_plat_token", account?.idToken)
                userLoginVerify(activity, loginParams)
            } catch (e: JSONException) {
                e.printStackTrace()
                callback.onFailed("Google登录异常")
            }
        } catch (e: ApiException) {
            e.printStackTrace()
            callback.onFailed("Google登录异常")
        }
    }

    /**
     * 游客登录
     */
    fun guestLogin(activity: Activity) {
        try {
            val loginParams = JSONObject()
            loginParams.put("login_type", LoginType.TYPE_GUEST_LOGIN)
            // Guest login carries empty credentials; only login_type tells the server which kind
            // of login this is.
            loginParams.put("third_plat_id", "")
            loginParams.put("third_plat_token", "")
            userLoginVerify(activity, loginParams)
        } catch (e: JSONException) {
            e.printStackTrace()
            callback.onFailed("游客登录异常")
        }
    }

    /**
     * 用户账号登录
     */
    fun accountLogin(context: Context, userName: String, pwd: String) {
        try {
            val loginParams = JSONObject()
            loginParams.put("login_type", LoginType.TYPE_ACCOUNT_LOGIN)
            loginParams.put("uname", userName)
            loginParams.put("pwd", pwd)
            // uname and pwd stay in loginParams because userLoginVerify reads them back to store
            // in the session.
            userLoginVerify(context, loginParams)
        } catch (e: JSONException) {
            e.printStackTrace()
            callback.onFailed("用户登录异常")
        }
    }

    /**
     *  用户注册
     */
    fun userRegister(context: Context, userName: String, pwd: String) {
        try {
            // Shown before the request; it is hidden on any response or when an exception is
            // thrown while building or sending.
            showLoadingDialog(context)
            val loginParams = JSONObject()
            loginParams.put("login_type", LoginType.TYPE_ACCOUNT_LOGIN)
            loginParams.put("uname", userName)
            loginParams.put("pwd", pwd)
            SdkRequest.instance.registerUser(context, loginParams, object : IRequestCallback {
                override fun onResponse(resultInfo: ResultInfo) {
                    hideLoadingDialog()
                    // Success needs both code 1 and non-empty data; anything else, such as code 0,
                    // is reported as a registration failure.
                    if (resultInfo.code == 1 && !TextUtils.isEmpty(resultInfo.data)) {
                        try {
                            val data = JSONObject(resultInfo.data)
                            SdkBackLoginInfo.instance.userId = data.getString("uid")
                            SdkBackLoginInfo.instance.token = data.getString("token")
                            // Flags arrive as ints and only 1 counts as true, so 0 or 2 both give
                            // false.
                            SdkBackLoginInfo.instance.isRegUser = data.getInt("is_reg_user") == 1
                            SdkBackLoginInfo.instance.hasBindAccount = data.getInt("has_bind_account") == 1
                            SdkBackLoginInfo.instance.phoneNum = data.getString("phone_num")
                            SdkBackLoginInfo.instance.loginType = LoginType.TYPE_ACCOUNT_LOGIN
                            val session = Session()
                            session.userId = SdkBackLoginInfo.instance.userId
                            session.loginType = SdkBackLoginInfo.instance.loginType
                            session.userName = userName
                            session.pwd = pwd
                            // The save runs on the IO dispatcher without being awaited, so
                            // onSuccess below can run before the session is written.
                            GlobalScope.launch(Dispatchers.IO) {
                                with(session) {
                                    Logger.d("with io coroutines do save session")
                                    SessionUtils.instance.saveSession(context, session)
                                }
                            }
                            callback.onSuccess(SdkBackLoginInfo.instance.toJsonString())
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            callback.onFailed("用户注册异常")
                        }
                    } else {
                        callback.onFailed("用户注册异常")
                    }
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
            hideLoadingDialog()
            callback.onFailed("用户注册异常")
        }
    }

    /**
     * 对不同渠道的登录进行服务器授权校验
     */
    private fun userLoginVerify(context: Context, loginParams: JSONObject) {
        // Showing the dialog here covers all four login paths, since they all pass through this
        // method.
        showLoadingDialog(context)
        SdkRequest.instance.userLoginVerify(context, loginParams, object : IRequestCallback {
            override fun onResponse(resultInfo: ResultInfo) {
                // Hidden before the result is examined, so the dialog closes on success and on
                // failure alike.
                hideLoadingDialog()
                if (resultInfo.code == 1 && !TextUtils.isEmpty(resultInfo.data)) {
                    try {
                        val data = JSONObject(resultInfo.data)
                        SdkBackLoginInfo.instance.userId = data.getString("uid")
                        SdkBackLoginInfo.instance.token = data.getString("token")
                        SdkBackLoginInfo.instance.isRegUser = data.getInt("is_reg_user") == 1
                        SdkBackLoginInfo.instance.hasBindAccount = data.getInt("has_bind_account") == 1
                        SdkBackLoginInfo.instance.phoneNum = data.getString("phone_num")
                        // The login type comes from the request parameters rather than the
                        // response.
                        SdkBackLoginInfo.instance.loginType = loginParams.getInt("login_type")
                        val session = Session()
                        session.userId = SdkBackLoginInfo.instance.userId
                        session.loginType = SdkBackLoginInfo.instance.loginType
                        // Only account logins store username and password; other types keep just
                        // the user id and login type in the session.
                        if (session.loginType == LoginType.TYPE_ACCOUNT_LOGIN) {
                            session.userName = loginParams.getString("uname")
                            session.pwd = loginParams.getString("pwd")
                        }
                        GlobalScope.launch(Dispatchers.IO) {
                            with(session) {
                                Logger.d("with io coroutines do save session")
                                SessionUtils.instance.saveSession(context, session)
                            }
                        }
                        // Reports the whole singleton as JSON, including fields that were
                        // overwritten by this response.
                        callback.onSuccess(SdkBackLoginInfo.instance.toJsonString())
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        callback.onFailed("登录校验异常")
                    }
                } else {
                    callback.onFailed("登录校验异常")
                }
            }
        })
    }

    /**
     * 展示加载进度框
     */
    private fun showLoadingDialog(context: Context) {
        // Any existing dialog is dismissed before a new one is created, so repeated calls never
        // leave two on screen.
        loginLoadingDialog?.let { dialog ->
            if (dialog.isShowing) dialog.dismiss()
            loginLoadingDialog = null
        }
        loginLoadingDialog = ScaleLoadingDialog(context, "")
        loginLoadingDialog?.show()
    }

    /**
     * 隐藏加载进度框
     */
    private fun hideLoadingDialog() {
        // Does nothing when no dialog is held.
        loginLoadingDialog?.let { dialog ->
            if (dialog.isShowing) dialog.dismiss()
            loginLoadingDialog = null
        }
    }

    /**
     * 从逻辑层或者Activity层接收返回结果
     */
    fun onSignInResult(requestCode: Int, resultCode: Int, intent: Intent) {
        // Every result is passed to Facebook's manager first, whatever the request code.
        fbCallback.onActivityResult(requestCode, resultCode, intent)
        when (requestCode) {
            // Only 10000, the code googleLogin starts with, is routed to Google handling; other
            // codes are left to fbCallback alone.
            10000 -> handleGoogleSignInResult(intent)
        }
    }
}
