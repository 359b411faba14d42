package com.evbelor.cp2100lib.listener

/**
 * 获取型号
 */
interface ModelListener {
    /**
     * 成功
     */
    fun onModel(model: String)
}
