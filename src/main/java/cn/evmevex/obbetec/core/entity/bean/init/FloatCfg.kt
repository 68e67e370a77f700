/*
 * Parses a JSON object into a floating-icon configuration. FloatCfg.toBean reads the top-level
 * switch and three icon URLs, then passes each of five nested objects to FeatureCfg.toBean, which
 * reads a switch, an icon URL and a link URL using the same key-guarded pattern. Every field
 * starts at 0 or an empty string and is overwritten only when JsonUtils.hasJsonKey reports its
 * key, so absent keys keep their defaults. Any JSONException from an org.json getter propagates
 * out of both toBean methods to the caller.
 */
package cn.evmevex.obbetec.core.entity.bean.init

import cn.evmevex.support.JsonUtils
import org.json.JSONException
import org.json.JSONObject

class FloatCfg {
    /**
     * 浮标开关
     */
    var switch: Int = 0

    var floatIconUrl: String = ""

    var floatIconLeftUrl: String = ""

    var floatIconRightUrl: String = ""

    /**
     * The five feature fields are lateinit and have no default. FloatCfg.toBean assigns all of
     * them before reading any key, so only a FloatCfg built directly with the constructor can have
     * them unset.
     */
    lateinit var memberCfg: FeatureCfg

    lateinit var gifCfg: FeatureCfg

    /**
     * gm
     */
    lateinit var gmCfg: FeatureCfg

    /**
     * 充值
     */
    lateinit var chargeCfg: FeatureCfg

    /**
     * 邀请
     */
    lateinit var inviteCfg: FeatureCfg

    /**
     * This reads every lateinit feature field. On a bare FloatCfg() that was never passed through
     * toBean, it throws UninitializedPropertyAccessException.
     */
    override fun toString(): String {
        return "FloatCfg(" +
                "switch=$switch, " +
                "floatIconUrl='$floatIconUrl', " +
                "floatIconLeftUrl='$floatIconLeftUrl', " +
                "floatIconRightUrl='$floatIconRightUrl', " +
                "memberCfg=$memberCfg, " +
                "gifCfg=$gifCfg, " +
                "gmCfg=$gmCfg, " +
                "chargeCfg=$chargeCfg, " +
                "inviteCfg=$inviteCfg)"
    }

    /**
     * Holds one feature's settings. The keys cfg_s, icon_line and line map to switch, iconUrl and
     * url inside each nested feature object.
     */
    class FeatureCfg {
        var switch: Int = 0

        var iconUrl: String = ""

        var url: String = ""

        override fun toString(): String {
            return "FeatureCfg(switch=$switch, iconUrl='$iconUrl', url='$url')"
        }

        companion object {
            /**
             * Copies only the keys that are present. A present key with an unusable value makes
             * the getter throw, and then nothing is returned. For example, cfg_s of "on" cannot be
             * read by getInt, while "1" is coerced to 1.
             */
            @Throws(JSONException::class)
            fun toBean(cfg: JSONObject): FeatureCfg {
                val featureCfg = FeatureCfg()
                if (JsonUtils.hasJsonKey(cfg, "cfg_s")) {
                    featureCfg.switch = cfg.getInt("cfg_s")
                }
                if (JsonUtils.hasJsonKey(cfg, "icon_line")) {
                    featureCfg.iconUrl = cfg.getString("icon_line")
                }
                if (JsonUtils.hasJsonKey(cfg, "line")) {
                    featureCfg.url = cfg.getString("line")
                }

                return featureCfg
            }
        }
    }

    companion object {
        @Throws(JSONException::class)
        fun toBean(floatCfg: JSONObject): FloatCfg {
            val floatInit = FloatCfg()
            // Defaults are placed first so that a missing member_cfg, gif_cfg, gm_cfg, charge_cfg
            // or invite_cfg still leaves a usable FeatureCfg. The if blocks below replace only the
            // ones that are present.
            floatInit.memberCfg = FeatureCfg()
            floatInit.gifCfg = FeatureCfg()
            floatInit.gmCfg = FeatureCfg()
            floatInit.chargeCfg = FeatureCfg()
            floatInit.inviteCfg = FeatureCfg()
            // The top-level cfg_s is the float switch. The same key name inside each nested object
            // is that feature's own switch.
            if (JsonUtils.hasJsonKey(floatCfg, "cfg_s")) {
                floatInit.switch = floatCfg.getInt("cfg_s")
            }
            if (JsonUtils.hasJsonKey(floatCfg, "float_icon_line")) {
                floatInit.floatIconUrl = floatCfg.getString("float_icon_line")
            }
            if (JsonUtils.hasJsonKey(floatCfg, "float_icon_left_line")) {
                floatInit.floatIconLeftUrl = floatCfg.getString("float_icon_left_line")
            }
            if (JsonUtils.hasJsonKey(floatCfg, "float_icon_right_line")) {
                floatInit.floatIconRightUrl = floatCfg.getString("float_icon_right_line")
            }
            if (JsonUtils.hasJsonKey(floatCfg, "member_cfg")) {
                // getJSONObject throws JSONException if member_cfg holds a non-object value such
                // as a string. Parsing then stops, so later keys are never read.
                val memberCfg = floatCfg.getJSONObject("member_cfg")
                floatInit.memberCfg = FeatureCfg.toBean(memberCfg)
            }
            if (JsonUtils.hasJsonKey(floatCfg, "gif_cfg")) {
                val gifCfg = floatCfg.getJSONObject("gif_cfg")
                floatInit.gifCfg = FeatureCfg.toBean(gifCfg)
            }
            if (JsonUtils.hasJsonKey(floatCfg, "gm_cfg")) {
                val gmCfg = floatCfg.getJSONObject("gm_cfg")
                floatInit.gmCfg = FeatureCfg.toBean(gmCfg)
            }
            if (JsonUtils.hasJsonKey(floatCfg, "charge_cfg")) {
                val chargeCfg = floatCfg.getJSONObject("charge_cfg")
                floatInit.chargeCfg = FeatureCfg.toBean(chargeCfg)
            }
            if (JsonUtils.hasJsonKey(floatCfg, "invite_cfg")) {
                val inviteCfg = floatCfg.getJSONObject("invite_cfg")
                floatInit.inviteCfg = FeatureCfg.toBean(inviteCfg)
            }

            return floatInit
        }
    }
}
