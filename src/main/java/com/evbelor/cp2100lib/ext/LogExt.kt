/*
 * Thin logging wrappers that do nothing unless HPRTHelper.isDebug is true. logFile(str) writes
 * both to the log file and to the debug log.
 */
package com.evbelor.cp2100lib.ext

import com.blankj.utilcode.util.LogUtils
import com.evbelor.cp2100lib.HPRTHelper

fun logFile(str: Any) {
    if (HPRTHelper.isDebug) {
        LogUtils.file(str)
        LogUtils.d(str)
    }
}

/**
 * Passes type straight to LogUtils.file. Unlike logFile(str), it does not also write to the debug
 * log.
 */
fun logFile(type: Int, content: Any) {
    if (HPRTHelper.isDebug) {
        LogUtils.file(type, content)
    }
}

fun log(str: Any) {
    if (HPRTHelper.isDebug) {
        LogUtils.d(str)
    }
}

fun log(tag: String, str: Any) {
    if (HPRTHelper.isDebug) {
        LogUtils.d(tag, str)
    }
}

fun logE(str: Any) {
    if (HPRTHelper.isDebug) {
        LogUtils.e(str)
    }
}

fun logI(str: Any) {
    if (HPRTHelper.isDebug) {
        LogUtils.i(str)
    }
}

fun String.logFile() {
    logFile(this)
}
