/*
 * Declares a single callback that receives an integer code and a string result.
 */
package cn.evmevex.obbetec.core.internal

interface IImplCallback {

    fun onResult(code: Int, result: String)
}
