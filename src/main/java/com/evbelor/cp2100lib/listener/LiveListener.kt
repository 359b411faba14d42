package com.evbelor.cp2100lib.listener

import com.evbelor.cp2100lib.data.LivePicModel

/**
 * 实时画面的监听
 */
interface LiveListener {
    /**
     * 成功
     */
    fun onSuccess(livePicModel: LivePicModel)

    /**
     * 失败
     */
    fun onFail(e: Exception)

    /**
     * 退出
     */
    fun quit()
}
