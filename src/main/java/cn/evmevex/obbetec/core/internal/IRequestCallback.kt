package cn.evmevex.obbetec.core.internal

import cn.evmevex.obbetec.core.entity.ResultInfo

interface IRequestCallback {

    /**
     * resultInfo is never null: a failed request arrives as a ResultInfo with its error code.
     */
    fun onResponse(resultInfo: ResultInfo)
}
