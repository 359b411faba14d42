/*
 * Writes bytes at a chosen offset inside a file and lists the absolute paths of a directory's
 * entries. The listing can be filtered by a case-insensitive substring of each entry name.
 */
package com.evbelor.cp2100lib.ext

import com.blankj.utilcode.util.LogUtils
import java.io.File
import java.io.RandomAccessFile

object FileExt {
    /**
     * 写入文件
     */
    fun writeFile(path: String, offset: Int, data: ByteArray) {
        // Any failure to open, seek or write is only printed and logged. Nothing is rethrown, so
        // callers cannot tell that a write failed.
        try {
            // Mode "rw" creates the file if it is absent. Seeking past the end and writing there
            // makes the file longer.
            RandomAccessFile(path, "rw").use { raf ->
                raf.seek(offset.toLong())
                raf.write(data)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            LogUtils.d("3333 " + e.message)
        }
    }


    /**
     * @param path 路径
     * @return 所有文件的绝对路径
     */
    fun getFilesAllName(path: String): ArrayList<String> {
        val file = File(path)
        // listFiles returns null when path is not a directory or cannot be read. The ?. below then
        // leaves the list empty.
        val files = file.listFiles()
        val list: ArrayList<String> = ArrayList()
        files?.forEach {
            list.add(it.absolutePath)
        }
        return list
    }

    /**
     * @param path 路径
     * @param keyWord 关键字
     * @return 名称包含关键字的所有文件的绝对路径
     */
    fun getFilesAllName(path: String, keyWord: String): ArrayList<String> {
        val file = File(path)
        val files = file.listFiles()
        val list: ArrayList<String> = ArrayList()
        files?.forEach {
            // For example, keyWord "img" matches "IMG_01.jpg". An empty keyWord matches every
            // entry, because contains("") is true.
            if (it.name.contains(keyWord, ignoreCase = true)) {
                list.add(it.absolutePath)
            }
        }
        return list
    }
}
