/*
 * Keeps a most-recent-first list of logged-in sessions as JSON in MMKV, under a key picked from
 * Host.IP_MODEL: "test" for 2, otherwise "online". saveSession and deleteUserInfo load the list
 * through getLocalSession, change it, and rewrite the whole {"info": [...]} object, while the
 * readers return its head or a capped subset. The writers are synchronized on the shared instance,
 * so their read-modify-write cycles cannot interleave with each other. The Context parameters are
 * not used by this code.
 */
package cn.evmevex.obbetec.core.utils

import android.content.Context
import android.text.TextUtils

import cn.evmevex.obbetec.base.utils.Logger
import cn.evmevex.obbetec.core.entity.LoginType
import cn.evmevex.obbetec.core.entity.Session
import cn.evmevex.obbetec.core.network.Host
import cn.evmevex.support.JsonUtils

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class SessionUtils private constructor() {

    //登录成功后本地保存用户信息，如果已存在则更新到首位
    @Synchronized
    fun saveSession(context: Context, currentSession: Session) {
        // Moves an existing entry with the same userId to index 0, or inserts the new one there;
        // e.g. stored [A, B, C] and saving B gives [B, A, C].
        var sessions: MutableList<Session> = getLocalSession(context)
        if (sessions.size > 0) {//有本地记录
            var isSameAccount = false
            for (s in sessions) {//循环检测是否有相同的account
                if (currentSession.userId == s.userId) {
                    isSameAccount = true
                    // Removing inside the for loop works only because break follows at once;
                    // iterating further would throw ConcurrentModificationException.
                    sessions.remove(s)
                    sessions.add(0, currentSession)//更新到首位
                    break
                }
            }
            if (!isSameAccount) {
                sessions.add(0, currentSession)
            }
        } else {
            //第一次登录
            sessions.add(currentSession)
        }
        val ja = JSONArray()
        val jsonObject = JSONObject()
        //把session 变为Json存储
        for (s in sessions) {
            // The array is wrapped under "info", the key toList looks for when reading back.
            ja.put(s.toJSONObject())
        }
        try {
            jsonObject.put("info", ja)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        // IP_MODEL 3 and any other value share the "online" key, the same one getLocalSession
        // reads.
        val ip = when (Host.IP_MODEL) {
            2 -> "test"
            3 -> "online"
            else -> "online"
        }
        MMKVUtils.instance.userKV.encode(ip, jsonObject.toString())
    }

    /**
     * Returns index 0, the most recently saved session, or null when nothing is stored.
     */
    fun getLocalLastSession(context: Context): Session? {
        val sessions: List<Session> = getLocalSession(context)
        if (sessions.isEmpty()) {
            return null
        } else {
            val session = sessions[0]
            Logger.d("最后登录的用户信息:${session.userId}")
            return session
        }
    }


    /**
     * 获取最后登陆的前三个
     * 超过三个时只保留账号登录的记录
     * @param context
     * @return
     */
    fun getLocalSessionLimit3(context: Context): List<Session> {
        // With four or more stored, only account-login entries are kept, in order, up to three;
        // e.g. [other, a1, a2, other, a3, a4] gives [a1, a2, a3]. With three or fewer, all are
        // returned whatever their type.
        val allSessions = getLocalSession(context)
        if (allSessions.isEmpty()) {
            return ArrayList()
        } else if (allSessions.size > 3) {
            //最多只能看到前三个。
            val sessions = mutableListOf<Session>()
            for (session in allSessions) {
                if (session.loginType == LoginType.TYPE_ACCOUNT_LOGIN) {
                    sessions.add(session)
                }
                if (sessions.size == 3) {
                    break
                }
            }
            return sessions
        } else {
            return allSessions
        }
    }

    /**
     * 获取本地的Session
     * @param context
     * @return
     */
    private fun getLocalSession(context: Context): MutableList<Session> {

        val ip = when (Host.IP_MODEL) {
            2 -> "test"
            else -> "online"
        }

        val sessionsJson =
            MMKVUtils.instance.userKV.decodeString(ip)
        // A missing or empty stored string yields a new empty list, so callers can always add to
        // the result.
        return if (TextUtils.isEmpty(sessionsJson)) {
            ArrayList()
        } else {
            sessionsJson!!.toList()
        }
    }

    @Synchronized
    fun deleteUserInfo(context: Context, userId: String) {
        val sessions = getLocalSession(context)
        if (sessions.isEmpty()) {
            return
        } else {
            //如果存在，删除该userID的账号记录

            var session: Session? = null
            for (s in sessions) {
                if (s.userId == userId) {
                    session = s
                    break
                }
            }
            // If no userId matched, session is null, remove leaves the list unchanged, and the
            // same list is still written back.
            sessions.remove(session)

            val ja = JSONArray()
            val jsonObject = JSONObject()
            //把session 变为Json存储
            for (s in sessions) {
                Logger.d("${s.userId}")
                ja.put(s.toJSONObject())
            }
            try {
                jsonObject.put("info", ja)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            Logger.d("写入用户信息:" + sessions.map { it.userId })
            val ip = when (Host.IP_MODEL) {
                2 -> "test"
                3 -> "online"
                else -> "online"
            }
            MMKVUtils.instance.userKV.encode(ip, jsonObject.toString())
        }
    }

    /**
     * 把存储的Json 转为Session
     * @receiver 要转换的Json
     * @return
     */
    private fun String.toList(): MutableList<Session> {
        // Fields absent from an entry keep Session's defaults; any JSONException discards the
        // entries parsed so far and returns an empty list.
        if (TextUtils.isEmpty(this)) {
            return mutableListOf()
        }
        val sessions: MutableList<Session> = ArrayList()
        try {
            val jsonObject = JSONObject(this)
            if (JsonUtils.hasJsonKey(jsonObject, "info")) {
                val ja = jsonObject.getJSONArray("info")
                val length = ja.length()
                var i = 0
                while (i < length) {
                    val session = Session()
                    val jo = ja.getJSONObject(i)
                    if (JsonUtils.hasJsonKey(jo, "uid")) {
                        session.userId =jo.getString("uid")
                    }
                    if (JsonUtils.hasJsonKey(jo, "uname")) {
                        session.userName = jo.getString("uname")
                    }
                    if (JsonUtils.hasJsonKey(jo, "pwd")) {
                        session.pwd = jo.getString("pwd")
                    }
                    if (JsonUtils.hasJsonKey(jo, "login_type")) {
                        session.loginType =jo.getInt("login_type")
                    }
                    sessions.add(session)
                    i++
                }
            } else {
                return mutableListOf()
            }
        } catch (e: JSONException) {
            e.printStackTrace()
            return mutableListOf()
        }
        return sessions
    }

    companion object {



        /**
         * Created on first access; with the private constructor every caller shares this one
         * instance and its lock.
         */
        val instance: SessionUtils by lazy { SessionUtils() }


    }
}
