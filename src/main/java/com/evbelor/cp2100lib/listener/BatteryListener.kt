package com.evbelor.cp2100lib.listener

/**
 * 获取电量
 */
interface BatteryListener {
    /**
     * 获取电量成功
     */
    fun onBattery(battery: String)
}
