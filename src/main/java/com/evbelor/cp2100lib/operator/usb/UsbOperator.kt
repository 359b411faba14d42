/*
 * Drives a printer through the Android USB host API. connect opens the device, picks bulk IN and
 * OUT endpoints from its first interface, claims that interface and starts a background loop. The
 * loop polls readData, pushes the received bytes into recvQueue and hands the queue to
 * stateDistribute. Most request methods store a listener in an inherited field and pass a
 * ProtocolUtil command to sendData, which runs writeData on a send thread; replies arrive later
 * through the read loop. The connected and isUpdating flags are read by the loop thread and decide
 * when it polls and when it stops.
 */
package com.evbelor.cp2100lib.operator.usb

import android.bluetooth.BluetoothSocket
import android.content.Context
import android.graphics.Bitmap
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbManager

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
import com.evbelor.cp2100lib.utils.ByteUtils
import com.evbelor.cp2100lib.utils.CloseUtils
import com.evbelor.cp2100lib.utils.ProtocolUtil
import com.evbelor.cp2100lib.utils.ThreadExecutors

import java.io.InputStream
import java.io.OutputStream
import java.util.ArrayList

class UsbOperator(mContext: Context) : BaseOperator(mContext) {

    /**
     * Fetched from the context on every call to connect.
     */
    private var mUsbManager: UsbManager? = null
    /**
     * Set only when openDevice succeeds; writeData and readData throw RuntimeException while it is
     * null.
     */
    private var connection: UsbDeviceConnection? = null
    /**
     * Filled by connect; on a one-endpoint interface it holds the same endpoint as inEndpoint.
     */
    private var outEndpoint: UsbEndpoint? = null
    private var inEndpoint: UsbEndpoint? = null
    private var inputStream: InputStream? = null
    private var outputStream: OutputStream? = null
    private var socket: BluetoothSocket? = null
    /**
     * The read loop checks this on every pass, so setting it false in disconnect ends the loop
     * after its current pass.
     */
    private var connected = false
    /**
     * Milliseconds allowed for each bulk write.
     */
    val writeTimeout = 1000

    /**
     * Splits data into 10000-byte bulk transfers. For example, 25000 bytes gives writeNum 2, so
     * indexes 0..9999 and 10000..19999 go as full chunks, then a 5000-byte leftBuf carries
     * 20000..24999. Returns false on any exception or negative status. It blocks the calling
     * thread, which is why sendData wraps it.
     */
    fun writeData(data: ByteArray): Boolean {
        if (connection == null) {
            throw RuntimeException("u must connect printer first!")
        }
        var status = 0
        try {
            // Only payloads under 100 bytes are logged as hex, which keeps bulk data out of the
            // log file.
            if (data.size < 100) logFile("writeData--->" + ByteUtils.bytetohex(data))
            // Reused for every full chunk; each chunk overwrites all 10000 bytes, so no stale
            // bytes are sent.
            val buf = ByteArray(10000)
            val writeNum: Int = data.size / 10000
            for (i in 0 until writeNum) {
                var col = 0
                for (j in i * 10000 until 10000 * (i + 1)) {
                    buf[col++] = data[j]
                }
                // Writes go to outEndpoint, which connect() fills with the host-to-device
                // (USB_DIR_OUT) endpoint.
                status = connection!!.bulkTransfer(outEndpoint, buf, buf.size, writeTimeout)
                if (status < 0) return false
            }
            // Runs only for a remainder. With empty data neither transfer runs, status stays 0 and
            // the method returns true.
            if (data.size % 10000 != 0) {
                val leftBuf = ByteArray(data.size - writeNum * 10000)
                var col = 0
                for (i in writeNum * 10000 until data.size) {
                    leftBuf[col++] = data[i]
                }
                status = connection!!.bulkTransfer(outEndpoint, leftBuf, leftBuf.size, writeTimeout)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }

        // bulkTransfer returns a negative value on failure; a failed full chunk has already
        // returned false above.
        return status >= 0
    }

    /**
     * 读取
     */
    override fun readData(timeout: Long): ByteArray {
        val result = ByteArray(1024)
        var buffer: ByteArray = ByteArray(0)
        if (connection == null) {
            throw RuntimeException("u must do OpenPort first!")
        }
        var i = 0
        while (i < 10) {
            try {
                // The sleep comes before each read, so even a reply that is already waiting is
                // returned only after timeout/10 ms.
                Thread.sleep(timeout / 10)
                i++
                val len = connection!!.bulkTransfer(inEndpoint, result, result.size,
                        (timeout / 10).toInt())
                if (len > 0) {
                    // Copies just the len bytes received out of the fixed 1024-byte scratch array;
                    // a longer reply spreads over several calls.
                    buffer = ByteArray(len)
                    for (j in 0 until len) {
                        buffer[j] = result[j]
                    }
                    i = 10
                }
            } catch (e: Exception) {
                return buffer
            }

        }
        if (buffer.isNotEmpty()) {
            if (buffer.size < 100) logFile("read-->" + ByteUtils.bytetohex(buffer))
        }
        return buffer
    }

    /**
     * 连接
     *
     * @return true 成功
     */
    override fun connect(context: Context, usbDevice: UsbDevice): Boolean {
        // Closes and clears earlier state so a failed open leaves connected false.
        isUpdating = false
        connection?.close()
        connection = null
        connected = false
        mUsbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
        connection = mUsbManager!!.openDevice(usbDevice)
        if (connection != null) {
            val usbInterface = usbDevice.getInterface(0)
            // With one IN and one OUT endpoint, each goes to its own field. With a single
            // endpoint, both fields get it, whatever its direction.
            for (index in 0 until usbInterface.endpointCount) {
                val point = usbInterface.getEndpoint(index)
                // Endpoints of an interface that is not of the USB printer class are ignored.
                if (UsbConstants.USB_CLASS_PRINTER == usbInterface.interfaceClass) {
                    if (point.direction == UsbConstants.USB_DIR_IN) {
                        inEndpoint = point
                        // 只有一个端口时，同时复用于输入输出
                        if (usbInterface.endpointCount == 1) {
                            outEndpoint = point
                        }
                    }
                }

                if (UsbConstants.USB_CLASS_PRINTER == usbInterface.interfaceClass) {
                    if (point.direction == UsbConstants.USB_DIR_OUT) {
                        outEndpoint = point
                        // 只有一个端口时，同时复用于输入输出
                        if (usbInterface.endpointCount == 1) {
                            inEndpoint = point
                        }

                    }
                }
            }

            if (connection != null) {
                // The true flag forces the claim, detaching any kernel driver bound to the
                // interface; the returned result is not checked.
                connection!!.claimInterface(usbInterface, true)
            }
            connected = true
        }

        if (connected) {
            if (connection != null) {
                // Drops bytes left from an earlier session so stateDistribute does not parse them
                // as part of new replies.
                recvQueue.clear()
                ThreadExecutors.readThread.execute(object : Runnable {
                    override fun run() {
                        // Each pass reads for up to about two seconds, queues the bytes and calls
                        // stateDistribute whenever the queue is non-empty. While isUpdating is
                        // true the pass skips reading but still sleeps 20 ms, so the thread stays
                        // alive.
                        while (connected && connection != null) {
                            if (!isUpdating) {
                                val data = readData(1000)
                                if (data.isNotEmpty()) {
                                    for (byte in data) {
                                        recvQueue.put(byte)
                                    }
                                }
                                if (!recvQueue.isEmpty()) {
                                    stateDistribute(recvQueue)
                                }
                            }
                            Thread.sleep(20)
                        }
                    }
                })
            }
        }
        return connected
    }

    /**
     * connected is cleared first so the read loop stops. The connection is closed, then the
     * streams and socket go to CloseUtils and the inherited cache is cleared.
     */
    override fun disconnect() {
        connected = false
        connection?.close()
        CloseUtils.closeIO(inputStream, outputStream, socket)
        clearCache()
    }

    override fun isConnect(): Boolean {
        return connected
    }

    /**
     * Connecting by MAC address is not handled by this USB transport and always returns false.
     */
    override fun connect(mac: String, listener: ConnectListener): Boolean {
        return false
    }

    override fun live(listener: LiveListener) {

    }

    override fun getCustomerCode(listener: CustomCodeListener) {
        TODO("Not yet implemented")
    }

    override fun liveOff() {
    }

    /**
     * Request pattern: store the listener, then queue the command. The reply reaches the listener
     * only through the read loop, and a second call before that reply replaces the stored
     * listener.
     */
    override fun getSn(listener: SnListener) {
        mSnListener = listener
        sendData(ProtocolUtil.getSN())
    }

    override fun printerName(listener: NameListener) {
        mNameListener = listener
        sendData(ProtocolUtil.getPrinterName())
    }

    /**
     * Returns at once. The Boolean from writeData is not passed back, so the caller does not learn
     * whether the write succeeded.
     */
    override fun sendData(data: ByteArray) {
        ThreadExecutors.sendThread.execute(object :Runnable{
            override fun run() {
                writeData(data)
            }

        })
    }

    override fun setDensity(density: Int) {
        // Setters like this one queue their command without storing any listener.
        sendData(ProtocolUtil.setDensity(density))
    }

    override fun getDensity(listener: DensityListener) {
        mDensityListener = listener
        sendData(ProtocolUtil.getDensity())
    }

    override fun setStandbyTime(time: Int) {
        sendData(ProtocolUtil.setStandbyTime(time))
    }

    override fun getStandbyTime(listener: StandbyTimeListener) {
        mStandbyTimeListener = listener
        sendData(ProtocolUtil.getStandbyTime())
    }

    override fun getFirmwareVersion(listener: FirmwareListener) {
        mFirmwareListener = listener
        sendData(ProtocolUtil.firmwareVer())
    }

    override fun getConsumableRemaining(listener: ConsumableListener) {
        // Only stores the listener; no command is queued here.
        mConsumableListener = listener
    }

    override fun getMileage(listener: MileageListener) {
        mMileageListener = listener
        sendData(ProtocolUtil.getMileage())
    }

    override fun getMileageRemain(listener: MileageRemainListener) {
        TODO("Not yet implemented")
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

    override fun preparePrint() {
        TODO("Not yet implemented")
    }

    override fun upgradeFirmware(inputStream: InputStream, listener: UpgradeFirmwareListner) {
        TODO("Not yet implemented")
    }

    override fun upgradeDriver(inputStream: InputStream, listener: UpgradeDriverListner) {
        TODO("Not yet implemented")
    }

    override fun print(place: Int, area: Int, name: String, data: ByteArray, format: Int, listener: PrintListener) {
        TODO("Not yet implemented")
    }

    override fun setResultListener(listener: ResultListener) {
        TODO("Not yet implemented")
    }

    override fun setStatusListener(listener: StatusListener) {
        // Only stores the listener; status data parsed by the read loop is delivered through it.
        mStatusListener = listener
    }

    override fun getModel(listener: ModelListener) {
        mModelListener = listener
        sendData(ProtocolUtil.getModel())
    }

    override fun printBitmap(bitmap: Bitmap, listener: PrintBitmapListener) {

    }

    override fun setPrintListener(listener: PrintListener) {
        // Stores the listener without sending anything to the printer.
        mPrintListener = listener
    }

    override fun getConsumableModel(listener: ConsumableModelListener) {
        mConsumableModelListener = listener
        sendData(ProtocolUtil.getConsumableModel())
    }

    override fun remoteShutter(listener: ShutterResultListener) {
        mShutterResultListener = listener
        // Stores the shutter listener before queuing the command, so a reply parsed by the read
        // loop finds it.
        sendData(ProtocolUtil.remoteShutter())
    }

    override fun delayPhoto(time: Long) {
        // The delay value goes into the command as given; this method does no range check on it.
        sendData(ProtocolUtil.delayPhoto(time))
    }

    override fun setResolution(type: Int) {
        sendData(ProtocolUtil.setResolution(type))
    }

    override fun upFilter(listener: UpFilterListener) {
        TODO("Not yet implemented")
    }

    override fun downFilter(listener: DownFilterListener) {
        TODO("Not yet implemented")
    }

    override fun getAllPic(listener: ImageModelListener) {
        mImageModelListener = listener
        // Unlike the other requests, this calls writeData directly. The write therefore runs on
        // the caller's thread, blocks for the transfer and throws RuntimeException when not
        // connected.
        writeData(ProtocolUtil.getAllPicName())
    }

    override fun delete(list: ArrayList<AreaNameModel>, listener: DeleteListener) {

    }

    override fun setRateListener(listener: RateListener) {

    }

    override fun deleteFilter(id: Int) {

    }

    override fun addMileage(encryptCode: String, listener: AddMileageListener) {

    }
}
