/*
 * Checks that CompressUtils writes archives whose entries have the expected names and contents.
 * The helper entries() reads a tar stream back into a map of entry name to text.
 */
package com.evbelor.cp2100lib.utils

import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File
import java.io.InputStream

class CompressUtilsTest {
    @get:Rule val folder = TemporaryFolder()

    private fun entries(archive: InputStream): Map<String, String> {
        val tar = TarArchiveInputStream(archive)
        // Reading stops when nextEntry gives null, and each entry's content is read right after
        // its header.
        return generateSequence { tar.nextEntry }.associate { it.name to tar.readBytes().decodeToString() }
    }

    @Test
    fun tarGzHoldsTheFiles() {
        val a = folder.newFile("a.txt").apply { writeText("alpha") }
        val b = folder.newFile("b.txt").apply { writeText("beta") }
        val target = File(folder.root, "out.tar.gz")
        CompressUtils.doTarGZ(arrayOf(a, b), target.path)
        assertEquals(mapOf("a.txt" to "alpha", "b.txt" to "beta"), entries(GzipCompressorInputStream(target.inputStream())))
        // Besides the two inputs, only the archive is left in the folder.
        assertEquals(listOf("a.txt", "b.txt", "out.tar.gz"), folder.root.list()!!.sorted())
    }

    @Test
    fun tarKeepsTheFolderPathOfWhatADirectoryHolds() {
        val dir = folder.newFolder("filters", "2")
        File(dir, "lut.cube").writeText("warm")
        val target = File(folder.root, "out.tar")
        CompressUtils.tarFiles(target.path, arrayListOf(dir))
        // The directory's own entry is kept with a trailing slash, and names include "filters/2/"
        // rather than just the file name.
        assertEquals(mapOf("filters/2/" to "", "filters/2/lut.cube" to "warm"), entries(target.inputStream()))
    }
}
