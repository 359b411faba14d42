/*
 * Builds the byte frames sent to the device and decodes some of its replies. Each builder puts a
 * Constant command code in front of its arguments and passes the result to getCmdByteArray, which
 * wraps it as HEAD, payload length, id, reserve, payload, CRC32 and END. The object keeps no state
 * between calls. downFilter is the only method that touches disk: it rewrites diff.txt under
 * Constant.filterPath. Bitmap printing uses two builders: getPrintBitmapHead makes a head frame
 * and getPrintBitmapData makes each numbered chunk.
 */
package com.evbelor.cp2100lib.utils

import com.blankj.utilcode.util.FileIOUtils
import com.blankj.utilcode.util.FileUtils
import com.blankj.utilcode.util.LogUtils
import com.evbelor.cp2100lib.config.Constant
import com.evbelor.cp2100lib.data.AreaNameModel

object ProtocolUtil {


    /**
     * 数据拼接
     */
    fun getCmdByteArray(
        id: ByteArray = byteArrayOf(0x00, 0x00),
        reserve: ByteArray = byteArrayOf(0x00, 0x00),
        data: ByteArray
    ): ByteArray {
        //获取data长度  4字节
        val length = ByteUtils.intToBytes4_l(data.size)
        //头部
        var commandByteArray = Constant.HEAD + length + id + reserve + data
        //生成CRC32校验码
        val crc = CrcUtils.crc32(data)
        // The CRC32 is computed over data only, so the head, length, id and reserve bytes are not
        // covered by it.
        commandByteArray = commandByteArray + crc + Constant.END
        return commandByteArray
    }

    /****************************************************************************************
     *打印机功能相关指令
     ****************************************************************************************/
    /**
     * 固件版本
     */
    fun firmwareVer(): ByteArray {
        return getCmdByteArray(data = Constant.CMD_FIRM)
    }

    /**
     * 型号
     */
    fun getModel(): ByteArray {
        return getCmdByteArray(data = Constant.CMD_MODEL)
    }

    /**
     * 序列号
     */
    fun getSN(): ByteArray {
        return getCmdByteArray(data = Constant.CMD_SN)
    }

    /**
     * 蓝牙名称
     */
    fun getPrinterName(): ByteArray {
        return getCmdByteArray(data = Constant.CMD_PRINTER_NAME)
    }


    /**
     * 电池电量
     */
    fun getBattery(): ByteArray {
        return getCmdByteArray(data = Constant.CMD_BATTERY)
    }

    /**
     * 国家/地区代码
     */
    fun getCustomerCode(): ByteArray {
        return getCmdByteArray(data = Constant.CMD_CUSTOMER_CODE)
    }

    /**
     * 获取里程数
     */
    fun getMileage(): ByteArray {
        return getCmdByteArray(data = Constant.CMD_MILEAGE)
    }

    /**
     * 获取剩余里程数
     */
    fun getMileageRemain(): ByteArray {
        return getCmdByteArray(data = Constant.CMD_MILEAGE_REMAINING)
    }

    /**
     * 获取耗材型号
     */
    fun getConsumableModel(): ByteArray {
        return getCmdByteArray(data = Constant.CMD_CONSUMABLES_MODEL)
    }

    /**
     * 获取设备状态
     */
    fun checkState(): ByteArray {
        return getCmdByteArray(data = Constant.CMD_STATE)
    }

    /**
     * 相机远程快门
     */
    fun remoteShutter(): ByteArray {
        return getCmdByteArray(data = Constant.CMD_REMOTE_SHUTTER)
    }

    /**
     * 延时拍照
     */
    fun delayPhoto(time: Long): ByteArray {
        // toInt keeps only the low 32 bits, so a Long outside the Int range wraps. Otherwise the
        // frame is the same as the one from the Int overload below.
        return getCmdByteArray(data = Constant.CMD_DELAY_PHOTO + ByteUtils.intToBytes4_l(time.toInt()))
    }

    /**
     * 打印
     */
    fun print(picData: ByteArray, type: Int): ByteArray {
        // type.toByte keeps only the low 8 bits, so 257 is sent as 1.
        return getCmdByteArray(data = Constant.CMD_PRINT + type.toByte() + picData)
    }

    /**
     * 清理几个打印缓存区
     */
    fun clearBuffer(): ByteArray {
        return getCmdByteArray(data = Constant.CMD_CLEAR_BUFFER)
    }

    /**
     * 取消打印任务
     */
    fun cancelPrint(): ByteArray {
        return getCmdByteArray(data = Constant.CMD_CANCEL)
    }

    /**
     * 延时拍照
     */
    fun delayPhoto(time: Int): ByteArray {
        return getCmdByteArray(data = Constant.CMD_DELAY_PHOTO + ByteUtils.intToBytes4_l(time))
    }

    /**
     * 设置预览打印机质量
     */
    fun setResolution(type: Int): ByteArray {
        return getCmdByteArray(data = Constant.CMD_RESOLUTION + ByteUtils.intToBytes4_l(type))
    }


    /**
     * 滤镜上传
     *
     */
    fun upFilter(data: ByteArray): ByteArray {
        //获取data长度  4字节
        val total = ByteUtils.intToBytes4_l(1)
        // The package count is fixed at 1, so the whole filter always goes as one package: count,
        // data length, then the data.
        val dataLength = ByteUtils.intToBytes4_l(data.size)
        //头部
        val mData = total + dataLength + data
        return getCmdByteArray(data = Constant.CMD_UP_FILTER + mData)
    }

    /**
     * 滤镜下载
     */
    fun downFilter(): ByteArray {
        val mData: ByteArray
        //包数
        val total = byteArrayOf(0x00, 0x00, 0x00, 0x00)
        val id = ByteUtils.intToBytes4_l(1)
        val size = byteArrayOf(0x00, 0x00, 0x00, 0x00)
        val hashMap = HashMap<String, String>()
        // Only files one level inside each subdirectory of filterPath are listed. Plain files
        // directly in filterPath are skipped.
        val files = FileUtils.listFilesInDir(Constant.filterPath, false)
        for (file in files) {
            if (file.isDirectory) {
                val files = FileUtils.listFilesInDir(file.absolutePath, false)
                for (fileZip in files) {
                    val key = file.name + "/" + fileZip.name
                    val value = FileUtils.getFileMD5ToString(fileZip)
                    // The key is the path relative to filterPath, for example "warm/a.zip", and
                    // the value is that file's MD5 string.
                    hashMap[key] = value
                }
            }
        }

        val configPath = Constant.filterPath + "/diff.txt"
        // Lines are appended below, so the old file must be removed first or stale lines would
        // stay in it.
        FileUtils.delete(configPath)
        // HashMap iteration order is not fixed, so the line order in diff.txt can change from run
        // to run.
        for (key in hashMap.keys) {
            val value = hashMap[key]
            FileIOUtils.writeFileFromString(configPath, "$value $key" + "\n", true)
        }



        val dataLength = byteArrayOf(0x00, 0x00, 0x00, 0x00)

        // If no file was found, nothing was written and diff.txt does not exist. The payload then
        // ends with the zero length instead of the file contents.
        if (FileUtils.isFileExists(configPath)) {
            val dataCache = FileIOUtils.readFile2BytesByChannel(configPath)
            // This shadows the zero dataLength above and holds the real byte count of diff.txt.
            val dataLength = ByteUtils.intToBytes4_l(dataCache.size)

            mData = total + id + size + dataLength + dataCache

        } else {
            mData = total + id + size + dataLength
        }

        return getCmdByteArray(data = Constant.CMD_DOWN_FILTER + mData)
    }

    /**
     * 查询滤镜
     */
    fun checkFilter(): ByteArray {
        return getCmdByteArray(data = Constant.CMD_CHECK_FILTER)
    }

    /**
     * 获取所有图片名
     */
    fun getAllPicName(): ByteArray {
        return getCmdByteArray(data = Constant.CMD_PIC_ALL_NAME)
    }

    /**
     * 缩略图
     */
    fun getThumbByName(type: Int, name: String): ByteArray {
        // The leading byte is the UTF-8 name length plus one, which counts the type byte. For
        // example, "a.jpg" gives 6, then type, then the 5 name bytes. Names of 255 bytes or more
        // wrap in toByte.
        return getCmdByteArray(data = Constant.CMD_THUMB_PIC + (name.toByteArray(Charsets.UTF_8).size + 1).toByte() + type.toByte() + name.toByteArray(
            Charsets.UTF_8
        ))
    }

    /**
     * 高分辨率图
     */
    fun getOriginalByName(type: Int, name: String): ByteArray {
        return getCmdByteArray(data = Constant.CMD_ORIGINAL_PIC + (name.toByteArray(Charsets.UTF_8).size + 1).toByte() + type.toByte() + name.toByteArray(
            Charsets.UTF_8
        ))
    }

    /**
     * 开预览
     */
    fun getLiveOn(): ByteArray {
        // The single trailing byte 1 turns preview on, and 0 in getLiveOff turns it off.
        return getCmdByteArray(data = Constant.CMD_LIVE + 1.toByte())
    }

    /**
     * 关预览
     */
    fun getLiveOff(): ByteArray {
        return getCmdByteArray(data = Constant.CMD_LIVE + 0.toByte())
    }

    /**
     * 增加里程数
     */
    fun getAddMileage(encryptCode: String): ByteArray {
        return getCmdByteArray(data = Constant.CMD_MILEAGE_ADD + encryptCode.toByteArray(Charsets.UTF_8))
    }

    /**
     * 同步时间戳
     */
    fun getTimestamp(): ByteArray {
        return getCmdByteArray(data = Constant.CMD_TIMESTAMP)
    }

    /**
     * 获取固件包数据
     */
    fun getFirmwareData(data: ByteArray): ByteArray {
        //包数
        val total = byteArrayOf()
        val id = byteArrayOf()
        //包序号
        val size = byteArrayOf()
        //包数据长度
        val dataLength = ByteUtils.intToBytes4_l(data.size)

        // total, id and size are empty arrays, so the payload is only the data length followed by
        // the data.
        return getCmdByteArray(data = Constant.CMD_UPGRADE_FRIMWARE + total + id + size + dataLength + data)
    }


    /**
     * 获取驱动包数据
     */
    fun getDriverData(data: ByteArray): ByteArray {
        //包数
        val total = byteArrayOf()
        val id = byteArrayOf()
        //包序号
        val size = byteArrayOf()
        //包数据长度
        val dataLength = ByteUtils.intToBytes4_l(data.size)

        // As in getFirmwareData, only the length and data follow the command code.
        return getCmdByteArray(data = Constant.CMD_UPGRADE_DRIVER + total + id + size + dataLength + data)
    }

    /**
     * 查询打印浓度
     */
    fun getDensity(): ByteArray {
        return getCmdByteArray(data = Constant.CMD_GET_DENSITY)
    }

    /**
     * 修改打印浓度
     */
    fun setDensity(level: Int): ByteArray {
        // Only the low 8 bits of level are sent.
        return getCmdByteArray(data = Constant.CMD_SET_DENSITY + level.toByte())
    }

    /**
     * 获取待机时间
     */
    fun getStandbyTime(): ByteArray {
        return getCmdByteArray(data = Constant.CMD_GET_STANDBY_TIME)
    }

    /**
     * 修改待机时间
     */
    fun setStandbyTime(time: Int): ByteArray {
        return getCmdByteArray(data = Constant.CMD_SET_STANDBY_TIME + ByteUtils.intToBytes4_l(time))
    }

    /**图像打印*****/

    fun getPrintData(place: Int, area: Int, name: String, data: ByteArray, format: Int): ByteArray {
        var cmd = ProtocolUtil.getCmdByteArray(
            data = Constant.CMD_PRINT + place.toByte() + Constant.Separator + area.toByte() + name.toByteArray(
                Charsets.UTF_8
            )
        )
        // When place is 0, the frame refers to the image by area and name. For any other place,
        // that frame is replaced by one that carries format, length and the raw data, and area and
        // name are dropped.
        if (place != 0) {
            //包数据长度
            val dataLength = ByteUtils.intToBytes4_l(data.size)
            cmd = ProtocolUtil.getCmdByteArray(
                data = Constant.CMD_PRINT + format.toByte() + dataLength + data
            )
        }
        return cmd
    }

    //检查maopao数据状态
    fun checkStatus(status: ByteArray): Boolean {
        if (status.isEmpty() || status.size < 2) {
            return false
        }

        // The reply counts as success only when its first two bytes are both zero. Arrays shorter
        // than 2 give false, and extra bytes are ignored.
        val byte = status[0].toInt()

        return if (byte == 0x00 && status[1] == 0x00.toByte()) {
            true
        } else {
            false
        }
    }

    //解析pop 返回数据  缩略图
    fun getImageModels(data: ByteArray): ArrayList<AreaNameModel> {
        val result = arrayListOf<AreaNameModel>()
        // Each record is [len][area][name], where len is the name byte count plus one. data must
        // hold at least one record.
        val nextIndex = data[0].toInt()
        // Keeps bytes 0..nextIndex and then drops len and area. For example, [4,1,'a','b','c']
        // gives the name "abc" with area 1.
        val cNameDataTemp = data.dropLast(data.size - nextIndex - 1).drop(2)
        val name = String(cNameDataTemp.toByteArray(), Charsets.UTF_8)
        val imageModel = AreaNameModel(data[1].toInt(), name)
        LogUtils.d("test-->imageModel = $imageModel")
        result.add(imageModel)

        // Recurses on the rest only if at least two bytes remain after this record. A single
        // trailing byte is ignored.
        if (data.size > nextIndex + 2) {
            val nextDataTemp = data.drop(nextIndex + 1).toByteArray()
            result.addAll(getImageModels(nextDataTemp))
        }

        return result
    }


    // 删除
    fun delete(list: ArrayList<AreaNameModel>): ByteArray {
        //删除数据
        var mData = Constant.CMD_DELETE
        // Each entry uses the same [len][area][name] layout that getImageModels parses, with the
        // name in UTF-8. An empty list sends the bare CMD_DELETE.
        list.forEach {
            val dataTemp = byteArrayOf()
                .plus(it.name.toByteArray().size.plus(1).toByte())
                .plus(it.area.toByte())
                .plus(it.name.toByteArray())
            mData += dataTemp
        }

        return getCmdByteArray(data = mData)
    }

    //删除
    fun deleteFilter(id: Int): ByteArray {


        // Only the low 8 bits of id are sent.
        return getCmdByteArray(data = Constant.CMD_DELETE_FILTER + id.toByte())
    }

    //新打印位图指令
    //获取位图头部数据
    fun getPrintBitmapHead(width: Int, height: Int, total: Int): ByteArray {
        var mData = Constant.CMD_PRINT_BITMAP
        //打印类型
        var data = byteArrayOf(0xFF.toByte())
        // Height is written before width, the reverse of the parameter order.
        var mHeight = ByteUtils.intToBytes4_l(height)
        var mWidth = ByteUtils.intToBytes4_l(width)
        val totalPackage = ByteUtils.intToBytes4_l(total)
        //合并数据
        data += mHeight
        data += mWidth
        data += totalPackage
        mData += data
        return getCmdByteArray(data = mData)
    }

    //获取位图数据
    fun getPrintBitmapData(
        type: Int,
        id: Int,
        totalPackage: Int,
        offset: Int,
        data: ByteArray
    ): ByteArray {
        // Payload order is type byte, package index, total packages, byte offset, then the chunk
        // bytes.
        var mData = Constant.CMD_PRINT_BITMAP
        //获取打印本类型

        mData += type.toByte()
        //包序号
        mData += ByteUtils.intToBytes4_l(id)
        //总包数
        mData += ByteUtils.intToBytes4_l(totalPackage)
        //包偏移量
        mData += ByteUtils.intToBytes4_l(offset)
        //图片数据
        mData += data

        return getCmdByteArray(data = mData)
    }
}
