package com.evbelor.cp2100lib.listener

/**
 * 上传滤镜
 */
interface UpFilterListener {
    /**
     * 成功
     */
    fun onSuccess()

    /**
     * 失败
     */
    fun onFail(e: Exception)

    /**
     * 进度
     */
    fun onProgress(progress: Float)
}
