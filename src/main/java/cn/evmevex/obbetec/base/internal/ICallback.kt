package cn.evmevex.obbetec.base.internal

/**
 * One hook serves every outcome. The code tells success from failure, and result carries the data.
 */
fun interface ICallback {
    /**
     * SDK 回调
     *
     * @param code 错误代码
     * @param result 结果数据
     */
    fun onResult(code: Int, result: String)
}
