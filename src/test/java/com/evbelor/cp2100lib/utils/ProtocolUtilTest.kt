/*
 * Checks that a standby-time frame from ProtocolUtil parses back through ProtocalExt.convertModel
 * with its data, length, CRC32 and end marker intact.
 */
package com.evbelor.cp2100lib.utils

import com.evbelor.cp2100lib.config.Constant
import com.evbelor.cp2100lib.ext.ProtocalExt
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProtocolUtilTest {

    @Test
    fun frameReadsBackWithItsLengthAndCrc() {
        val frame = ProtocolUtil.setStandbyTime(300)
        val model = ProtocalExt.convertModel(frame)!!
        // 300 is 0x012C, written little-endian as 2C 01 00 00 after the command bytes.
        val payload = Constant.CMD_SET_STANDBY_TIME + byteArrayOf(0x2C, 0x01, 0, 0)
        assertArrayEquals(payload, model.data)
        assertEquals(payload.size, ByteUtils.bytesToInt(model.length, 0))
        assertArrayEquals(CrcUtils.crc32(model.data), model.crc)
        assertArrayEquals(Constant.END, model.end)
    }
}
