package com.evbelor.cp2100lib.listener

/**
 * 获取使用里程
 */
interface MileageListener {
    /**
     * 成功
     */
    fun onMileage(mileage: Int)
}
