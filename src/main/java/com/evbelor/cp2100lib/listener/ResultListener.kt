package com.evbelor.cp2100lib.listener

/**
 * 结果的回调
 */
interface ResultListener {
    /**
     * 结果
     */
    fun onData(str: String)
}
