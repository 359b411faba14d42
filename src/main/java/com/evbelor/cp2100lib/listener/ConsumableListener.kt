package com.evbelor.cp2100lib.listener

/**
 * 获取耗材长度
 */
interface ConsumableListener {
    /**
     * 成功
     */
    fun onConsumable(len: Int)
}
