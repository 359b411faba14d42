/*
 * Holds the fixed byte values of a command protocol: a four-byte HEAD, a one-byte END, a separator
 * byte, two-byte command codes, and result status bytes, plus two directory paths. The values are
 * shared, process-wide state that other code reads when it builds or checks byte frames. Both
 * paths are resolved in the init block, which runs on the first access to any member.
 */
package com.evbelor.cp2100lib.config

import com.blankj.utilcode.util.Utils

object Constant {
    val HEAD = byteArrayOf(0xaa.toByte(), 0xbb.toByte(), 0xcc.toByte(), 0xdd.toByte())
    val END = byteArrayOf(0x03)
    private val STORAGE_TYPE_INSIDE: Byte = 0
    var STORAGE_TYPE_SDCARD: Byte = 1
        private set
    var Separator: Byte = 0x1d
        private set
    var imgPath: String

    //文件路径
    var filterPath: String

    /**
     * Utils.getApp() must already return a usable application before anything touches Constant,
     * because this block runs when the object is first accessed.
     */
    init {
        imgPath = Utils.getApp().getExternalFilesDir("preview")?.absolutePath.toString()
        filterPath = Utils.getApp().getExternalFilesDir("filter")?.absolutePath.toString()
    }


    /**
     * Exposes the private inside storage type, whose value is 0, through a getter. The SD card
     * value 1 is instead a public property with a private setter.
     */
    fun getSTORAGE_TYPE_INSIDE(): Byte {
        return STORAGE_TYPE_INSIDE
    }


    /**
     * Every command code is two bytes, and this group has 0x00 as its second byte, with the first
     * byte running from 0x01 to 0x1e.
     */
    val CMD_FIRM = byteArrayOf(0x01, 0x00)
    val CMD_MODEL = byteArrayOf(0x02, 0x00)
    val CMD_SN = byteArrayOf(0x03, 0x00)
    val CMD_BATTERY = byteArrayOf(0x04, 0x00)
    val CMD_CUSTOMER_CODE = byteArrayOf(0x05, 0x00)
    val CMD_CONSUMABLES_MODEL = byteArrayOf(0x06, 0x00)
    val CMD_MILEAGE = byteArrayOf(0x07, 0x00)
    val CMD_STATE = byteArrayOf(0x08, 0x00)
    val CMD_AUTO_REPLY = byteArrayOf(0x09, 0x00)
    val CMD_PRINT = byteArrayOf(0x0a, 0x00)
    val CMD_CLEAR_BUFFER = byteArrayOf(0x0b, 0x00)
    val CMD_REMOTE_SHUTTER = byteArrayOf(0x0c, 0x00)
    val CMD_DELAY_PHOTO = byteArrayOf(0x0d, 0x00)
    val CMD_RESOLUTION = byteArrayOf(0x0e, 0x00)
    val CMD_FILTER = byteArrayOf(0x0f, 0x00)
    val CMD_PIC_ALL_NAME = byteArrayOf(0x10, 0x00)
    val CMD_THUMB_PIC = byteArrayOf(0x11, 0x00)
    val CMD_ORIGINAL_PIC = byteArrayOf(0x12, 0x00)
    val CMD_GET_DENSITY = byteArrayOf(0x13, 0x00)
    val CMD_SET_DENSITY = byteArrayOf(0x14, 0x00)
    val CMD_GET_STANDBY_TIME = byteArrayOf(0x15, 0x00)
    val CMD_SET_STANDBY_TIME = byteArrayOf(0x16, 0x00)
    val CMD_CANCEL = byteArrayOf(0x17, 0x00)
    val CMD_MILEAGE_REMAINING = byteArrayOf(0x18, 0x00)
    val CMD_LIVE = byteArrayOf(0x19, 0x00)
    val CMD_PRINTER_NAME = byteArrayOf(0x1a, 0x00)
    val CMD_MILEAGE_ADD = byteArrayOf(0x1b, 0x00)
    val CMD_TIMESTAMP = byteArrayOf(0x1c, 0x00)
    val CMD_DELETE = byteArrayOf(0x1d, 0x00)
    val CMD_PRINT_BITMAP = byteArrayOf(0x1e, 0x00)

    /**
     * The first bytes start again at 0x01 with 0x02 as the second byte, so only the full pair
     * tells commands apart: for example, CMD_FIRM is 01 00 and CMD_UPGRADE_FRIMWARE is 01 02.
     */
    val CMD_UPGRADE_FRIMWARE = byteArrayOf(0x01, 0x02)
    val CMD_UPGRADE_DRIVER = byteArrayOf(0x02, 0x02)
    val CMD_CHECK_FILTER = byteArrayOf(0x03, 0x02)
    val CMD_UP_FILTER = byteArrayOf(0x04, 0x02)
    val CMD_DOWN_FILTER = byteArrayOf(0x05, 0x02)
    val CMD_DELETE_FILTER = byteArrayOf(0x06, 0x02)

    /**
     * Status bytes run from 0x00 to 0x04. SUCCESS is a val, and the private setters on the others
     * mean that only code inside RESULT can change them.
     */
    object RESULT {
        val SUCCESS: Byte = 0x00
        var FAIL: Byte = 0x01
            private set
        var ERROR_CRC: Byte = 0x02
            private set
        var ERROR_FORMART: Byte = 0x03//校验格式错误
            private set
        var ERROR_BUSY: Byte = 0x04//忙碌中
            private set
    }
}
