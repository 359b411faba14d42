package com.evbelor.cp2100lib.listener

import com.evbelor.cp2100lib.data.AreaNameModel

/**
 * 获取缩略图和文件模型
 */
interface ImageModelListener {
    /**
     * 成功
     */
    fun onImageModels(count: Int, model: ArrayList<AreaNameModel>)

    /**
     * 失败
     */
    fun onFail(e: Exception)
}
