package com.evbelor.cp2100lib.listener

/**
 * 连接
 */
interface ConnectListener {
    /**
     * 成功
     */
    fun onSuccess()

    /**
     * 错误
     */
    fun onFail(e: Exception)

    /**
     * 断开连接
     */
    fun onDeviceLost(e: Exception)
}
