package com.evbelor.cp2100lib.listener

/**
 * 浓度
 */
interface DensityListener {
    /**
     * 获取浓度成功
     */
    fun onDensity(density: Int)
}
