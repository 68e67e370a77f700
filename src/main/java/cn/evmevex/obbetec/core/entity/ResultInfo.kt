/*
 * Mutable result holder of code, message and data; the code starts at -1 and both strings start
 * empty.
 */
package cn.evmevex.obbetec.core.entity

class ResultInfo {

    /** 返回码 */
    var code: Int = -1

    /** 返回描述 */
    var msg: String = ""

    /** 返回数据 */
    var data: String = ""

    override fun toString(): String {
        return "ResultInfo(code=$code, msg='$msg', data='$data')"
    }

}
