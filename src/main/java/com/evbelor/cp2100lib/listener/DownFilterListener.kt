package com.evbelor.cp2100lib.listener

/**
 * 下载滤镜
 */
interface DownFilterListener {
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
