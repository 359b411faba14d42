package com.evbelor.cp2100lib.utils

import java.util.zip.CRC32

object CrcUtils {
    /**
     * CRC32 of data, as 4 bytes low byte first
     */
    fun crc32(data: ByteArray): ByteArray {
        val crc = CRC32()
        crc.update(data)
        return ByteUtils.intToBytes4_l(crc.value.toInt())
    }
}
