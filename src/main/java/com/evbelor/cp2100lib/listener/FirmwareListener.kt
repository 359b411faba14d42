package com.evbelor.cp2100lib.listener

/**
 * 获取固件版本号
 */
interface FirmwareListener {
    /**
     * 获取固件版本号成功
     */
    fun onVersion(ver: String)
}
