package com.evbelor.cp2100lib.listener

/**
 * 打印图片
 */
interface PrintBitmapListener {
    /**
     * 发送成功
     */
    fun onSendSuccess(progress: Int)

    /**
     * 错误
     */
    fun onFail(e: Exception)
}
