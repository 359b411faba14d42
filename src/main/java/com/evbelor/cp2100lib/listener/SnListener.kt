package com.evbelor.cp2100lib.listener

/**
 * Sn
 */
interface SnListener {
    /**
     * Sn
     */
    fun getSn(sn: String)
}
