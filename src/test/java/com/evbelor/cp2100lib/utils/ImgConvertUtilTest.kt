/*
 * Checks the header of the colour packet built from a bitmap and the little-endian length reading
 * in ImgConvertUtil.
 */
package com.evbelor.cp2100lib.utils

import android.graphics.Bitmap
import android.graphics.Color
import com.evbelor.cp2100lib.HPRTHelper
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ImgConvertUtilTest {

    @Test
    fun colourPacketsTakeTheBitmapsOwnSize() {
        val app = RuntimeEnvironment.getApplication()
        HPRTHelper.INSTANCE.init(app)
        val photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(200, 120, 40)) }
        val packet = ImgConvertUtil.getSendDataBylcms2(app, photo)
        // Bytes 3 to 6 hold width and height, each as two little-endian bytes: 40 gives 40, 0 and
        // 30 gives 30, 0.
        assertEquals(listOf(40, 0, 30, 0), packet.slice(3..6).map { it.toInt() })
        // Passing an empty list must give the same packet as leaving it out.
        assertArrayEquals(packet, ImgConvertUtil.getSendDataBylcms2(app, photo, ArrayList()))
    }

    @Test
    fun lengthReadsBothBytesUnsigned() {
        // Low byte plus high byte times 256, both read unsigned: 128 + 144 × 256 = 36992. Read
        // signed, the result would be negative.
        assertEquals(0x80 + 0x90 * 256, ImgConvertUtil.getlength(0x80.toByte(), 0x90.toByte()))
    }
}
