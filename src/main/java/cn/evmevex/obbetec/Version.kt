package cn.evmevex.obbetec

/**
 * VERSION_NAME is the value ObbeTec.sdkVersion returns to callers.
 */
object Version {
    const val VERSION_NAME = "1.0.0-alpha2"
    const val VERSION_CODE = 100
    const val SERVER_VERSION = "1.0.0"
}
