/*
 * Splits a raw frame into a ProtocalModel. The frame layout is a 4-byte head, 4-byte length,
 * 2-byte cmd, 2-byte type, variable content, 4-byte crc and a 1-byte tail.
 */
package com.evbelor.cp2100lib.ext

import com.evbelor.cp2100lib.config.Constant
import com.evbelor.cp2100lib.data.ProtocalModel

object ProtocalExt {
    /**
     * 转换成对象
     */
    fun convertModel(data: ByteArray): ProtocalModel? {
        // Returns null when the frame is shorter than 12 bytes or its first four bytes differ from
        // Constant.HEAD.
        return if (data.size >= 12 && data[0] == Constant.HEAD[0] && data[1] == Constant.HEAD[1] && data[2] == Constant.HEAD[2] && data[3] == Constant.HEAD[3]) {
            val head = byteArrayOf(data[0], data[1], data[2], data[3])
            val length = byteArrayOf(data[4], data[5], data[6], data[7])
            val cmd = byteArrayOf(data[8], data[9])

            val type = byteArrayOf(data[10], data[11])
            // Content is everything between byte 12 and the last 5 bytes. In a 20-byte frame,
            // content is bytes 12–14, crc is bytes 15–18 and the tail is byte 19.
            val content = data.drop(12).dropLast(5).toByteArray()
            val crc = data.dropLast(1).takeLast(4).toByteArray()
            val tail = data.takeLast(1).toByteArray()
            ProtocalModel(head, length, cmd, type, content, crc, tail)
        } else {
            null
        }
    }
}
