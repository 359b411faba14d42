/*
 * Runs the USB helper HPRTUSBHelper.INSTANCE against a SimulatedCp2100 installed under a USB
 * device name and reached through the SimulatedPrinterUsbConnection shadow. It checks that facts,
 * settings, camera commands and picture transfers work over USB as they do over Bluetooth.
 * Listeners push into one blocking queue that next() reads with a 20-second limit, so answers are
 * checked in arrival order. connect() also shows that connecting needs init() first, and
 * disconnect() removes every printer after each test.
 */
package com.evbelor.cp2100lib

import android.content.Context
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import com.evbelor.cp2100lib.config.ErrorCode
import com.evbelor.cp2100lib.data.AreaNameModel
import com.evbelor.cp2100lib.data.RemotePicModel
import com.evbelor.cp2100lib.data.Status
import com.evbelor.cp2100lib.listener.*
import com.evbelor.cp2100lib.simulated.SimulatedCp2100
import com.evbelor.cp2100lib.simulated.SimulatedPrinterUsbConnection
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SimulatedPrinterUsbConnection::class])
class HPRTUSBHelperTest {
    private val app = RuntimeEnvironment.getApplication()
    private val helper = HPRTUSBHelper.INSTANCE
    private val heard = LinkedBlockingQueue<Any>()
    /**
     * The printer is installed under this device's name, which is how the two are matched.
     */
    private val device: UsbDevice = SimulatedPrinterUsbConnection.device("/dev/bus/usb/001/002")
    private lateinit var printer: SimulatedCp2100

    private fun hear(what: Any) = heard.add(what)
    private fun next(): Any = heard.poll(20, TimeUnit.SECONDS) ?: fail("no answer")!!

    @Before
    fun connect() {
        // Registers the device with the UsbManager shadow, with permission already granted (second
        // argument true).
        shadowOf(app.getSystemService(Context.USB_SERVICE) as UsbManager).addOrUpdateUsbDevice(device, true)
        printer = SimulatedCp2100.install(device.deviceName)
        // Clears what an earlier test left on the shared helper: its operator and its stored
        // context.
        helper.operator = null
        HPRTUSBHelper.mContext = null
        // With no context set, connecting must fail.
        assertFalse(helper.connect(device))
        helper.init(app)
        // The picture folder is set through the Bluetooth helper's setImgPath.
        HPRTHelper.INSTANCE.setImgPath(File(app.filesDir, "usb-pictures").absolutePath)
        assertTrue(helper.connect(device))
    }

    @After
    fun disconnect() {
        helper.disconnect()
        SimulatedCp2100.reset()
    }

    @Test
    fun connectsOnlyAfterInitAndDisconnects() {
        assertTrue(helper.isConnect())
        helper.disconnect()
        assertFalse(helper.isConnect())
    }

    @Test
    fun factsAndSettingsTravelOverUsb() {
        helper.getPrintName(object : NameListener { override fun onName(name: String) { hear(name) } })
        helper.getSn(object : SnListener { override fun getSn(sn: String) { hear(sn) } })
        helper.getFirmwareVersion(object : FirmwareListener { override fun onVersion(ver: String) { hear(ver) } })
        helper.getModel(object : ModelListener { override fun onModel(model: String) { hear(model) } })
        helper.getBattery(object : BatteryListener { override fun onBattery(battery: String) { hear(battery) } })
        helper.getConsumableModel(object : ConsumableModelListener { override fun onConsumableModel(model: String) { hear(model) } })
        helper.setDensity(3)
        helper.getDensity(object : DensityListener { override fun onDensity(density: Int) { hear(density) } })
        helper.setStandbyTime(90)
        helper.getStandbyTime(object : StandbyTimeListener { override fun onTime(time: Int) { hear(time) } })
        // The answers come in request order. 80 is the default battery level, while 3 and 90 read
        // back the values just set.
        assertEquals(listOf("CP2100-SIM", "CP2100SIM0001", "V1.0.3", "CP2100", "80", "RB-54", 3, 90), List(8) { next() })
    }

    @Test
    fun checkStateReachesTheStatusListener() {
        helper.operator.setStatusListener(object : StatusListener { override fun onStatus(status: Status) { hear(status) } })
        printer.state = 0x01
        helper.checkState()
        assertEquals(listOf(ErrorCode.UNCAP), (next() as Status).list)
    }

    @Test
    fun cameraAndBufferCommandsReachThePrinter() {
        helper.clearBuffer()
        helper.cancelPrint()
        helper.delayPhoto(5)
        helper.setResolution(1)
        helper.remoteShutter(object : ShutterResultListener {
            override fun onSuccess(typeNameModel: AreaNameModel) { hear(typeNameModel) }
            override fun onFail(e: Exception) { hear(e) }
        })
        assertEquals(AreaNameModel(1, "IMG_0003.jpg"), next())
        // The remote shutter adds 0x0c after the four setting commands.
        assertEquals(listOf(0x0b, 0x17, 0x0d, 0x0e, 0x0c), printer.received.toList())
        assertEquals(5, printer.delayPhoto)
    }

    @Test
    fun picturesAreListedAndFetched() {
        helper.getAllPic(object : ImageModelListener {
            override fun onImageModels(count: Int, model: ArrayList<AreaNameModel>) { hear(count) }
            override fun onFail(e: Exception) { hear(e) }
        })
        // The printer starts with two pictures.
        assertEquals(2, next())
        val original = printer.pictures[1 to "IMG_0002.jpg"]!!
        helper.getThumbnailByName(1, "IMG_0002.jpg", object : ThumbListener {
            override fun onSuccess(remotePicModel: RemotePicModel?) { hear(File(remotePicModel!!.thumbPath).readBytes()) }
            override fun onFail(e: Exception) { hear(e) }
        })
        // The thumbnail is the first quarter of the 2500-byte picture, 625 bytes.
        assertArrayEquals(original.copyOf(original.size / 4), next() as ByteArray)
        helper.getOriginalPicByName(1, "IMG_0002.jpg", object : OriginalListener {
            override fun onSuccess(remotePicModel: RemotePicModel) { hear(File(remotePicModel.originalPath).readBytes()) }
            override fun onFail(e: Exception) { hear(e) }
        })
        assertArrayEquals(original, next() as ByteArray)
    }

    @Test
    fun mileageIsRead() {
        // The used mileage goes out as a 4-byte little-endian int, so 321 needs both low bytes
        // (0x41, 0x01).
        printer.mileageUsed = 321
        helper.getMileage(object : MileageListener { override fun onMileage(mileage: Int) { hear(mileage) } })
        assertEquals(321, next())
    }
}
