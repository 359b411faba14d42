/*
 * Drives the Bluetooth helper HPRTHelper.INSTANCE end to end against a SimulatedCp2100 reached
 * through the SimulatedPrinterSocket shadow. Each test checks that a request reaches the printer
 * and that the answer reaches the matching listener. Every listener pushes what it hears into one
 * blocking queue, and next() takes from it, so answers are checked in the order they arrive.
 * until() instead polls the printer's own fields for effects that no callback reports. connect()
 * runs before each test and installs a fresh printer and a fresh connection; disconnect()
 * afterwards removes every installed printer, so state one test changes never reaches the next.
 */
package com.evbelor.cp2100lib

import android.bluetooth.BluetoothAdapter
import android.graphics.Bitmap
import android.graphics.Color
import com.evbelor.cp2100lib.config.Constant
import com.evbelor.cp2100lib.config.ErrorCode
import com.evbelor.cp2100lib.data.AreaNameModel
import com.evbelor.cp2100lib.data.LivePicModel
import com.evbelor.cp2100lib.data.RemotePicModel
import com.evbelor.cp2100lib.listener.*
import com.evbelor.cp2100lib.simulated.SimulatedCp2100
import com.evbelor.cp2100lib.simulated.SimulatedPrinterSocket
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.ByteArrayInputStream
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SimulatedPrinterSocket::class])
class HPRTHelperTest {
    /**
     * SimulatedCp2100.install registers the printer under this exact string, and connect() then
     * connects the helper to the same address.
     */
    private val mac = "00:11:22:AA:BB:CC"
    private val app = RuntimeEnvironment.getApplication()
    private val helper = HPRTHelper.INSTANCE
    /**
     * Listeners may be called from threads other than the test's, so they share this thread-safe
     * queue, and the test thread blocks on it in next().
     */
    private val heard = LinkedBlockingQueue<Any>()
    private lateinit var printer: SimulatedCp2100
    private lateinit var imgPath: File

    private fun hear(what: Any) = heard.add(what)
    /**
     * Waits up to 20 seconds for the next heard value. On timeout poll gives null and fail()
     * throws, so the test stops with "no answer".
     */
    private fun next(): Any = heard.poll(20, TimeUnit.SECONDS) ?: fail("no answer")!!

    /**
     * Only failures are recorded, so a refused connection shows up in heard as its exception.
     */
    private val connectListener = object : ConnectListener {
        override fun onSuccess() {}
        override fun onFail(e: Exception) { hear(e) }
        override fun onDeviceLost(e: Exception) {}
    }

    /**
     * Checks the condition every 20 ms and fails with "timed out" once 10 seconds have passed. It
     * is used where the result lands in the printer's fields and no listener reports it.
     */
    private fun until(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    @Before
    fun connect() {
        // Bluetooth is switched on in the Robolectric adapter shadow before the helper tries to
        // connect.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        // A new printer for every test, with default battery 80, state 0, the two pictures
        // IMG_0001 and IMG_0002 and the filter 1/lut.cube.
        printer = SimulatedCp2100.install(mac)
        // Clears the operator an earlier test left on the shared helper.
        helper.operator = null
        imgPath = File(app.filesDir, "pictures")
        helper.init(app)
        helper.setImgPath(imgPath.absolutePath)
        // The filter tests read and write filter folders under this path.
        Constant.filterPath = File(app.filesDir, "filters").absolutePath
        // The connection must succeed against the printer installed above, or every test fails
        // here.
        assertTrue(helper.connect(mac, connectListener))
    }

    @After
    fun disconnect() {
        helper.disconnect()
        // Forgets every installed printer, so the next install starts alone.
        SimulatedCp2100.reset()
    }

    /**
     * After init, the live_ frame is gone while the thumb_ file stays. The two profile files must
     * equal their asset copies byte for byte.
     */
    @Test
    fun initCopiesTheProfilesAndClearsTheCache() {
        helper.disconnect()
        File(imgPath, "live_0_1_a.jpg").writeText("frame")
        File(imgPath, "thumb_1_a.jpg").writeText("thumb")
        helper.init(app)
        assertArrayEquals(app.assets.open("sRGB2014.icc").readBytes(), File(app.filesDir, "sRGB2014.icc").readBytes())
        assertArrayEquals(app.assets.open("CP2000.icm").readBytes(), File(app.filesDir, "CP2000.icm").readBytes())
        assertEquals(listOf("thumb_1_a.jpg"), imgPath.list()!!.toList())
    }

    /**
     * A malformed address and a well-formed address with no printer installed are both refused.
     * The second failure reaches onFail as an IOException, taken from heard by next().
     */
    @Test
    fun connectionGoesOnlyToAPrinterAndEndsOnDisconnect() {
        assertTrue(helper.isConnect())
        helper.disconnect()
        assertFalse(helper.isConnect())
        assertFalse(helper.connect("AA-BB", connectListener))
        assertFalse(helper.connect("66:77:88:99:AA:BB", connectListener))
        assertTrue(next() is java.io.IOException)
        assertFalse(helper.isConnect())
    }

    /**
     * Each expected value is one of SimulatedCp2100's defaults, answered from its fields.
     */
    @Test
    fun printerFactsReachTheirListeners() {
        helper.getPrintName(object : NameListener { override fun onName(name: String) { hear(name) } }); assertEquals("CP2100-SIM", next())
        helper.getSn(object : SnListener { override fun getSn(sn: String) { hear(sn) } }); assertEquals("CP2100SIM0001", next())
        helper.getFirmwareVersion(object : FirmwareListener { override fun onVersion(ver: String) { hear(ver) } }); assertEquals("V1.0.3", next())
        helper.getModel(object : ModelListener { override fun onModel(model: String) { hear(model) } }); assertEquals("CP2100", next())
        // The printer sends the battery as a single byte, so 200 travels as 0xC8. Reading back
        // "200" rather than "-56" shows the helper reads that byte unsigned.
        printer.battery = 200
        helper.getBattery(object : BatteryListener { override fun onBattery(battery: String) { hear(battery) } }); assertEquals("200", next())
        helper.getConsumableModel(object : ConsumableModelListener { override fun onConsumableModel(model: String) { hear(model) } }); assertEquals("RB-54", next())
        // The customer code is asked through the operator, not through a helper method.
        helper.operator.getCustomerCode(object : CustomCodeListener { override fun onCustomCode(code: String) { hear(code) } }); assertEquals("CN01", next())
    }

    /**
     * The printer keeps density from the first payload byte and the standby time as a 4-byte
     * little-endian int. 70000 (0x011170) needs three bytes, so the read-back checks more than the
     * low two.
     */
    @Test
    fun densityAndStandbyTimeReadBackAsSet() {
        helper.setDensity(9)
        helper.getDensity(object : DensityListener { override fun onDensity(density: Int) { hear(density) } })
        assertEquals(9, next())
        helper.setStandbyTime(70000)
        helper.getStandbyTime(object : StandbyTimeListener { override fun onTime(time: Int) { hear(time) } })
        assertEquals(70000, next())
    }

    @Test
    fun checkStateReportsThePrinterState() {
        helper.setStatusListener(object : StatusListener { override fun onStatus(status: com.evbelor.cp2100lib.data.Status) { hear(status) } })
        // State bit 02 means out of paper, which the helper reports as MISSPAPER alone.
        printer.state = 0x02
        helper.checkState()
        assertEquals(listOf(ErrorCode.MISSPAPER), (next() as com.evbelor.cp2100lib.data.Status).list)
        // An unsolicited report whose second byte is 0x81 has bits 01 (cover open) and 80 (cache
        // not empty) set. The helper gives code 1 with UNCAP and CACHED, and sets the operator's
        // cached flag.
        printer.report(byteArrayOf(0, 0x81.toByte()))
        val status = next() as com.evbelor.cp2100lib.data.Status
        assertEquals(1, status.code)
        assertEquals(listOf(ErrorCode.UNCAP, ErrorCode.CACHED), status.list)
        assertTrue(helper.operator.cached)
        // With state back to 0 the next check reports code 0 and clears cached again.
        printer.state = 0
        helper.checkState()
        assertEquals(0, (next() as com.evbelor.cp2100lib.data.Status).code)
        assertFalse(helper.operator.cached)
    }

    /**
     * The four commands should arrive as codes 0x0b, 0x17, 0x0d and 0x0e, in call order. The
     * printer handles frames one after another on its link thread. Once the last command
     * (resolution) has taken effect, the delay and the received list are therefore complete too.
     */
    @Test
    fun printerSettingsCommandsReachThePrinter() {
        helper.clearBuffer()
        helper.cancelPrint()
        helper.delayPhoto(3)
        helper.setResolution(2)
        until { printer.resolution == 2 }
        assertEquals(3, printer.delayPhoto)
        assertEquals(listOf(0x0b, 0x17, 0x0d, 0x0e), printer.received.toList())
    }

    private val shutterListener = object : ShutterResultListener {
        override fun onSuccess(typeNameModel: AreaNameModel) { hear(typeNameModel) }
        override fun onFail(e: Exception) { hear(e) }
    }

    /**
     * The printer starts with two pictures, so its shot counter is 2 and the next shot is
     * IMG_0003.jpg in area 1. The helper stores it locally as live_1_1_IMG_0003_f.jpg. With
     * storageFull set, the printer answers status 02, and the helper turns that into a failure
     * with the message checked below.
     */
    @Test
    fun remoteShutterTakesAPictureUnlessStorageIsFull() {
        helper.remoteShutter(shutterListener)
        val shot = next() as AreaNameModel
        assertEquals(AreaNameModel(1, "IMG_0003.jpg"), shot)
        assertEquals(File(imgPath, "live_1_1_IMG_0003_f.jpg").path, shot.path)
        printer.storageFull = true
        helper.remoteShutter(shutterListener)
        assertEquals("存储空间不足", (next() as Exception).message)
    }

    /**
     * The listing comes back sorted by name.
     */
    @Test
    fun picturesAreListedFetchedAndDeleted() {
        helper.getAllPic(object : ImageModelListener {
            override fun onImageModels(count: Int, model: ArrayList<AreaNameModel>) { hear(model) }
            override fun onFail(e: Exception) { hear(e) }
        })
        assertEquals(listOf(AreaNameModel(1, "IMG_0001.jpg"), AreaNameModel(1, "IMG_0002.jpg")), next())
        val original = printer.pictures[1 to "IMG_0001.jpg"]!!
        helper.getThumbnailByName(1, "IMG_0001.jpg", object : ThumbListener {
            override fun onSuccess(remotePicModel: RemotePicModel?) { hear(File(remotePicModel!!.thumbPath).readBytes()) }
            override fun onFail(e: Exception) { hear(e) }
        })
        // The printer answers a thumbnail request with the first quarter of the picture: 3000 / 4
        // = 750 bytes, which is one packet.
        assertArrayEquals(original.copyOf(original.size / 4), next() as ByteArray)
        helper.getOriginalPicByName(1, "IMG_0001.jpg", object : OriginalListener {
            override fun onSuccess(remotePicModel: RemotePicModel) { hear(File(remotePicModel.originalPath).readBytes()) }
            override fun onFail(e: Exception) { hear(e) }
        })
        // The 3000-byte original comes in three packets of 1024, 1024 and 952 bytes, and the file
        // must hold all of them in order.
        assertArrayEquals(original, next() as ByteArray)
        // IMG_0009.jpg does not exist. The printer lists only the names it removed, so the
        // listener hears just IMG_0002.jpg, and only IMG_0001.jpg is left.
        helper.delete(arrayListOf(AreaNameModel(1, "IMG_0002.jpg"), AreaNameModel(1, "IMG_0009.jpg")), object : DeleteListener {
            override fun onSuccess(list: ArrayList<AreaNameModel>) { hear(list) }
            override fun onFail(e: Exception) { hear(e) }
        })
        assertEquals(listOf(AreaNameModel(1, "IMG_0002.jpg")), next())
        assertEquals(setOf(1 to "IMG_0001.jpg"), printer.pictures.keys)
    }

    /**
     * The printer schedules three 1500-byte frames, 150 ms apart, each sent as a 1024-byte and a
     * 476-byte packet. The first one is stored as live_0_0_frame1_f.jpg and must be whole.
     */
    @Test
    fun liveFramesArriveUntilLiveOff() {
        helper.live(object : LiveListener {
            override fun onSuccess(livePicModel: LivePicModel) { hear(livePicModel) }
            override fun onFail(e: Exception) { hear(e) }
            override fun quit() { hear("quit") }
        })
        val frame = next() as LivePicModel
        assertEquals("live_0_0_frame1_f.jpg", frame.name)
        assertEquals(1500, File(frame.path).length())
        // The other two frames are taken off the queue, so that after liveOff the next thing heard
        // must be quit.
        next(); next()
        helper.liveOff()
        assertEquals("quit", next())
        // Once live view has quit, none of its area-0 frame files remain in the picture folder.
        assertTrue(imgPath.list()!!.none { it.startsWith("live_0_") })
    }

    private val printListener = object : PrintListener {
        override fun onSuccess() { hear("printed") }
        override fun onSendComplete() { hear("sent") }
        override fun onFail(e: Exception) { hear(e) }
    }

    /**
     * onSendComplete comes when the printer acknowledges the job. onSuccess waits for its
     * automatic report about 200 ms later. The local job is checked on the printer against its
     * length field: 5000 data bytes plus the copy count and the 4-byte length.
     */
    @Test
    fun printsAreSentThenPrinted() {
        helper.printRemote(1, "IMG_0002.jpg", printListener)
        assertEquals("sent", next())
        assertEquals("printed", next())
        helper.printLocal("photo", ByteArray(5000) { it.toByte() }, 2, printListener)
        assertEquals("sent", next())
        assertEquals("printed", next())
        assertEquals(listOf("picture 1/IMG_0002.jpg", "local 5000 bytes x2"), printer.printed.toList())
        // Out of paper (02) is within the printer's fault mask 0x23. The job is still acknowledged
        // ("sent"), but the later report carries 01 02, and the helper fails with those bytes as
        // the message.
        printer.state = 0x02
        helper.printRemote(1, "IMG_0002.jpg", printListener)
        assertEquals("sent", next())
        assertEquals("01 02", (next() as Exception).message)
    }

    /**
     * The firmware progress comes in thirds: 33.3, 66.7 and 100. The printer keeps only the data
     * of the last upgrade frame it got. The firmware check therefore passes only when one frame
     * holds the whole 10000-byte image. The driver upgrade reports 0, 50 and 100, and the
     * printer's copy is awaited until all 5000 bytes are there.
     */
    @Test
    fun upgradesReportProgressAndReachThePrinter() {
        val firmware = ByteArray(10000) { (it % 7).toByte() }
        helper.upgradeFirmware(ByteArrayInputStream(firmware), object : UpgradeFirmwareListner {
            override fun onFail(e: Exception) { hear(e) }
            override fun onProgress(progress: Float) { hear(progress) }
        })
        assertEquals(listOf(1 * 1.0f / 3 * 100, 2 * 1.0f / 3 * 100, 100f), listOf(next(), next(), next()))
        assertArrayEquals(firmware, printer.firmwareReceived)
        helper.upgradeDriver(ByteArrayInputStream(ByteArray(5000)), object : UpgradeDriverListner {
            override fun onFail(e: Exception) { hear(e) }
            override fun onProgress(progress: Float) { hear(progress) }
        })
        assertEquals(listOf(0f, 50f, 100f), listOf(next(), next(), next()))
        until { printer.driverReceived.size == 5000 }
    }

    @Test
    fun filtersGoUpComeDownAndAreDeleted() {
        // A local filter under folder 2 that the printer does not have yet.
        File(Constant.filterPath, "2/mono.cube").apply { parentFile!!.mkdirs(); writeText("mono") }
        helper.upFilter(object : UpFilterListener {
            override fun onSuccess() { hear("up") }
            override fun onFail(e: Exception) { hear(e) }
            override fun onProgress(progress: Float) {}
        })
        assertEquals("up", next())
        // The printer unpacks the uploaded tar.gz and files each entry by its name, with any
        // leading slash removed.
        until { printer.filters.containsKey("2/mono.cube") }
        assertArrayEquals("mono".toByteArray(), printer.filters["2/mono.cube"])
        // The printer compares the md5 and name lines the host sends with its own filters and
        // returns only those missing. Here that is 1/lut.cube, which must then exist locally with
        // its content.
        helper.downFilter(object : DownFilterListener {
            override fun onSuccess() { hear("down") }
            override fun onFail(e: Exception) { hear(e) }
            override fun onProgress(progress: Float) {}
        })
        assertEquals("down", next())
        assertEquals("warm", File(Constant.filterPath, "1/lut.cube").readText())
        // The printer removes every filter whose name starts with "2/".
        helper.deleteFilter(2)
        until { !printer.filters.containsKey("2/mono.cube") }
    }

    /**
     * 4096 seeded random bytes hardly compress, so the upload stays large. The link is dropped at
     * the first progress report, and a later write fails, which must reach onFail.
     */
    @Test
    fun filterUploadThatLosesTheLinkFails() {
        File(Constant.filterPath, "2/noise.cube").apply { parentFile!!.mkdirs(); writeBytes(kotlin.random.Random(1).nextBytes(4096)) }
        helper.upFilter(object : UpFilterListener {
            override fun onSuccess() { hear("up") }
            override fun onFail(e: Exception) { hear(e) }
            override fun onProgress(progress: Float) { printer.loseLink() }
        })
        assertTrue(next() is Exception)
    }

    /**
     * 120 and 880 are the printer's default used and remaining mileage. The printer refuses every
     * top-up with status 01, so the helper fails with the status bytes "01 00", and 0x1b is the
     * last command received.
     */
    @Test
    fun mileageIsReadAndTopUpsAreRefused() {
        helper.getMileage(object : MileageListener { override fun onMileage(mileage: Int) { hear(mileage) } })
        assertEquals(120, next())
        helper.getMileageRemain(object : MileageRemainListener { override fun onMileage(mileage: Int) { hear(mileage) } })
        assertEquals(880, next())
        helper.addMileage("CODE-1234", object : AddMileageListener {
            override fun onSuccess() { hear("added") }
            override fun onFail(e: Exception) { hear(e) }
        })
        assertEquals("01 00", (next() as Exception).message)
        assertEquals(0x1b, printer.received.last())
    }

    /**
     * Prints a bitmap of one uniform colour and collects what the listener hears, in order.
     */
    private fun printYMCBitmap(width: Int = 640, height: Int = 1024): List<Any> {
        val photo = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(200, 120, 40)) }
        val progress = mutableListOf<Any>()
        helper.printYMCBitmap(photo, object : PrintBitmapListener {
            override fun onSendSuccess(progress: Int) { hear(progress) }
            override fun onFail(e: Exception) { hear(e) }
        })
        // Collecting stops at 100 or at the first value that is not a progress number, such as an
        // exception.
        do progress.add(next()) while (progress.last() is Int && progress.last() != 100)
        return progress
    }

    /**
     * Progress must rise strictly with no repeats, over 24 acknowledged packets. The printer
     * prints once all three planes of 640 × 1024 = 655360 bytes are filled. Since the source is
     * one colour, each plane holds a single value, and the three values must rise from Y through M
     * to C.
     */
    @Test
    fun colourBitmapGoesAsAcknowledgedPlanesAndIsPrinted() {
        val progress = printYMCBitmap()
        assertEquals(24, progress.size)
        assertEquals(progress.sortedBy { it as Int }.distinct(), progress)
        assertEquals(24, printer.bitmapPacketsAccepted)
        until { printer.printed.isNotEmpty() }
        assertEquals(listOf("bitmap 655360 pixels"), printer.printed.toList())
        val (y, m, c) = printer.bitmapPlanes.map { plane -> plane.toSet().single().toInt() and 0xFF }
        assertTrue("Y $y M $m C $c", y < m && m < c)
    }

    /**
     * 640 × 200 = 128000 pixels. Each plane must be filled completely, so every byte carries the
     * colour's one value.
     */
    @Test
    fun colourBitmapOfAnotherSizeArrivesWholeWithItsShortLastPieces() {
        assertEquals(100, printYMCBitmap(640, 200).last())
        until { printer.printed.isNotEmpty() }
        assertEquals(listOf("bitmap 128000 pixels"), printer.printed.toList())
        assertTrue(printer.bitmapPlanes.all { plane -> plane.toSet().size == 1 })
    }

    /**
     * When the printer rejects every packet, only one failure is heard. Its message says three
     * resends were made, and no packet counts as accepted.
     */
    @Test
    fun colourBitmapFailsAfterThreeRejectedTries() {
        printer.rejectPackets = true
        assertEquals(listOf("mReSendTimes == 3"), printYMCBitmap().map { (it as Exception).message })
        assertEquals(0, printer.bitmapPacketsAccepted)
    }

    /**
     * Any request causes traffic. The result listener then hears raw frames starting with the head
     * bytes AA BB CC DD, and the rate listener hears a speed.
     */
    @Test
    fun resultAndRateListenersHearTheLink() {
        helper.setResultListener(object : ResultListener { override fun onData(str: String) { hear(str) } })
        helper.setRateListener(object : RateListener { override fun onRate(speed: Float) { hear(speed) } })
        helper.getSn(object : SnListener { override fun getSn(sn: String) {  } })
        until { heard.any { it is String && it.startsWith("AA BB CC DD") } && heard.any { it is Float } }
    }
}
