package com.evbelor.cp2100lib.listener

/**
 * 打印
 */
interface PrintListener {
    /**
     * 成功
     */
    fun onSuccess()

    /**
     * 发送完成
     */
    fun onSendComplete()

    /**
     * 错误
     */
    fun onFail(e: Exception)
}
