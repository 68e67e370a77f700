package cn.evmevex.obbetec.core.internal

import cn.evmevex.obbetec.core.entity.ResultInfo

interface IRequestCallback {

    /**
     * resultInfo is nullable, so implementations must handle a null response.
     */
    fun onResponse(resultInfo: ResultInfo?)
}
