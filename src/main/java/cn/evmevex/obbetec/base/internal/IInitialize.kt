package cn.evmevex.obbetec.base.internal

/**
 * Called once per initialization attempt. The code gives the outcome and msg explains it.
 */
interface IInitialize {
    /**
     * 初始化结果回调
     *
     * @param code 错误代码
     * @param msg 错误消息
     */
    fun onResult(code: Int, msg: String)
}
