/*
 * Declares every operation a device connection offers. It covers raw byte exchange, connecting
 * over USB or by a mac string, and feature calls for printing, mileage, filters, pictures, live
 * view, settings and upgrades. Most queries return Unit and deliver their result through a
 * listener passed with each call. Status, result, print and rate events go to listeners registered
 * once through the setters. Setters such as setDensity, setResolution, setStandbyTime,
 * deleteFilter and delayPhoto return nothing, so they report no outcome here. The firmware and
 * driver listeners have only onFail and onProgress, with no success callback.
 */
package com.evbelor.cp2100lib.operator

import android.content.Context
import android.graphics.Bitmap
import android.hardware.usb.UsbDevice
import com.evbelor.cp2100lib.data.AreaNameModel
import com.evbelor.cp2100lib.listener.AddMileageListener
import com.evbelor.cp2100lib.listener.BatteryListener
import com.evbelor.cp2100lib.listener.ConnectListener
import com.evbelor.cp2100lib.listener.ConsumableListener
import com.evbelor.cp2100lib.listener.ConsumableModelListener
import com.evbelor.cp2100lib.listener.CustomCodeListener
import com.evbelor.cp2100lib.listener.DeleteListener
import com.evbelor.cp2100lib.listener.DensityListener
import com.evbelor.cp2100lib.listener.DownFilterListener
import com.evbelor.cp2100lib.listener.FirmwareListener
import com.evbelor.cp2100lib.listener.ImageModelListener
import com.evbelor.cp2100lib.listener.LiveListener
import com.evbelor.cp2100lib.listener.MileageListener
import com.evbelor.cp2100lib.listener.MileageRemainListener
import com.evbelor.cp2100lib.listener.ModelListener
import com.evbelor.cp2100lib.listener.NameListener
import com.evbelor.cp2100lib.listener.OriginalListener
import com.evbelor.cp2100lib.listener.PrintBitmapListener
import com.evbelor.cp2100lib.listener.PrintListener
import com.evbelor.cp2100lib.listener.RateListener
import com.evbelor.cp2100lib.listener.ResultListener
import com.evbelor.cp2100lib.listener.ShutterResultListener
import com.evbelor.cp2100lib.listener.SnListener
import com.evbelor.cp2100lib.listener.StandbyTimeListener
import com.evbelor.cp2100lib.listener.StatusListener
import com.evbelor.cp2100lib.listener.ThumbListener
import com.evbelor.cp2100lib.listener.UpFilterListener
import com.evbelor.cp2100lib.listener.UpgradeDriverListner
import com.evbelor.cp2100lib.listener.UpgradeFirmwareListner
import java.io.InputStream

/**
 * 操作的接口
 */
interface IOperator {
    /**
     * 发送和读取数据
     */
    fun clearBuffer()

    /**
     * Sends raw bytes with no framing. The caller builds the full frame.
     */
    fun sendData(data: ByteArray)
    /**
     * The nullable return means callers must check for null before parsing, for example with
     * ProtocalExt.convertModel.
     */
    fun readData(timeout: Long): ByteArray?

    /**
     * 连接和断开
     */
    fun connect(context: Context, usbDevice: UsbDevice): Boolean
    /**
     * Returns a Boolean and also reports through ConnectListener. Its onDeviceLost covers a
     * disconnection after a successful connect.
     */
    fun connect(mac: String, listener: ConnectListener): Boolean
    /**
     * Takes no listener, so the end of a disconnect is not reported through this call.
     */
    fun disconnect()

    /**
     * 状态
     */
    fun isConnect(): Boolean

    /**
     * Sn
     */
    fun getSn(listener: SnListener)

    /**
     * 检查状态
     */
    fun checkState()

    /**
     * 状态监听
     */
    fun setStatusListener(listener: StatusListener)

    /**
     * 结果监听
     */
    fun setResultListener(listener: ResultListener)


    /**
     * 取消打印
     */
    fun cancelPrint()

    /**
     * 打印
     */
    fun printBitmap(bitmap: Bitmap, listener: PrintBitmapListener)
    /**
     * PrintListener has separate onSendComplete and onSuccess callbacks, so the end of the data
     * transfer and the success of the print arrive as distinct events.
     */
    fun print(place: Int, area: Int, name: String, data: ByteArray, format: Int, listener: PrintListener)

    /**
     * 打印监听设置
     */
    fun setPrintListener(listener: PrintListener)

    /* 速度监听 */
    fun setRateListener(listener: RateListener)

    /**
     * 消耗里程
     */
    fun getMileage(listener: MileageListener)
    /**
     * The outcome comes only through AddMileageListener's onSuccess or onFail. The call itself
     * returns nothing.
     */
    fun addMileage(encryptCode: String, listener: AddMileageListener)
    /**
     * The remaining mileage arrives as an Int through MileageRemainListener, unlike getMileage,
     * which uses MileageListener.
     */
    fun getMileageRemain(listener: MileageRemainListener)

    /**
     * 打印机滤镜
     */
    fun downFilter(listener: DownFilterListener)
    /**
     * Like downFilter, its listener gets progress as a Float plus success or failure.
     */
    fun upFilter(listener: UpFilterListener)

    /**
     * 删除
     */
    fun delete(list: ArrayList<AreaNameModel>, listener: DeleteListener)

    /**
     * 删除滤镜
     */
    fun deleteFilter(id: Int)

    /**
     * 型号
     */
    fun getModel(listener: ModelListener)

    /**
     * 打印机名字
     */
    fun printerName(listener: NameListener)

    /**
     * 获取耗材长度
     */
    fun getConsumableRemaining(listener: ConsumableListener)

    /**
     * 设置浓度
     */
    fun setDensity(density: Int)

    /**
     * 获取浓度
     */
    fun getDensity(listener: DensityListener)

    /**
     * 设置分辨率
     */
    fun setResolution(type: Int)

    /**
     * 获取原图
     */
    fun getOriginalPicByName(type: Int, name: String, listener: OriginalListener)

    /**
     * 获取名称和文件夹名称
     */
    fun getAllPic(listener: ImageModelListener)

    /**
     * ThumbListener.onSuccess takes a nullable RemotePicModel, unlike OriginalListener. Callers
     * must handle a null thumbnail.
     */
    fun getThumbnailByName(type: Int, name: String, listener: ThumbListener)

    /**
     * 实时画面
     */
    fun live(listener: LiveListener)
    /**
     * Takes no listener. LiveListener, passed to live, has its own quit callback.
     */
    fun liveOff()

    /**
     * 获取待机时间
     */
    fun getStandbyTime(listener: StandbyTimeListener)

    /**
     * 延迟拍照
     */
    fun delayPhoto(time: Long)

    /**
     * 远程拍摄
     */
    fun remoteShutter(listener: ShutterResultListener)

    /**
     * 烧录固件
     */
    fun upgradeFirmware(inputStream: InputStream, listener: UpgradeFirmwareListner)

    /**
     * 驱动
     */
    fun upgradeDriver(inputStream: InputStream, listener: UpgradeDriverListner)

    /**
     * 打印准备
     */
    fun preparePrint()

    /**
     * 获取电量
     */
    fun getBattery(listener: BatteryListener)

    /**
     * 耗材型号
     */
    fun getConsumableModel(listener: ConsumableModelListener)

    /**
     * 固件版本
     */
    fun getFirmwareVersion(listener: FirmwareListener)

    /**
     * 待机时间
     */
    fun setStandbyTime(timeout: Int)

    /**
     * 客户码
     */
    fun getCustomerCode(listener: CustomCodeListener)
}
