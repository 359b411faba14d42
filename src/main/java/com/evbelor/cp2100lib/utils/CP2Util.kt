package com.evbelor.cp2100lib.utils

import android.content.Context
import java.io.File
import java.io.IOException

object CP2Util {
    /**
     * Copies the asset fileName into dirPath under the same name.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun copyFileToLocal(context: Context, dirPath: String, fileName: String) {
        File(dirPath).mkdirs()
        context.assets.open(fileName).use { input ->
            File(dirPath, fileName).outputStream().use { input.copyTo(it) }
        }
    }
}
