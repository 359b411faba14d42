package com.evbelor.cp2100lib.listener

/**
 * 获取待机时间
 */
interface StandbyTimeListener {
    /**
     * 获取成功
     */
    fun onTime(time: Int)
}
