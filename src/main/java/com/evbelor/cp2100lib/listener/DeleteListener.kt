package com.evbelor.cp2100lib.listener

import com.evbelor.cp2100lib.data.AreaNameModel

/**
 * 删除
 */
interface DeleteListener {
    /**
     * 成功
     */
    fun onSuccess(list: ArrayList<AreaNameModel>)

    /**
     * 失败
     */
    fun onFail(e: Exception)
}
