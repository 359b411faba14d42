package com.evbelor.cp2100lib.listener

import com.evbelor.cp2100lib.data.AreaNameModel

/**
 * 远程拍照的结果
 */
interface ShutterResultListener {
    /**
     * 成功
     */
    fun onSuccess(typeNameModel: AreaNameModel)

    /**
     * 错误
     */
    fun onFail(e: Exception)
}
