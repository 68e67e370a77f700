/*
 * Unlike a real account and payment server, this one keeps all accounts, third-party links,
 * captchas and orders only in this object's maps, so nothing persists beyond the object itself.
 */
package backend

import android.util.Log
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec
import javax.imageio.ImageIO
import kotlin.random.Random

/**
 * Stand-in for the game SDK's own backend server: a small HTTP server on 127.0.0.1 with in-memory
 * accounts, guests, third-party ids, captchas and orders, speaking the SDK's encrypted protocol
 * (POST "/" with {"p": base64(AES-128-ECB(json)), "ts": ts}), plus the float icons and web pages.
 */
class SdkBackend {

    private class User(val uid: String, var uname: String = "", var pwd: String = "", var phone: String = "")

    private class Fail(val code: Int, msg: String) : Exception(msg)

    private var server: HttpServer? = null
    private var base = ""
    private var nextUid = 100000
    private val users = HashMap<String, User>()
    private val thirdUids = HashMap<String, String>()
    private val captchas = HashMap<String, String>()
    private val orders = HashMap<String, Boolean>()
    private val delivered = ArrayList<String>()
    private var failNotify = false

    private val png: ByteArray by lazy {
        val img = BufferedImage(90, 90, BufferedImage.TYPE_INT_ARGB)
        for (x in 0 until 90) for (y in 0 until 90) {
            if ((x - 45) * (x - 45) + (y - 45) * (y - 45) <= 44 * 44) img.setRGB(x, y, 0xFFFF8800.toInt())
        }
        ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }

    fun start(): String {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        s.createContext("/") { ex -> ex.use { handle(it) } }
        s.start()
        server = s
        base = "http://127.0.0.1:${s.address.port}"
        return base
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    @Synchronized
    fun captchaFor(phone: String): String? = captchas[phone]

    @Synchronized
    fun failNextNotify() {
        failNotify = true
    }

    @Synchronized
    fun deliveredOrders(): List<String> = delivered.toList()

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        when {
            ex.requestMethod == "POST" && path == "/" -> {
                val out = api(ex.requestBody.readBytes().toString(Charsets.UTF_8))
                send(ex, "application/json", out.toString().toByteArray())
            }
            ex.requestMethod == "GET" && path.startsWith("/float/") && path.endsWith(".png") ->
                send(ex, "image/png", png)
            ex.requestMethod == "GET" && path.startsWith("/page/") -> {
                val name = path.removePrefix("/page/")
                send(ex, "text/html; charset=utf-8", "<html><body><h1>$name</h1></body></html>".toByteArray())
            }
            else -> ex.sendResponseHeaders(404, -1)
        }
    }

    private fun send(ex: HttpExchange, type: String, bytes: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(200, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun api(body: String): JSONObject {
        val out = JSONObject()
        try {
            val req = try {
                val outer = JSONObject(body)
                val ts = outer.getString("ts")
                JSONObject(String(aes(Cipher.DECRYPT_MODE, ts, Base64.getMimeDecoder().decode(outer.getString("p"))), Charsets.UTF_8))
            } catch (e: Exception) {
                throw Fail(1001, "请求格式错误")
            }
            val (msg, data) = synchronized(this) { route(req) }
            val ts = UUID.randomUUID().toString().replace("-", "")
            out.put("code", 1).put("msg", msg)
            out.put("data", JSONObject().put("ts", ts)
                .put("p", Base64.getEncoder().encodeToString(aes(Cipher.ENCRYPT_MODE, ts, data.toString().toByteArray()))))
            Log.d(TAG, "${req.optString("route_path")} -> 1")
        } catch (e: Exception) {
            val code = (e as? Fail)?.code ?: 1000
            out.put("code", code).put("msg", if (e is Fail) e.message else "服务器内部错误")
            Log.d(TAG, "error $code ${e.message}")
        }
        return out
    }

    private fun route(req: JSONObject): Pair<String, JSONObject> {
        fun str(name: String): String = req.optString(name, "")
        fun need(name: String): String = str(name).ifEmpty { throw Fail(1003, "缺少参数 $name") }
        fun user(): User = users[str("uid")] ?: throw Fail(1007, "用户不存在")
        return when (str("route_path")) {
            "activate" -> "初始化成功" to initConfig()
            "member_register" -> {
                val uname = need("uname")
                val pwd = need("pwd")
                if (users.values.any { it.uname == uname }) throw Fail(1004, "用户名已存在")
                login(newUser().also { it.uname = uname; it.pwd = pwd }, 1)
            }
            "member_login" -> {
                val u = users.values.firstOrNull { it.uname.isNotEmpty() && it.uname == str("uname") }
                if (u == null || u.pwd != str("pwd")) throw Fail(1005, "用户名或密码错误")
                login(u, 0)
            }
            "third_plat_login" -> {
                val key = when (val type = req.optInt("login_type", -1)) {
                    0 -> "0:" + str("device_id")
                    1, 3 -> {
                        if (str("third_plat_token").isEmpty()) throw Fail(1006, "第三方登录凭证无效")
                        "$type:" + need("third_plat_id")
                    }
                    else -> throw Fail(1003, "不支持的登录方式")
                }
                val old = thirdUids[key]
                if (old != null) login(users.getValue(old), 0)
                else login(newUser().also { thirdUids[key] = it.uid }, 1)
            }
            "bind_member_user" -> {
                val u = user()
                val uname = need("uname")
                val pwd = need("pwd")
                if (u.uname.isNotEmpty()) throw Fail(1008, "该用户已绑定账号")
                if (users.values.any { it.uname == uname }) throw Fail(1004, "用户名已存在")
                u.uname = uname
                u.pwd = pwd
                "账号绑定成功" to JSONObject()
            }
            "phone_captcha" -> {
                // Unlike a real captcha service, this route sends no SMS. The six-digit code is
                // only stored, and a test reads it back through captchaFor.
                captchas[need("phone_number")] = Random.nextInt(1000000).toString().padStart(6, '0')
                "验证码已发送" to JSONObject()
            }
            "bind_phone" -> {
                val u = user()
                val phone = need("phone_number")
                if (captchas[phone] == null || captchas[phone] != str("sms_code")) throw Fail(1009, "验证码错误")
                captchas.remove(phone)
                u.phone = phone
                "手机绑定成功" to JSONObject()
            }
            "forgot_pwd" -> {
                val phone = need("phone_number")
                // This route sends no reset message anywhere. It only checks that the named
                // account has this phone bound, then reports success.
                users.values.firstOrNull { it.uname.isNotEmpty() && it.uname == str("uname") && it.phone == phone }
                    ?: throw Fail(1010, "账号未绑定该手机号")
                "重置密码已发送至绑定手机" to JSONObject()
            }
            "modify_pwd" -> {
                val u = user()
                val newPwd = need("new_pwd")
                if (u.pwd.isEmpty() || u.pwd != str("pwd")) throw Fail(1011, "原密码错误")
                u.pwd = newPwd
                "密码修改成功" to JSONObject()
            }
            "iap_init" -> {
                user()
                val orderId = "SO" + UUID.randomUUID().toString().replace("-", "").take(20)
                orders[orderId] = false
                "下单成功" to JSONObject().put("order_id", orderId)
            }
            "iap_notify" -> {
                val orderId = str("order_id")
                if (failNotify) {
                    failNotify = false
                    throw Fail(1013, "发货失败，请稍后重试")
                }
                if (orders[orderId] != false) throw Fail(1012, "订单不存在或已发货")
                orders[orderId] = true
                delivered.add(orderId)
                "发货成功" to JSONObject()
            }
            "game_role_report" -> "上报成功" to JSONObject()
            else -> throw Fail(1002, "未知接口")
        }
    }

    private fun newUser(): User = User((++nextUid).toString()).also { users[it.uid] = it }

    private fun login(u: User, reg: Int): Pair<String, JSONObject> = "登录成功" to JSONObject()
        .put("uid", u.uid)
        .put("token", UUID.randomUUID().toString().replace("-", ""))
        .put("is_reg_user", reg)
        .put("has_bind_account", if (u.uname.isEmpty()) 0 else 1)
        .put("phone_num", u.phone)

    private fun initConfig(): JSONObject {
        fun feature(name: String) = JSONObject().put("cfg_s", 1)
            .put("icon_line", "$base/float/$name.png").put("line", "$base/page/$name")
        return JSONObject()
            .put("notice_cfg", JSONObject().put("cfg_s", 0).put("line", "$base/page/notice").put("show_count", 0))
            .put("privacy_cfg", JSONObject().put("cfg_s", 1).put("line", "$base/page/privacy"))
            .put("float_cfg", JSONObject().put("cfg_s", 1)
                .put("float_icon_line", "$base/float/float_logo_img.png")
                .put("float_icon_left_line", "$base/float/float_logo_left_img.png")
                .put("float_icon_right_line", "$base/float/float_logo_right_img.png")
                .put("member_cfg", feature("member"))
                .put("gif_cfg", feature("gift"))
                .put("gm_cfg", feature("gm"))
                .put("charge_cfg", feature("charge"))
                .put("invite_cfg", feature("invite")))
            .put("reward_id", "reward_pre_register")
            .put("area_code_list", JSONArray(listOf("86", "852", "853", "886", "1")))
    }

    /** AES-128-ECB/PKCS5 under md5hex(ts + reversed ts).substring(8, 24), the SDK's request key. */
    private fun aes(mode: Int, ts: String, bytes: ByteArray): ByteArray {
        val md5 = MessageDigest.getInstance("MD5").digest((ts + ts.reversed()).toByteArray())
            .joinToString("") { "%02x".format(it) }
        val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
        cipher.init(mode, SecretKeySpec(md5.substring(8, 24).toByteArray(), "AES"))
        return cipher.doFinal(bytes)
    }

    private companion object {
        const val TAG = "SdkBackend"
    }
}
