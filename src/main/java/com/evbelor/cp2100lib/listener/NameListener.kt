package com.evbelor.cp2100lib.listener

/**
 * 获取打印机名字
 */
interface NameListener {
    /**
     * 获取名字成功
     */
    fun onName(name: String)
}
