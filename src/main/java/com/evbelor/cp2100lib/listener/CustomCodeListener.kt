package com.evbelor.cp2100lib.listener

/**
 * 客户码
 */
interface CustomCodeListener {
    /**
     * 客户码
     */
    fun onCustomCode(code: String)
}
