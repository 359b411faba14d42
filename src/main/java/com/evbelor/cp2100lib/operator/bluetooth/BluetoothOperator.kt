/*
 * Drives a printer over a Bluetooth RFCOMM socket. connect opens the socket, keeps its input and
 * output streams in fields, and starts a background loop that polls readData, pushes every
 * received byte into the shared recvQueue and hands the queue to stateDistribute once more than 17
 * bytes are queued. Commands are built by ProtocolUtil and written through writeData, which splits
 * them into 1024-byte writes. Most request methods first store their listener in a BaseOperator
 * field and only then queue the command, so a reply parsed from the queue can reach that listener.
 * Long transfers (firmware, driver, filter, bitmap) go packet by packet and report progress, while
 * upFilter and addMileage block their caller while polling shared fields for a reply.
 */
package com.evbelor.cp2100lib.operator.bluetooth

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.graphics.Bitmap
import android.hardware.usb.UsbDevice
import android.os.Build
import com.evbelor.cp2100lib.data.AreaNameModel
import com.evbelor.cp2100lib.ext.logFile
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
import com.evbelor.cp2100lib.listener.PrintBitmapListener
import com.evbelor.cp2100lib.listener.PrintListener
import com.evbelor.cp2100lib.listener.RateListener
import com.evbelor.cp2100lib.listener.ResultListener
import com.evbelor.cp2100lib.listener.ShutterResultListener
import com.evbelor.cp2100lib.listener.SnListener
import com.evbelor.cp2100lib.listener.StandbyTimeListener
import com.evbelor.cp2100lib.listener.StatusListener
import com.evbelor.cp2100lib.listener.UpFilterListener
import com.evbelor.cp2100lib.listener.UpgradeDriverListner
import com.evbelor.cp2100lib.listener.UpgradeFirmwareListner
import com.evbelor.cp2100lib.operator.BaseOperator
import com.evbelor.cp2100lib.utils.ByteUtils.bytetohex
import com.evbelor.cp2100lib.utils.ByteUtils.fileToArrayList
import com.evbelor.cp2100lib.utils.ByteUtils.getBytesLen
import com.evbelor.cp2100lib.utils.ByteUtils.inputStreamToByte
import com.evbelor.cp2100lib.utils.CloseUtils
import com.evbelor.cp2100lib.utils.ImgConvertUtil
import com.evbelor.cp2100lib.utils.MD5Util
import com.evbelor.cp2100lib.utils.ProtocolUtil
import com.evbelor.cp2100lib.utils.ThreadExecutors
import java.io.InputStream
import java.io.OutputStream
import java.util.UUID
import kotlin.math.min

class BluetoothOperator(mContext: Context) : BaseOperator(mContext) {

    /**
     * Service record UUID passed to both socket factory calls in connect; the printer side must
     * expose the same UUID or socket.connect() throws.
     */
    private val MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    /**
     * Socket and both streams are set together in connect and closed together in disconnect;
     * isConnect, readData, writeData and the read loop all key off them, so they stay null until
     * connect succeeds.
     */
    private var socket: BluetoothSocket? = null
    private var inputStream: InputStream? = null
    private var outputStream: OutputStream? = null

    /**
     * A USB device cannot be reached through this operator, so this overload always reports
     * failure without touching any state.
     */
    override fun connect(context: Context, usbDevice: UsbDevice) : Boolean{
        return false
    }

    /**
     * Opens the socket and starts the receive loop. On an exception while connecting it calls
     * listener.onFail, closes the socket and returns false. Once the socket is connected,
     * onSuccess runs before the read thread is started.
     */
    override fun connect(mac: String, listener: ConnectListener): Boolean {
        // 检查MAC地址格式
        if (mac.length != 17 || !mac.contains(":")) {
            // A MAC of six two-digit hex pairs joined by colons is exactly 17 characters; anything
            // else returns false without calling the listener.
            return false
        }

        var isSuccess = true

        try {
            // 通过MAC地址获取远程设备
            val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
            // getRemoteDevice throws IllegalArgumentException for a malformed address, which the
            // catch below turns into onFail and a false result.
            val remoteDevice: BluetoothDevice = bluetoothAdapter.getRemoteDevice(mac)

            // 创建蓝牙Socket
            socket = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                remoteDevice.createRfcommSocketToServiceRecord(MY_UUID)
            } else {
                // From API 15 onward the insecure RFCOMM variant is used; on older levels the
                // secure call is used instead.
                remoteDevice.createInsecureRfcommSocketToServiceRecord(MY_UUID)
            }
            // connect() blocks until the link is up or throws, so this method must not run on the
            // main thread.
            socket?.connect()

            // 获取输入输出流
            inputStream = socket?.getInputStream()
            outputStream = socket?.getOutputStream()
        } catch (e: Exception) {
            listener.onFail(e)
            e.printStackTrace()
            isSuccess = false
            try {
                socket?.close()
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
            return isSuccess
        }

        try {
            if (socket != null && socket!!.isConnected()) {
                // onSuccess fires before the queue is cleared and the loop started, so a listener
                // that sends a command at once may get its reply before the reader is running.
                listener.onSuccess()

                // Drops bytes left over from an earlier session so stateDistribute does not parse
                // stale frames.
                recvQueue.clear()
                ThreadExecutors.readThread.execute {
                    // 开启读取线程
                    var timer_before = System.currentTimeMillis()
                    var timer_after = System.currentTimeMillis()
                    var rateLen = 0
                    var bufferRecv: ByteArray
                    var i = 0
                    // The loop ends only when the socket stops reporting connected, for example
                    // after disconnect closes it. While isUpdating is true it keeps spinning
                    // without reading.
                    while (socket != null && socket!!.isConnected()) {
                        if (!isUpdating) {
                            // With a 1000 ms timeout, readData returns as soon as bytes are
                            // available or after ten 100 ms sleeps with an empty array.
                            bufferRecv = readData(1000)
                            if (bufferRecv.isNotEmpty()) {
                                i = 0
                                val length = bufferRecv.size
                                while (i < length) {
                                    recvQueue.put(bufferRecv[i])
                                    ++i
                                }
                                // The raw chunk is also passed to the result listener as hex,
                                // separately from any parsed reply.
                                mResultListener?.onData(bufferRecv.bytetohex())
                            }
                            //读取完毕接收数据完毕
                            if (!recvQueue.isEmpty() && recvQueue.size > 17) {
                                // Parsing starts only once more than 17 bytes are buffered;
                                // shorter data waits for the next read.
                                stateDistribute(recvQueue)
                            }
                            rateLen += bufferRecv.size
                            timer_after = System.currentTimeMillis()
                            if ((timer_after - timer_before) > 1000) {
                                // Rate is bytes per millisecond over the last window, for example
                                // 3000 bytes in 1200 ms gives 2.5. Both the counter and the window
                                // start reset after each report.
                                mRateListener?.onRate(
                                    rateLen * 1.0f / (timer_after - timer_before)
                                )
                                timer_before = System.currentTimeMillis()
                                rateLen = 0
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            listener.onFail(e)
            e.printStackTrace()
            try {
                socket?.close()
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }

        return isSuccess
    }

    override fun disconnect() {
        // Closing the socket makes the read loop see a disconnected socket and exit; clearCache
        // then resets the cached state held by the base class.
        CloseUtils.closeIO(inputStream, outputStream, socket)
        clearCache()
    }

    override fun isConnect(): Boolean {
        return socket?.isConnected ?: false
    }

    /**
     * Queues the write on the send executor and returns at once, so callers get no success or
     * failure result from this method.
     */
    override fun sendData(data: ByteArray) {
        ThreadExecutors.sendThread.execute {
            writeData(data)
        }
    }

    override fun setDensity(density: Int) {
        sendData(ProtocolUtil.setDensity(density))
    }

    override fun setStandbyTime(time: Int) {
        sendData(ProtocolUtil.setStandbyTime(time))
    }

    override fun getCustomerCode(listener: CustomCodeListener) {
        // The listener is stored before the request is sent so that the reply handler can find it;
        // a second call before the reply arrives replaces the first listener.
        mCustomCodeListener = listener
        sendData(ProtocolUtil.getCustomerCode())
    }

    override fun getDensity(listener: DensityListener) {
        mDensityListener = listener
        sendData(ProtocolUtil.getDensity())
    }

    override fun getStandbyTime(listener: StandbyTimeListener) {
        mStandbyTimeListener = listener
        sendData(ProtocolUtil.getStandbyTime())
    }

    /**
     * Returns false when no stream is open or any write throws. Packets under 100 bytes are logged
     * in full; larger ones log only their size and first 32 bytes.
     */
    fun writeData(dataByte: ByteArray): Boolean {

        if (dataByte.size < 100) {
            "bluetooth send--> ${dataByte.bytetohex()}".logFile()
        } else {
            "bluetooth send size--> ${dataByte.size}".logFile()
            "bluetooth 32--> ${dataByte.getBytesLen(32).bytetohex()}".logFile()
        }
        if (outputStream==null) return false
        var success = false
        try {
            // One reusable 1024-byte buffer is used: 2500 bytes go out as 1024, 1024 and 452,
            // copied from offsets 0, 1024 and 2048, each flushed before the next.
            val sendByteTemp = ByteArray(1024)
            var curLen = dataByte.size
            while (curLen > 0) {
                val sendLen = min(curLen, 1024)
                System.arraycopy(
                    dataByte,
                    dataByte.size - curLen,
                    sendByteTemp,
                    0,
                    sendLen
                )
                outputStream!!.write(sendByteTemp, 0, sendLen)
                outputStream!!.flush()
                curLen -= sendLen
            }
            success = true
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return success
    }

    /**
     * Writes already-packed filter data in the calling thread, using the same 1024-byte chunking
     * as writeData. Without an output stream it throws rather than returning false.
     */
    fun updateFilter(dataByte: ByteArray, upFilterListener: UpFilterListener) : Boolean {
        if (outputStream==null) throw RuntimeException("u must connect printer first!")
        var success = false
        try {
            val sendByteTemp = ByteArray(1024)
            var curLen = dataByte.size
            var progress = 0F
            while (curLen > 0) {

                val sendLen = min(curLen, 1024)
                System.arraycopy(
                    dataByte,
                    dataByte.size - curLen,
                    sendByteTemp,
                    0,
                    sendLen
                )
                outputStream!!.write(sendByteTemp, 0, sendLen)
                outputStream!!.flush()
                curLen -= sendLen

                // Progress is a 0–1 fraction, so 2500 bytes report about 0.41, 0.82 and then 1.0
                // after the last chunk.
                progress += 1f * sendLen / dataByte.size
                upFilterListener.onProgress(progress)
            }
            upFilterListener.onSuccess()
            success = true
        } catch (e: Exception) {
            // A write error returns false and is reported to the listener.
            e.printStackTrace()
            upFilterListener.onFail(e)
        }
        return success
    }

    override fun readData(timeout: Long): ByteArray {
        var buffer = ByteArray(0)
        // Throws when connect has not set the stream; callers must open the port first.
        if (inputStream == null) throw RuntimeException("u must do OpenPort first!")
        var waited = 0L
        // 有数据时立即读出，否则按超时的十分之一分段等待
        while (waited < timeout) {
            try {
                val available = inputStream!!.available()
                if (available > 0) {
                    buffer = ByteArray(available)
                    // Reads only the byte count that available() reported, so one call never
                    // returns more than was already buffered.
                    inputStream!!.read(buffer)
                    waited = timeout + 1
                } else {
                    Thread.sleep(timeout / 10)
                    waited += timeout / 10
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // Any stream error stops waiting and returns whatever was read so far, usually an
                // empty array.
                break
            }
        }
        if (buffer.isNotEmpty() && buffer.size < 100) {
            "bluetooth read--> ${buffer.bytetohex()}".logFile()
        }
        return buffer
    }

    override fun getModel(listener: ModelListener) {
        mModelListener = listener
        sendData(ProtocolUtil.getModel())
    }

    override fun getConsumableModel(listener: ConsumableModelListener) {
        mConsumableModelListener = listener
        sendData(ProtocolUtil.getConsumableModel())
    }

    override fun getSn(listener: SnListener) {
        mSnListener = listener
        sendData(ProtocolUtil.getSN())
    }

    override fun getFirmwareVersion(listener: FirmwareListener) {
        mFirmwareListener = listener
        sendData(ProtocolUtil.firmwareVer())
    }

    override fun getConsumableRemaining(listener: ConsumableListener) {
        mConsumableListener = listener
    }

    override fun printerName(listener: NameListener) {
        mNameListener = listener
        sendData(ProtocolUtil.getPrinterName())
    }

    override fun getMileage(listener: MileageListener) {
        mMileageListener = listener
        sendData(ProtocolUtil.getMileage())
    }

    override fun getMileageRemain(listener: MileageRemainListener) {
        mMileageRemainListener = listener
        sendData(ProtocolUtil.getMileageRemain())
    }

    override fun getBattery(listener: BatteryListener) {
        mBatteryListener = listener
        sendData(ProtocolUtil.getBattery())
    }

    override fun checkState() {
        sendData(ProtocolUtil.checkState())
    }

    override fun clearBuffer() {
        sendData(ProtocolUtil.clearBuffer())
    }

    override fun cancelPrint() {
        sendData(ProtocolUtil.cancelPrint())
    }

    /**
     * Runs on the send executor: the stream is read fully, wrapped by ProtocolUtil, cut into
     * 4096-byte packets and written one by one with writeData.
     */
    override fun upgradeFirmware(inputStream: InputStream, listener: UpgradeFirmwareListner) {
        mUpgradeFirmwareListener = listener
        ThreadExecutors.sendThread.execute {
            var progressB = 0f
            var dataFile = inputStream.inputStreamToByte()
            dataFile = ProtocolUtil.getFirmwareData(dataFile)
            val sendBuffer = dataFile.fileToArrayList(4096)
            sendBuffer.forEachIndexed { index, bytes ->
                if (writeData(bytes)) {
                    // Progress is the index of the packet just sent over the packet count, times
                    // 100. With 4 packets this gives 0, 25, 50 and 75, and progressB stops the
                    // same value from being reported twice.
                    val progress = index * 1.0f / sendBuffer.size * 100
                    if (progressB != progress) {
                        mUpgradeFirmwareListener?.onProgress(progress)
                        progressB = progress
                    }
                } else {
                    // Stops at the first failed packet and reports its index; later packets are
                    // not sent.
                    mUpgradeFirmwareListener?.onFail(Exception("send error: pkgId=$index"))
                    return@execute
                }
            }
        }
    }

    /**
     * Same flow as upgradeFirmware but with driver packing, and every packet reports progress even
     * when the value repeats.
     */
    override fun upgradeDriver(inputStream: InputStream, listener: UpgradeDriverListner) {
        mUpgradeDriverListener = listener
        ThreadExecutors.sendThread.execute {
            var dataFile = inputStream.inputStreamToByte()
            dataFile = ProtocolUtil.getDriverData(dataFile)
            val sendBuffer = dataFile.fileToArrayList(4096)
            sendBuffer.forEachIndexed { index, bytes ->
                if (writeData(bytes)) {
                    val progress = index * 1.0f / sendBuffer.size * 100
                    mUpgradeDriverListener?.onProgress(progress)
                } else {
                    mUpgradeDriverListener?.onFail(Exception("send error: pkgId=$index"))
                    return@execute
                }
            }
        }
    }

    override fun preparePrint() {

    }

    override fun print(
        place: Int,
        area: Int,
        name: String,
        data: ByteArray,
        format: Int,
        listener: PrintListener
    ) {
        mPrintListener = listener
        // Only the listener and the single framed packet built by ProtocolUtil are handled here;
        // progress and results come through the listener fields set elsewhere.
        sendData(ProtocolUtil.getPrintData(place, area, name, data, format))
    }

    override fun setResultListener(listener: ResultListener) {
        mResultListener = listener
    }

    override fun setStatusListener(listener: StatusListener) {
        mStatusListener = listener
    }

    override fun setPrintListener(listener: PrintListener) {
        mPrintListener = listener
    }

    override fun remoteShutter(listener: ShutterResultListener) {
        "远程快门".logFile()
        mShutterResultListener = listener
        sendData(ProtocolUtil.remoteShutter())
    }

    override fun delayPhoto(time: Long) {
        sendData(ProtocolUtil.delayPhoto(time))
    }

    override fun setResolution(type: Int) {
        sendData(ProtocolUtil.setResolution(type))
    }

    /**
     * Blocks the caller for up to 15 s, polling every 100 ms. It resets filterData and diffTag,
     * sends the filter check, and waits until the filter data arrives or diffTag is cleared.
     */
    override fun upFilter(listener: UpFilterListener) {
        mUpFilterListener = listener
        filterData = byteArrayOf()
        diffTag = true
        sendData(ProtocolUtil.checkFilter())
        //等待硬件返回滤镜区的文件信息
        var start = System.currentTimeMillis()
        var now = System.currentTimeMillis()
        while ((now - start) < 15 * 1000 && diffTag && filterData.isEmpty()) {
            Thread.sleep(100)
            now = System.currentTimeMillis()
        }
        "---diffTag=$diffTag".logFile()
        // Three outcomes. diffTag cleared means success with nothing sent. diffTag still set with
        // data means the data is packed and written through updateFilter. Still set with no data
        // means a timeout failure.
        if (diffTag) {
            if (filterData.isNotEmpty()) {//收到硬件返回的滤镜区所有文件信息
                val sendData = ProtocolUtil.upFilter(filterData)//打包升级数据
                updateFilter(sendData, mUpFilterListener!!)//根据打包的数据执行升级
            } else {//等待超时，未能收到硬件返回的滤镜区所有文件信息，超时错误
                mUpFilterListener?.onFail(Exception("timeout"))
            }
        } else {//无需升级
            mUpFilterListener?.onSuccess()
        }
    }

    override fun downFilter(listener: DownFilterListener) {
        mDownFilterListener = listener
        sendData(ProtocolUtil.downFilter())
    }

    override fun getAllPic(listener: ImageModelListener) {
        mImageModelListener = listener
        sendData(ProtocolUtil.getAllPicName())
    }

    override fun live(listener: LiveListener) {
        // Cached state is cleared before live view starts so that old frames are not mixed with
        // the new stream.
        clearCache()
        mLiveListener = listener
        sendData(ProtocolUtil.getLiveOn())
    }

    override fun liveOff() {
        sendData(ProtocolUtil.getLiveOff())
        // The off command is only queued on the send executor, while the base class cleanup runs
        // immediately, possibly before the command is written.
        super.liveOff()
    }

    /**
     * Blocks for up to 5 s waiting for the printer to put a timestamp into the shared field, which
     * is cleared first so an old value is not reused.
     */
    override fun addMileage(mileageCode: String, listener: AddMileageListener) {
        mAddMileageListener = listener
        timestamp = ""
        sendData(ProtocolUtil.getTimestamp())
        //等硬件返回时间戳
        var start = System.currentTimeMillis()
        var now = System.currentTimeMillis()
        while ((now - start) < 5 * 1000) {
            if (timestamp.isNotEmpty()) {
                // The key is the MD5 of the mileage code, the timestamp and a fixed suffix. The
                // command payload is key, timestamp and code, joined in that order.
                val key = MD5Util.stringToMD5(mileageCode + timestamp + "MILEAGE_SALT_PLACEHOLDER")
                //发送设置里程数指令
                sendData(ProtocolUtil.getAddMileage(key + timestamp + mileageCode))
                return
            }
            Thread.sleep(100)
            now = System.currentTimeMillis()
        }
        // Reached only when no timestamp arrived within 5 s.
        mAddMileageListener?.onFail(Exception("timeout"))
    }

    override fun setRateListener(listener: RateListener) {
        mRateListener = listener
    }

    override fun delete(list: ArrayList<AreaNameModel>, listener: DeleteListener) {
        mDeleteListener = listener
        sendData(ProtocolUtil.delete(list))
    }

    override fun deleteFilter(id: Int) {
        sendData(ProtocolUtil.deleteFilter(id))
    }

    /**
     * Runs on the send executor. It sends a header with width, height and width*height*3 as the
     * data length (100x50 gives 15000), then data packets one at a time, waiting for an
     * acknowledgement after each.
     */
    override fun printBitmap(bitmap: Bitmap, listener: PrintBitmapListener) {
        ThreadExecutors.sendThread.execute {
            val width = bitmap.width
            val height = bitmap.height
            val colorBuffer = ImgConvertUtil.getSendDataBylcms(mContext, bitmap)
            val sendPrintData = ArrayList<ByteArray>()
            // A header write failure aborts before any image data is sent.
            if (!writeData(ProtocolUtil.getPrintBitmapHead(width, height, width * height * 3))) {
                listener.onFail(Exception("send error"))
                return@execute
            }
            val pieceSize = 81920
            for (i in colorBuffer.indices) {
                // Each colour buffer is cut into pieces of up to pieceSize bytes. A packet carries
                // the buffer number counted from 1, the piece index, the piece count, the offset j
                // times pieceSize, and the bytes.
                val tmp: ArrayList<ByteArray> = colorBuffer[i].fileToArrayList(pieceSize)
                for (j in tmp.indices) {
                    sendPrintData.add(
                        ProtocolUtil.getPrintBitmapData(
                            (i + 1),
                            j,
                            tmp.size, j * pieceSize,
                            tmp[j]
                        )
                    )
                }
            }
            // mSendId indexes the packet being sent and is also read for progress, so it is shared
            // state between this loop and the acknowledgement handling.
            mSendId = 0
            var try_num = 0
            while (mSendId < sendPrintData.size) {
                if (writeData(sendPrintData[mSendId])) {
                    val start = System.currentTimeMillis()
                    var now = System.currentTimeMillis()
                    mFlagRecv = false
                    // Busy-waits up to 5 s for mFlagRecv to be set once a reply to the packet has
                    // been handled.
                    while ((now - start) < 5 * 1000 && !mFlagRecv) {
                        now = System.currentTimeMillis()
                    }
                    if (mDataOK && mFlagRecv) {
                        try_num = 0
                        // Progress is integer percent from mSendId, for example packet 3 of 12
                        // gives 25.
                        listener.onSendSuccess(mSendId * 100 / sendPrintData.size)
                    } else {
                        "---mDataOK=${mDataOK}   mFlagRecv=${mFlagRecv}".logFile()
                        // A missed or rejected acknowledgement resets mDataOK and counts a retry;
                        // the third consecutive one reports failure and stops the transfer.
                        mDataOK = true
                        try_num += 1
                        if (try_num == 3) {
                            "---mReSendTimes == 3".logFile()
                            listener.onFail(Exception("mReSendTimes == 3"))
                            break
                        }
                    }
                } else {
                    listener.onFail(Exception("send error"))
                    return@execute
                }
            }
        }
    }
}
