/*
 * Feeds reply frames straight into BluetoothOperator.stateDistribute through a byte deque, without
 * any link. It checks that a frame split across reads is taken only when whole, that a frame with
 * a bad CRC is dropped without blocking the next, and how names are parsed. It also checks that
 * names which look like paths are refused before any file is written. Frames are built with
 * ProtocolUtil.getCmdByteArray, and callbacks are read back from heard after receive() has waited
 * for the data thread.
 */
package com.evbelor.cp2100lib.operator

import com.evbelor.cp2100lib.config.Constant
import com.evbelor.cp2100lib.data.AreaNameModel
import com.evbelor.cp2100lib.data.LivePicModel
import com.evbelor.cp2100lib.data.RemotePicModel
import com.evbelor.cp2100lib.listener.DeleteListener
import com.evbelor.cp2100lib.listener.LiveListener
import com.evbelor.cp2100lib.listener.OriginalListener
import com.evbelor.cp2100lib.listener.SnListener
import com.evbelor.cp2100lib.listener.ThumbListener
import com.evbelor.cp2100lib.operator.bluetooth.BluetoothOperator
import com.evbelor.cp2100lib.utils.ProtocolUtil
import com.evbelor.cp2100lib.utils.ThreadExecutors
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.concurrent.LinkedBlockingDeque

@RunWith(RobolectricTestRunner::class)
class StateDistributeTest {
    private val operator = BluetoothOperator(RuntimeEnvironment.getApplication())
    private val queue = LinkedBlockingDeque<Byte>()
    private val heard = mutableListOf<Any>()

    /**
     * The frame's data is the command, a status byte, a zero byte and the payload.
     */
    private fun reply(cmd: ByteArray, payload: ByteArray, status: Byte = 0) =
        ProtocolUtil.getCmdByteArray(data = cmd + byteArrayOf(status, 0) + payload)

    /**
     * The length byte counts the area byte plus the name's characters: "a.jpg" gives 6, 1, then
     * the five name bytes. The names here are ASCII, so characters and bytes match.
     */
    private fun entry(area: Int, name: String) = byteArrayOf((name.length + 1).toByte(), area.toByte()) + name.toByteArray()

    /** Hands the bytes on as the read loop does and waits until the data thread is done. */
    private fun receive(bytes: ByteArray) {
        bytes.forEach { queue.put(it) }
        operator.stateDistribute(queue)
        ThreadExecutors.dataThread.submit {}.get()
    }

    private val snListener = object : SnListener {
        override fun getSn(sn: String) { heard.add(sn) }
    }

    @Test
    fun aReplySplitAcrossReadsIsTakenWhenWhole() {
        operator.mSnListener = snListener
        // The frame is 12 header bytes, 8 data bytes (2 command, 2 status, "SN-1") and 5 bytes of
        // CRC and end marker, 25 in all. Cutting at 18 leaves it two bytes into the payload.
        val frame = reply(Constant.CMD_SN, "SN-1".toByteArray())
        receive(frame.copyOf(18))
        assertEquals(emptyList<Any>(), heard)
        receive(frame.copyOfRange(18, frame.size))
        assertEquals(listOf("SN-1"), heard)
        // Once the frame is used, nothing is left in the deque.
        assertEquals(0, queue.size)
    }

    @Test
    fun aReplyWithABadCrcIsDropped() {
        operator.mSnListener = snListener
        val bad = reply(Constant.CMD_SN, "SN-1".toByteArray())
        // Changes the last CRC byte, the one just before the end marker.
        bad[bad.size - 2] = (bad[bad.size - 2] + 1).toByte()
        receive(bad)
        receive(reply(Constant.CMD_SN, "SN-2".toByteArray()))
        assertEquals(listOf("SN-2"), heard)
    }

    @Test
    fun imageNamesAreReadOneAfterAnother() {
        val models = ProtocolUtil.getImageModels(entry(1, "a.jpg") + entry(2, "long_name.jpg"))
        assertEquals(listOf(AreaNameModel(1, "a.jpg"), AreaNameModel(2, "long_name.jpg")), models)
    }

    @Test
    fun deletedNamesAreReadOneAfterAnother() {
        operator.mDeleteListener = object : DeleteListener {
            override fun onSuccess(list: ArrayList<AreaNameModel>) { heard.addAll(list) }
            override fun onFail(e: Exception) { heard.add(e) }
        }
        receive(reply(Constant.CMD_DELETE, entry(1, "long_name.jpg") + entry(3, "b.jpg")))
        assertEquals(listOf(AreaNameModel(1, "long_name.jpg"), AreaNameModel(3, "b.jpg")), heard)
    }

    @Test
    fun picturesNamedLikePathsAreRefused() {
        val dir = File(RuntimeEnvironment.getApplication().filesDir, "pictures").apply { mkdirs() }
        Constant.imgPath = dir.absolutePath
        operator.mThumbListener = object : ThumbListener {
            override fun onSuccess(remotePicModel: RemotePicModel?) { heard.add(remotePicModel!!) }
            override fun onFail(e: Exception) { heard.add(e.message!!) }
        }
        operator.mOriginalListener = object : OriginalListener {
            override fun onSuccess(remotePicModel: RemotePicModel) { heard.add(remotePicModel) }
            override fun onFail(e: Exception) { heard.add(e.message!!) }
        }
        operator.mLiveListener = object : LiveListener {
            override fun onSuccess(livePicModel: LivePicModel) { heard.add(livePicModel) }
            override fun onFail(e: Exception) { heard.add(e.message!!) }
            override fun quit() {}
        }
        // A packet header of four little-endian ints, sn 0, sum 1, offset 0 and length 4, followed
        // by the 4 data bytes.
        val chunk = ByteArray(16).also { it[4] = 1; it[12] = 4 } + "data".toByteArray()
        receive(reply(Constant.CMD_THUMB_PIC, entry(1, "../evil.jpg") + chunk))
        receive(reply(Constant.CMD_ORIGINAL_PIC, entry(1, "sub/evil.jpg") + chunk))
        // Live frames carry two extra bytes before the name entry.
        receive(reply(Constant.CMD_LIVE, byteArrayOf(0, 0) + entry(1, "..") + chunk))
        assertEquals(listOf("invalid name: ../evil.jpg", "invalid name: sub/evil.jpg", "error: invalid name .."), heard)
        // All three names are refused, and the picture folder stays empty.
        assertEquals(0, dir.list()!!.size)
    }
}
