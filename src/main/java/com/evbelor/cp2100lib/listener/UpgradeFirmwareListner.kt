package com.evbelor.cp2100lib.listener

/**
 * 升级固件的监听
 */
interface UpgradeFirmwareListner {
    /**
     * 失败
     */
    fun onFail(e: Exception)

    /**
     * 进度
     */
    fun onProgress(progress: Float)
}
