package com.evbelor.cp2100lib.listener

/**
 * 升级驱动的监听
 */
interface UpgradeDriverListner {
    /**
     * 失败
     */
    fun onFail(e: Exception)

    /**
     * 进度
     */
    fun onProgress(progress: Float)
}
