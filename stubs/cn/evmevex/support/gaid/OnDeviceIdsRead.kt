package cn.evmevex.support.gaid

/**
 * Stand-in for the support library's OnDeviceIdsRead: the result of reading the advertising id
 * (code 0 when it was read).
 */
interface OnDeviceIdsRead {
    fun onGoogleAdIdRead(code: Int, msg: String?)
}
