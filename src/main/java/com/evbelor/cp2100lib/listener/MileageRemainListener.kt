package com.evbelor.cp2100lib.listener

/**
 * 剩余使用里程
 */
interface MileageRemainListener {
    /**
     * 成功
     */
    fun onMileage(mileage: Int)
}
