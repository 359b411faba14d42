package com.evbelor.cp2100lib.listener

import com.evbelor.cp2100lib.data.RemotePicModel

/**
 * 获取原图的监听
 */
interface OriginalListener {
    /**
     * 成功
     */
    fun onSuccess(remotePicModel: RemotePicModel)

    /**
     * 失败
     */
    fun onFail(e: Exception)
}
