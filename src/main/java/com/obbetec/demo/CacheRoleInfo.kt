/*
 * setDemoRoleInfo builds a level-1 role from the current time, stores its JSON under the user id
 * and returns it through toRoleInfo; getDemoRoleInfo reads that JSON back through the same parser.
 * Each call overwrites the user's earlier role.
 */
package com.obbetec.demo

import android.content.Context

import org.json.JSONObject

/**
 * Demo 角色缓存：每个用户一个演示角色，保存在 SharedPreferences 中
 */
object CacheRoleInfo {
    private const val PREFS = "demo_role_info"

    class RoleInfo {
        var roleId: String = ""
        var roleName: String = ""
        var roleLevel: String = ""
        var roleCTime: Long = 0
        var serverCode: String = ""
        var serverName: String = ""
        var vipLevel: String = ""
        var balance: String = ""
        var totalPurchase: Int = 0
    }

    /**
     * 为用户生成并保存一个演示角色
     */
    fun setDemoRoleInfo(context: Context, userId: String): RoleInfo {
        // One timestamp feeds id, name and creation time: now = 123456789 gives role_123456789,
        // demo_6789 and role_ctime 123456 in seconds.
        val now = System.currentTimeMillis()
        val json = JSONObject()
            .put("role_id", "role_$now")
            .put("role_name", "demo_${now % 10000}")
            .put("role_level", "1")
            .put("role_ctime", now / 1000)
            .put("server_code", "1")
            .put("server_name", "S1")
            .put("vip_level", "0")
            .put("balance", "0")
            .put("total_purchase", 0)
        // apply writes to disk later, but the in-memory preferences already hold the value, so an
        // immediate getDemoRoleInfo sees it.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(userId, json.toString()).apply()
        return toRoleInfo(json)
    }

    /**
     * 用户保存的演示角色，没有时为 null
     */
    fun getDemoRoleInfo(context: Context, userId: String): RoleInfo? {
        // A user id with no entry gives null; a stored string that is not valid JSON or lacks a
        // key throws JSONException.
        val saved = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(userId, null) ?: return null
        return toRoleInfo(JSONObject(saved))
    }

    /**
     * Every key is required; a missing one throws instead of leaving the default.
     */
    private fun toRoleInfo(json: JSONObject) = RoleInfo().apply {
        roleId = json.getString("role_id")
        roleName = json.getString("role_name")
        roleLevel = json.getString("role_level")
        roleCTime = json.getLong("role_ctime")
        serverCode = json.getString("server_code")
        serverName = json.getString("server_name")
        vipLevel = json.getString("vip_level")
        balance = json.getString("balance")
        totalPurchase = json.getInt("total_purchase")
    }
}
