/*
 * Holds the role data a game reports to the platform: account, role identity, level and creation
 * time, server, VIP level, balance and total purchases. Strings default to empty and numbers to 0,
 * so no field is null; unlike SdkChargeInfo, it does not implement Serializable.
 */
package cn.evmevex.obbetec.base.entity

/**
 * 游戏上报给平台的角色数据
 *
 */
class SdkRoleInfo {
    /**
     * 平台账号
     */
    var userId: String = ""

    /**
     * 角色编号
     */
    var roleId: String = ""

    /**
     * 游戏角色名称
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
     * 角色所属服区编号
     */
    var serverId: String = ""

    /**
     * 游戏区服名
     */
    var serverName: String = ""

    /**
     * 角色VIP等级
     */
    var vipLevel: String = ""

    /**
     * 角色游戏币余额
     */
    var balance: String = ""

    /**
     * 角色累计充值总金额
     */
    var totalPurchase: Int = 0

    /**
     * Lists all ten properties, with strings quoted and numbers unquoted.
     */
    override fun toString(): String {
        return "SdkRoleInfo(userId='$userId', roleId='$roleId', roleName='$roleName', roleLevel='$roleLevel', roleCTime=$roleCTime, serverId='$serverId', serverName='$serverName', vipLevel='$vipLevel', balance='$balance', totalPurchase=$totalPurchase)"
    }
}
