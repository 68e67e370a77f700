/*
 * Builds an InitBean from an init JSON string. toBean creates the bean and fills in notice,
 * privacy and float defaults. It then reads each top-level section whose key is present and
 * overwrites the matching fields: notice and privacy inline, and float_cfg through
 * FloatCfg.toBean. A JSONException is caught and printed, and the bean is returned with whatever
 * had been set before the failure.
 */
package cn.evmevex.obbetec.core.entity.bean.init

import android.text.TextUtils
import cn.evmevex.support.JsonUtils
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The constructor is private, so instances come only from toBean, which assigns all three lateinit
 * fields before anything can read them.
 */
class InitBean private constructor() {
    /**
     * 公告配置
     */
    lateinit var noticeCfg: NoticeCfg

    /**
     * 隐私协议配置
     */
    lateinit var privacyCfg: PrivacyCfg

    /**
     * 浮标配置
     */
    lateinit var floatCfg: FloatCfg

    /**
     * 奖励id
     */
    var rewardId: String = ""

    /**
     * Filled only by toBean, appending elements in array order. It is left out of toString.
     */
    val areaCodeList: MutableList<String> = mutableListOf()

    override fun toString(): String {
        return "InitBean(" +
                "noticeCfg=$noticeCfg, " +
                "privacyCfg=$privacyCfg, " +
                "floatCfg=$floatCfg, " +
                "rewardId='$rewardId')"
    }

    /**
     * Defaults are switch 0, an empty URL and a showCount of 0. They are set from the cfg_s, line
     * and show_count keys of notice_cfg.
     */
    class NoticeCfg {
        var switch: Int = 0

        var url: String = ""

        var showCount: Int = 0

        override fun toString(): String {
            return "NoticeCfg(switch=$switch, url='$url', showCount=$showCount)"
        }
    }

    class PrivacyCfg {
        var switch: Int = 0

        var url: String = ""

        override fun toString(): String {
            return "PrivacyCfg(switch=$switch, url='$url')"
        }
    }

    companion object {
        /**
         * JSONException never escapes this method. Malformed input such as "{" makes the
         * JSONObject constructor throw, and the catch below returns the defaults.
         */
        fun toBean(json: String): InitBean {
            val initBean = InitBean()
            // Defaults are assigned before the empty check, so an empty string returns a bean with
            // switches 0, empty URLs, default float features and no area codes.
            initBean.noticeCfg = NoticeCfg()
            initBean.privacyCfg = PrivacyCfg()
            initBean.floatCfg = FloatCfg.toBean(JSONObject())
            if (TextUtils.isEmpty(json)) return initBean
            try {
                val obj = JSONObject(json)
                if (JsonUtils.hasJsonKey(obj, "notice_cfg")) {
                    val notice = obj.getJSONObject("notice_cfg")
                    // Each notice key is guarded separately, so a section holding only show_count
                    // changes showCount and leaves switch and url at their defaults.
                    if (JsonUtils.hasJsonKey(notice, "cfg_s")) {
                        initBean.noticeCfg.switch = notice.getInt("cfg_s")
                    }
                    if (JsonUtils.hasJsonKey(notice, "line")) {
                        initBean.noticeCfg.url = notice.getString("line")
                    }
                    if (JsonUtils.hasJsonKey(notice, "show_count")) {
                        initBean.noticeCfg.showCount = notice.getInt("show_count")
                    }
                }
                if (JsonUtils.hasJsonKey(obj, "privacy_cfg")) {
                    val privacy = obj.getJSONObject("privacy_cfg")
                    if (JsonUtils.hasJsonKey(privacy, "cfg_s")) {
                        initBean.privacyCfg.switch = privacy.getInt("cfg_s")
                    }
                    if (JsonUtils.hasJsonKey(privacy, "line")) {
                        initBean.privacyCfg.url = privacy.getString("line")
                    }
                }
                if (JsonUtils.hasJsonKey(obj, "float_cfg")) {
                    val floatCtl = obj.getJSONObject("float_cfg")
                    // floatCfg is replaced only after FloatCfg.toBean returns. If that call
                    // throws, the default FloatCfg set above stays in place.
                    initBean.floatCfg = FloatCfg.toBean(floatCtl)
                }
                if (JsonUtils.hasJsonKey(obj, "reward_id")) {
                    initBean.rewardId = obj.getString("reward_id")
                }
                if (JsonUtils.hasJsonKey(obj, "area_code_list")) {
                    val areaCodeArray: JSONArray = obj.getJSONArray("area_code_list")
                    // Each element is stringified. A number 86 becomes "86" and a JSON null
                    // becomes "null". If reading fails partway through, the elements already added
                    // stay in the list.
                    for (i in 0 until areaCodeArray.length()) {
                        initBean.areaCodeList.add(areaCodeArray[i].toString())
                    }
                }
            } catch (e: JSONException) {
                // Results already set are kept. For example, if privacy_cfg is a string,
                // getJSONObject throws after the notice fields were set, so the float config,
                // rewardId and area codes stay at their defaults.
                e.printStackTrace()
            }

            return initBean
        }
    }
}
