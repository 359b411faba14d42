/*
 * Callback that delivers a printer Status object.
 */
package com.evbelor.cp2100lib.listener

import com.evbelor.cp2100lib.data.Status

/**
 * 打印机的状态
 */
interface StatusListener {
    fun onStatus(status: Status)
}
