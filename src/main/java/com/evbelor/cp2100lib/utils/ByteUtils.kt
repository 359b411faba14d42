/*
 * Byte helpers for hex dumps, four-byte little-endian ints, splitting a length-prefixed picture
 * record, chunking, truncation and reading a whole stream. intToBytes4_l and bytesToInt are
 * inverses: 0x01020304 becomes 04 03 02 01 and reads back as the same value.
 */
package com.evbelor.cp2100lib.utils

import java.io.ByteArrayOutputStream
import java.io.InputStream

object ByteUtils {

    /**
     * 字节数组转十六进制字符串，每个字节两位大写，以空格分隔
     */
    fun bytetohex(bytes: ByteArray): String {
        // Masking with 0xFF turns a negative byte such as -1 into 255, so it prints as FF rather
        // than a sign-extended value.
        return bytes.joinToString(" ") { String.format("%02X", it.toInt() and 0xFF) }
    }

    @JvmName("bytetohexOf")
    fun ByteArray.bytetohex(): String = bytetohex(this)

    /**
     * int 转 4 字节，低位在前
     */
    fun intToBytes4_l(value: Int): ByteArray {
        return byteArrayOf(value.toByte(), (value shr 8).toByte(), (value shr 16).toByte(), (value shr 24).toByte())
    }

    /**
     * 从 offset 起读 4 字节，低位在前，与 intToBytes4_l 对应
     */
    fun bytesToInt(src: ByteArray, offset: Int): Int {
        return (src[offset].toInt() and 0xFF) or
                ((src[offset + 1].toInt() and 0xFF) shl 8) or
                ((src[offset + 2].toInt() and 0xFF) shl 16) or
                ((src[offset + 3].toInt() and 0xFF) shl 24)
    }

    /**
     * 图片数据：[长度 L][区域 + 名称，共 L 字节][其余]，返回 [区域 + 名称, 其余]
     */
    fun getImgData(data: ByteArray): ArrayList<ByteArray> {
        val length = data[0].toInt() and 0xFF
        // With a first byte of 3, bytes 1 to 3 form the area-and-name part and the rest follows. A
        // length running past the array end makes copyOfRange throw.
        return arrayListOf(data.copyOfRange(1, 1 + length), data.copyOfRange(1 + length, data.size))
    }

    /**
     * 按 size 字节分包，最后一包可以更短
     */
    fun ByteArray.fileToArrayList(size: Int): ArrayList<ByteArray> {
        val list = arrayListOf<ByteArray>()
        var start = 0
        while (start < this.size) {
            // minOf trims the last chunk: 10 bytes at size 4 give chunks of 4, 4 and 2, and an
            // empty array gives an empty list.
            list.add(copyOfRange(start, minOf(start + size, this.size)))
            start += size
        }
        return list
    }

    /**
     * 前 len 个字节
     */
    fun ByteArray.getBytesLen(len: Int): ByteArray = copyOf(minOf(len, size))

    fun InputStream.inputStreamToByte(): ByteArray {
        val out = ByteArrayOutputStream()
        copyTo(out)
        return out.toByteArray()
    }
}
