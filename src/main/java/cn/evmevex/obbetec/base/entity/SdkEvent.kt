/*
 * Carries one game event to report: its name, its parameters packed into a single string, whether
 * it is a standard event, and an alias; fields start empty or false.
 */
package cn.evmevex.obbetec.base.entity

/**
 * 游戏事件上报的数据填充
 *
 */
class SdkEvent {
    /**
     * 事件名称
     */
    var eventName: String = ""

    /**
     * 事件参数
     */
    var eventParams: String = ""

    /**
     * 是否是标准事件
     */
    var standard: Boolean = false

    /**
     * fb别名
     */
    var fbAliasName: String = ""

    override fun toString(): String {
        return "SdkEvent(eventName='$eventName', eventParams='$eventParams', standard=$standard, fbAliasName='$fbAliasName')"
    }
}
