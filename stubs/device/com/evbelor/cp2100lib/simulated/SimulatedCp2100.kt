package com.evbelor.cp2100lib.simulated

import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.zip.CRC32

/**
 * Simulated CP2100 photo printer, a device that can't be had here. It reads the frames the library
 * sends (head AA BB CC DD, 4-byte little-endian length, 2 id bytes, 2 reserved bytes, data, CRC32
 * of the data, 03) and answers from its own state in frames of the same form, whose data is the
 * 2 command bytes, 2 status bytes (00 00 = success) and the payload. It is reached through
 * Robolectric's Bluetooth socket (SimulatedPrinterSocket) and USB connection
 * (SimulatedPrinterUsbConnection) shadows. Top-ups of the print mileage are a purchase: it refuses
 * every one.
 */
class SimulatedCp2100(val address: String) {
    @Volatile var name = "CP2100-SIM"
    @Volatile var firmware = "V1.0.3"
    @Volatile var model = "CP2100"
    @Volatile var sn = "CP2100SIM0001"
    @Volatile var battery = 80
    @Volatile var consumableModel = "RB-54"
    @Volatile var customerCode = "CN01"
    @Volatile var density = 5
    @Volatile var standbyTime = 600
    @Volatile var delayPhoto = 0
    @Volatile var resolution = 0
    /** Status bits: 01 cover open, 02 out of paper, 04 hot, 08 battery low, 10 mileage used up, 20 paper jam, 40 busy, 80 cache not empty. */
    @Volatile var state = 0
    @Volatile var mileageUsed = 120
    @Volatile var mileageRemain = 880
    @Volatile var storageFull = false
    /** When set, every bitmap packet is answered with a failure. */
    @Volatile var rejectPackets = false

    /** Stored pictures by area and name; the thumbnail is the first quarter of the picture. */
    val pictures = ConcurrentHashMap<Pair<Int, String>, ByteArray>()
    /** Filter files by "folder/file". */
    val filters = ConcurrentHashMap<String, ByteArray>()
    /** The command codes received, in order. */
    val received: MutableList<Int> = java.util.Collections.synchronizedList(mutableListOf())
    /** What was printed, one line a job. */
    val printed: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())
    @Volatile var firmwareReceived = byteArrayOf()
    @Volatile var driverReceived = byteArrayOf()
    @Volatile var bitmapPacketsAccepted = 0

    private var output: OutputStream? = null
    private var link: InputStream? = null
    private val timer = Executors.newSingleThreadScheduledExecutor { Thread(it, "printer-$address").apply { isDaemon = true } }
    @Volatile private var live = false
    private var shots = 0
    /** The Y, M and C planes of the last bitmap job. */
    var bitmapPlanes = arrayOf<ByteArray>()
        private set
    private var bitmapReceived = IntArray(3)

    init {
        pictures[1 to "IMG_0001.jpg"] = picture(1, 3000)
        pictures[1 to "IMG_0002.jpg"] = picture(2, 2500)
        shots = pictures.size
        filters["1/lut.cube"] = "warm".toByteArray()
    }

    /** Serves one connection: reads frames from the host until it closes the link. */
    fun serve(fromHost: InputStream, toHost: OutputStream) {
        output = toHost
        link = fromHost
        Thread({
            val input = DataInputStream(fromHost)
            try {
                while (true) handle(readFrame(input) ?: continue)
            } catch (e: IOException) {
                live = false
            }
        }, "printer-link-$address").apply { isDaemon = true }.start()
    }

    /** The link drops, as when the printer goes out of range: what the host writes next fails. */
    fun loseLink() = link?.close()

    private fun readFrame(input: DataInputStream): ByteArray? {
        for (b in HEAD) if (input.readByte() != b) return null
        val len = Integer.reverseBytes(input.readInt())
        input.readFully(ByteArray(4))
        val data = ByteArray(len).also { input.readFully(it) }
        val crc = Integer.reverseBytes(input.readInt())
        input.readByte()
        if (crc != crc(data)) {
            reply(data.copyOf(2), 0x02)
            return null
        }
        return data
    }

    private fun handle(data: ByteArray) {
        val p = data.copyOfRange(2, data.size)
        val command = data[1].toInt() shl 8 or data[0].toInt()
        received.add(command)
        when (command) {
            0x0001 -> reply(data, 0, firmware.toByteArray())
            0x0002 -> reply(data, 0, model.toByteArray())
            0x0003 -> reply(data, 0, sn.toByteArray())
            0x0004 -> reply(data, 0, byteArrayOf(battery.toByte()))
            0x0005 -> reply(data, 0, customerCode.toByteArray())
            0x0006 -> reply(data, 0, consumableModel.toByteArray())
            0x0007 -> reply(data, 0, int(mileageUsed))
            0x0008 -> reply(data, 0, byteArrayOf(state.toByte()))
            0x000a -> print(data, p)
            0x000b, 0x0017 -> reply(data, 0)
            0x000c -> shutter(data)
            0x000d -> { delayPhoto = int(p, 0); reply(data, 0) }
            0x000e -> { resolution = int(p, 0); reply(data, 0) }
            0x0010 -> reply(data, 0, int(pictures.size) + pictures.keys.sortedBy { it.second }.map { entry(it.first, it.second) }.fold(byteArrayOf()) { a, b -> a + b })
            0x0011, 0x0012 -> sendPicture(data, p)
            0x0013 -> reply(data, 0, byteArrayOf(density.toByte()))
            0x0014 -> { density = p[0].toInt(); reply(data, 0) }
            0x0015 -> reply(data, 0, int(standbyTime))
            0x0016 -> { standbyTime = int(p, 0); reply(data, 0) }
            0x0018 -> reply(data, 0, int(mileageRemain))
            0x0019 -> liveView(p[0].toInt() == 1)
            0x001a -> reply(data, 0, name.toByteArray())
            0x001b -> reply(data, 0x01)
            0x001c -> reply(data, 0, (System.currentTimeMillis() / 1000).toString().toByteArray())
            0x001d -> delete(data, p)
            0x001e -> bitmap(data, p)
            0x0201 -> firmwareReceived = upgrade(data, p)
            0x0202 -> driverReceived = upgrade(data, p)
            0x0203 -> reply(data, 0, packet(0, 1, 0, filterList().toByteArray()))
            0x0204 -> { untar(p.copyOfRange(8, p.size)); reply(data, 0) }
            0x0205 -> downFilter(data, p)
            0x0206 -> { filters.keys.removeIf { it.startsWith("${p[0]}/") }; reply(data, 0) }
            else -> reply(data, 0x03)
        }
    }

    private fun print(data: ByteArray, p: ByteArray) {
        val job = if (p[0].toInt() == 0 && p[1].toInt() == 0x1d) {
            val key = p[2].toInt() to String(p, 3, p.size - 3)
            if (!pictures.containsKey(key)) return reply(data, 0x01)
            "picture ${key.first}/${key.second}"
        } else {
            val len = int(p, 1)
            if (len != p.size - 5) return reply(data, 0x03)
            "local $len bytes x${p[0]}"
        }
        reply(data, 0)
        finishPrint(job)
    }

    private fun finishPrint(job: String) {
        timer.schedule({
            val fault = state and 0x23
            if (fault == 0) {
                printed.add(job)
                mileageUsed++
                mileageRemain--
            }
            reply(CMD_AUTO, 0, byteArrayOf(1, fault.toByte()))
        }, 200, TimeUnit.MILLISECONDS)
    }

    private fun shutter(data: ByteArray) {
        if (storageFull) return reply(data, 0x02)
        val name = "IMG_%04d.jpg".format(++shots)
        pictures[1 to name] = picture(shots, 2000)
        reply(data, 0, entry(1, name))
    }

    private fun sendPicture(data: ByteArray, p: ByteArray) {
        val key = p[1].toInt() to String(p, 2, p[0] - 1)
        val picture = pictures[key] ?: return reply(data, 0x01, p.copyOf(p[0] + 1))
        val bytes = if (data[0].toInt() == 0x11) picture.copyOf(picture.size / 4) else picture
        replyInPackets(data, entry(key.first, key.second), bytes)
    }

    private fun liveView(on: Boolean) {
        live = on
        if (!on) return reply(CMD_AUTO, 0, byteArrayOf(2))
        for (frame in 1..3) {
            timer.schedule({
                if (live) replyInPackets(CMD_LIVE, byteArrayOf(0, 0) + entry(0, "frame$frame.jpg"), picture(100 + frame, 1500))
            }, frame * 150L, TimeUnit.MILLISECONDS)
        }
    }

    private fun delete(data: ByteArray, p: ByteArray) {
        var deleted = byteArrayOf()
        var i = 0
        while (i < p.size) {
            val len = p[i].toInt()
            val key = p[i + 1].toInt() to String(p, i + 2, len - 1)
            if (pictures.remove(key) != null) deleted += entry(key.first, key.second)
            i += len + 1
        }
        reply(data, 0, deleted)
    }

    private fun bitmap(data: ByteArray, p: ByteArray) {
        if (p[0] == 0xFF.toByte()) {
            val height = int(p, 1)
            val width = int(p, 5)
            bitmapPlanes = Array(3) { ByteArray(width * height) }
            bitmapReceived = IntArray(3)
            return reply(data, 0)
        }
        val type = p[0].toInt()
        val id = int(p, 1)
        val offset = int(p, 9)
        val bytes = p.copyOfRange(13, p.size)
        val ack = byteArrayOf(type.toByte()) + int(id)
        if (rejectPackets || type !in 1..3 || offset + bytes.size > bitmapPlanes[type - 1].size) return reply(data, 0x01, ack)
        bytes.copyInto(bitmapPlanes[type - 1], offset)
        bitmapReceived[type - 1] += bytes.size
        bitmapPacketsAccepted++
        reply(data, 0, ack)
        if (bitmapReceived.withIndex().all { it.value == bitmapPlanes[it.index].size }) {
            finishPrint("bitmap ${bitmapPlanes[0].size} pixels")
        }
    }

    private fun upgrade(data: ByteArray, p: ByteArray): ByteArray {
        if (p.size < 4 || int(p, 0) != p.size - 4) {
            reply(data, 0x68)
            return byteArrayOf()
        }
        reply(data, 0)
        return p.copyOfRange(4, p.size)
    }

    private fun filterList() = filters.entries.sortedBy { it.key }.joinToString("") { "${md5(it.value)} ${it.key}\n" }

    private fun downFilter(data: ByteArray, p: ByteArray) {
        val known = String(p, 16, p.size - 16).lines().filter { it.isNotBlank() }.map { it.trim().lowercase() }.toSet()
        val missing = filters.entries.filter { "${md5(it.value)} ${it.key}" !in known }
        if (missing.isEmpty()) return reply(data, 0)
        val tar = ByteArrayOutputStream()
        TarArchiveOutputStream(GzipCompressorOutputStream(tar)).use { out ->
            missing.forEach {
                out.putArchiveEntry(TarArchiveEntry(it.key).apply { size = it.value.size.toLong() })
                out.write(it.value)
                out.closeArchiveEntry()
            }
        }
        replyInPackets(data, byteArrayOf(), tar.toByteArray())
    }

    private fun untar(tarGz: ByteArray) {
        TarArchiveInputStream(GzipCompressorInputStream(ByteArrayInputStream(tarGz))).use { input ->
            while (true) {
                val entry = input.nextEntry ?: break
                if (!entry.isDirectory) filters[entry.name.trimStart('/')] = input.readBytes()
            }
        }
    }

    /** Answers with bytes in 1024-byte packets, each after head and its sn, sum, offset and length. */
    private fun replyInPackets(request: ByteArray, head: ByteArray, bytes: ByteArray) {
        val sum = (bytes.size + 1023) / 1024
        for (sn in 0 until sum) {
            reply(request, 0, head + packet(sn, sum, sn * 1024, bytes.copyOfRange(sn * 1024, minOf(sn * 1024 + 1024, bytes.size))))
        }
    }

    /** Sends an unsolicited report, as the printer does for its status. */
    fun report(payload: ByteArray) = reply(CMD_AUTO, 0, payload)

    @Synchronized
    private fun reply(request: ByteArray, status: Int, payload: ByteArray = byteArrayOf()) {
        val data = byteArrayOf(request[0], request[1], status.toByte(), 0) + payload
        try {
            output?.apply {
                write(HEAD + int(data.size) + byteArrayOf(0, 0, 0, 0) + data + int(crc(data)) + byteArrayOf(3))
                flush()
            }
        } catch (e: IOException) {
            live = false
        }
    }

    companion object {
        private val HEAD = byteArrayOf(0xAA.toByte(), 0xBB.toByte(), 0xCC.toByte(), 0xDD.toByte())
        private val CMD_AUTO = byteArrayOf(0x09, 0)
        private val CMD_LIVE = byteArrayOf(0x19, 0)
        private val printers = ConcurrentHashMap<String, SimulatedCp2100>()

        /** Switches on a simulated printer at the given Bluetooth address or USB device name. */
        @JvmStatic
        fun install(address: String) = SimulatedCp2100(address).also { printers[address] = it }

        @JvmStatic
        fun at(address: String): SimulatedCp2100? = printers[address]

        @JvmStatic
        fun reset() = printers.clear()

        private fun crc(data: ByteArray) = CRC32().apply { update(data) }.value.toInt()
        private fun int(value: Int) = byteArrayOf(value.toByte(), (value shr 8).toByte(), (value shr 16).toByte(), (value shr 24).toByte())
        private fun int(b: ByteArray, at: Int) =
            (b[at].toInt() and 0xFF) or (b[at + 1].toInt() and 0xFF shl 8) or (b[at + 2].toInt() and 0xFF shl 16) or (b[at + 3].toInt() shl 24)
        private fun entry(area: Int, name: String) = byteArrayOf((name.toByteArray().size + 1).toByte(), area.toByte()) + name.toByteArray()
        private fun packet(sn: Int, sum: Int, offset: Int, bytes: ByteArray) = int(sn) + int(sum) + int(offset) + int(bytes.size) + bytes
        private fun picture(seed: Int, size: Int) = ByteArray(size) { (it * seed + seed).toByte() }
        private fun md5(bytes: ByteArray) = MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }
    }
}
