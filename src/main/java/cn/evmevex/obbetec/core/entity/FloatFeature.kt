package cn.evmevex.obbetec.core.entity

/**
 * Ordinals follow declaration order, so append new features at the end.
 */
enum class FloatFeature {

    /** 用户中心 */
    FEATURE_MEMBER,

    /** 礼包活动 */
    FEATURE_GIF,

    /** 客服中心 */
    FEATURE_GM,

    /** 充值中心 */
    FEATURE_CHARGE,

    /** 邀请有礼 */
    FEATURE_INVITE

}
