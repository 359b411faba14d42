package com.evbelor.cp2100lib.utils

import java.io.Closeable

object CloseUtils {
    /**
     * Closes each one that is set; a failure to close is only printed.
     */
    fun closeIO(vararg closeables: Closeable?) {
        closeables.forEach {
            try {
                it?.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
