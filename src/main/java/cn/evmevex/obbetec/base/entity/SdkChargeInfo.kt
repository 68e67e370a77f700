/*
 * Holds the data of one in-game payment: the paying account and role, its server, the amount and
 * product, the game-side and platform order numbers, pass-through data, and the game's pay time
 * and signature. It implements Serializable, so an instance can be written to a Java object
 * stream. Every string starts empty and every number at 0, so an unset field is never null.
 */
package cn.evmevex.obbetec.base.entity

import java.io.Serializable

/**
 * 游戏充值数据
 *
 */
class SdkChargeInfo : Serializable {
    /**
     * 平台用户帐号
     */
    var userId: String = ""

    /**
     * 角色编号
     */
    var roleId: String = ""

    /**
     * 角色名称
     */
    var roleName: String = ""

    /**
     * 角色等级
     */
    var roleLevel: String = ""

    /**
     * 角色创建时间戳
     */
    var roleCTime: Long = 0

    /**
     * 游戏区服编号
     */
    var serverId: String = ""

    /**
     * 游戏区服名称
     */
    var serverName: String = ""

    /**
     * 本次支付金额
     */
    var amount: Int = 0

    /**
     * 本次支付的商品 ID
     */
    var productId: String = ""

    /**
     * 本次支付的商品名称
     */
    var productName: String = ""

    /**
     * 本次支付的商品描述
     */
    var productDesc: String = ""

    /**
     * 游戏方订单号
     */
    var cpOrderId: String = ""

    /**
     * 平台订单号
     */
    var orderId: String = ""

    /**
     * 透传信息
     */
    var cpExt: String = ""

    /**
     * 游戏支付时间戳
     */
    var cpPayTime: Long = 0

    /**
     * 游戏支付签名
     */
    var cpPaySign: String = ""

    /**
     * Prints every property as name=value pairs, including the signature and pass-through data;
     * strings are wrapped in single quotes and numbers are not.
     */
    override fun toString(): String {
        return "SdkChargeInfo(userId='$userId', roleId='$roleId', roleName='$roleName', roleLevel='$roleLevel', roleCTIme=$roleCTime, serverId='$serverId', serverName='$serverName', amount=$amount, productId='$productId', productName='$productName', productDesc='$productDesc', cpOrderId='$cpOrderId', orderId='$orderId', cpExt='$cpExt', cpPayTime=$cpPayTime, cpPaySign='$cpPaySign')"
    }
}
