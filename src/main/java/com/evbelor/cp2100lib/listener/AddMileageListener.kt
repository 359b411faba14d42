package com.evbelor.cp2100lib.listener

/**
 * 新增使用里程
 */
interface AddMileageListener {
    /**
     * 成功
     */
    fun onSuccess()

    /**
     * 失败
     */
    fun onFail(e: Exception)
}
