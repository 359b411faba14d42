package com.evbelor.cp2100lib.utils

import java.security.MessageDigest

object MD5Util {
    /**
     * MD5 of the UTF-8 bytes, as 32 lower-case hex digits
     */
    fun stringToMD5(str: String): String {
        return MessageDigest.getInstance("MD5").digest(str.toByteArray(Charsets.UTF_8))
            .joinToString("") { String.format("%02x", it.toInt() and 0xFF) }
    }
}
