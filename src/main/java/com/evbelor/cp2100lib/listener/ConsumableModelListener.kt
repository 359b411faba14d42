package com.evbelor.cp2100lib.listener

/**
 * 获取耗材型号
 */
interface ConsumableModelListener {
    /**
     * 获取成功
     */
    fun onConsumableModel(model: String)
}
