/*
 * Creates and extracts tar and gzip archives on the local file system with Apache Commons Compress
 * and java.util.zip. doTarGZ writes the plain files it is given into a temporary tar next to the
 * target, then gzips that tar into the target and deletes the temporary file. doPathTarGZ passes
 * it the list that FileUtils.listFilesInDir returns for a directory, and doUnTarGz undoes both
 * layers through a single stream chain. pack and tarFiles produce uncompressed tar files, with
 * tarFiles recursing into directories through a private helper, while the compress overloads gzip
 * one file. The methods share no state, and each one opens its own streams.
 */
package com.evbelor.cp2100lib.utils;

import com.blankj.utilcode.util.FileUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.compress.utils.IOUtils;

public class CompressUtils {
    /**
     * 打包目录
     *
     * @param sources File[] 需要打包的文件
     * @param target  String 打包文件名
     * @throws IOException IO异常
     */
    public static void doTarGZ(File[] sources, String target)
            throws IOException {
        // 创建第一层压缩文件
        // The tar goes to a temporary file beside target; the second layer gzips it into target
        // and deletes it.
        File tarFile = new File(target + ".tar");
        FileOutputStream out = new FileOutputStream(tarFile);
        BufferedOutputStream buf = new BufferedOutputStream(out);
        TarArchiveOutputStream tar = new TarArchiveOutputStream(buf);
        byte[] b = new byte[1024];
        FileInputStream fileIn;
        BufferedInputStream inBuf;
        File tempFile;
        // 打包文件
        for (int n = 0; n < sources.length; n++) {
            tempFile = sources[n];
            if (tempFile.isFile()) {
                fileIn = new FileInputStream(tempFile);
                inBuf = new BufferedInputStream(fileIn);
                TarArchiveEntry entry = new TarArchiveEntry(tempFile.getName());
                // The size must be set before putArchiveEntry because the tar header written at
                // that point records it, and the stream checks the bytes written against it.
                entry.setSize(tempFile.length());
                tar.putArchiveEntry(entry);
                int len;
                while ((len = inBuf.read(b)) > 0) {
                    tar.write(b, 0, len);
                }
                inBuf.close();
                tar.flush();
                tar.closeArchiveEntry();
            }
        }
        // Closing the tar stream writes the end-of-archive records and closes buf and out, so the
        // temporary file is complete before it is read back below.
        tar.close();
        // 创建第二层压缩文件
        FileOutputStream out2 = new FileOutputStream(target);
        GZIPOutputStream gz = new GZIPOutputStream(out2);
        FileInputStream fileIn1 = new FileInputStream(tarFile);
        int len1;
        while ((len1 = fileIn1.read(b)) != -1) {
            gz.write(b, 0, len1);
        }
        // Closing gz writes the gzip trailer, and until then target is not a valid gzip file.
        gz.close();
        out2.close();
        fileIn1.close();
        tarFile.delete();
    }

    public static void doPathTarGZ(String source, String target)
            throws IOException {
        // For example, if source holds a.txt and a subfolder and both are listed, doTarGZ archives
        // only a.txt.
        List<File> fileList = FileUtils.listFilesInDir(source);
        File[] files = new File[fileList.size()];
        fileList.toArray(files);
        doTarGZ(files, target);
    }

    /**
     * 解压缩tar.gz 文件
     *
     * @param file        File 压缩文件
     * @param outputDir   String 解压路径
     * @throws IOException IO异常
     */
    public static void doUnTarGz(File file, String outputDir) throws IOException {
        TarArchiveInputStream tarIn = null;
        byte[] b = new byte[1024];
        FileInputStream fileIn;
        BufferedInputStream inBuf;
        FileOutputStream fos;
        BufferedOutputStream bos;
        fileIn = new FileInputStream(file);
        inBuf = new BufferedInputStream(fileIn);
        GzipCompressorInputStream gzIn = new GzipCompressorInputStream(inBuf);
        tarIn = new TarArchiveInputStream(gzIn);
        // The canonical form resolves ".." segments and symbolic links, so the prefix test below
        // compares real locations.
        String destPath = new File(outputDir).getCanonicalPath();
        TarArchiveEntry entry = null;
        while ((entry = tarIn.getNextTarEntry()) != null) {
            // 跳过解压到目标目录之外的条目
            String entryPath = new File(outputDir + "/" + entry.getName()).getCanonicalPath();
            // For example, with outputDir /data/out, an entry "../x" resolves to /data/x and is
            // skipped. Appending the separator stops /data/outside/x from passing as a prefix
            // match.
            if (!entryPath.equals(destPath) && !entryPath.startsWith(destPath + File.separator)) {
                continue;
            }
            if (entry.isDirectory()) {
                // 是目录
                File fileDir = new File(outputDir + "/" + entry.getName());
                fileDir.mkdirs();
            } else {
                File fileDir = new File(outputDir + "/" + entry.getName());
                File parentFile = fileDir.getParentFile();
                // Entries for files can come before, or without, entries for their directories, so
                // the parent folder is created on demand.
                if (!parentFile.exists()) {
                    parentFile.mkdirs();
                }
                fos = new FileOutputStream(fileDir);
                bos = new BufferedOutputStream(fos);
                int len;
                // tarIn.read returns -1 at the end of the current entry, not at the end of the
                // archive, so this loop copies exactly one entry's bytes.
                while ((len = tarIn.read(b)) != -1) {
                    bos.write(b, 0, len);
                }
                bos.flush();
                bos.close();
            }
        }
        // Closing the tar stream also closes gzIn, inBuf and fileIn beneath it.
        tarIn.close();
    }

    /**
     * 打包文件
     */
    public static File pack(File targetFile, File[] originFiles) {
        // The resources close in reverse order, so taos writes its end-of-archive records before
        // fos is closed.
        try (FileOutputStream fos = new FileOutputStream(targetFile); TarArchiveOutputStream taos = new TarArchiveOutputStream(fos)) {
            for (File f : originFiles) {
                // This constructor takes the size, modification time and directory flag from f
                // itself, and the entry name is the bare file name.
                TarArchiveEntry tarArchiveEntry = new TarArchiveEntry(f, f.getName());
                taos.putArchiveEntry(tarArchiveEntry);
                try (FileInputStream in = new FileInputStream(f)) {
                    IOUtils.copy(in, taos);
                }
                taos.closeArchiveEntry();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // On any I/O failure the stack trace is printed and null is returned, so callers test
            // the result for null instead of catching an exception.
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return targetFile;
    }

    /**
     * 将多个文件打成tar包
     *
     * @param filePathName 目标文件路径名称
     * @param files        源文件
     */
    public static String tarFiles(final String filePathName, final ArrayList<File> files) throws IOException {
        final File tarTarget = new File(filePathName);
        // Any existing file at the path is deleted first, so the archive is always written fresh.
        if (tarTarget.exists()) {
            FileUtils.delete(tarTarget);

        }
        try (final FileOutputStream tarFileOut = new FileOutputStream(tarTarget);
             final BufferedOutputStream bufTarOut = new BufferedOutputStream(tarFileOut);
             final TarArchiveOutputStream tarOut = new TarArchiveOutputStream(bufTarOut)) {
            // GNU long-name mode lets entry names longer than the classic tar limit of 100
            // characters be written instead of rejected.
            tarOut.setLongFileMode(TarArchiveOutputStream.LONGFILE_GNU);
            for (final File file : files) {
                // Each top-level item is stored under its parent folder's name. For example,
                // /a/b/c.txt becomes b + separator + c.txt.
                addTarArchiveEntryToTarArchiveOutputStream(file, tarOut, file.getParentFile().getName());
            }
        }
        return null;
    }

    /**
     * 将文件或目录(递归)加入tar包
     */
    private static void addTarArchiveEntryToTarArchiveOutputStream(final File file,
                                                                   final TarArchiveOutputStream tarOutputStream,
                                                                   final String parentFilename) throws IOException {
        final TarArchiveEntry entry = new TarArchiveEntry(file,
                parentFilename + File.separator + file.getName());
        if (file.isFile()) {
            entry.setSize(file.length());
            tarOutputStream.putArchiveEntry(entry);
            try (final FileInputStream fileIn = new FileInputStream(file);
                 final BufferedInputStream inBuf = new BufferedInputStream(fileIn)) {

                IOUtils.copy(inBuf, tarOutputStream);
            }
            tarOutputStream.closeArchiveEntry();
        } else {
            // A directory gets an entry with a header and no data, then its children recurse with
            // the extended prefix. For example, folder /x/y called with "x" yields "x/y" and then
            // "x/y/c.txt".
            tarOutputStream.putArchiveEntry(entry);
            tarOutputStream.closeArchiveEntry();
            final String filename = parentFilename + File.separator + file.getName();
            // listFiles returns null on an I/O error or when the path is not a directory, and the
            // null check then leaves only the empty entry written above.
            final File[] files = file.listFiles();
            if (files != null) {
                for (final File entryFile : files) {
                    addTarArchiveEntryToTarArchiveOutputStream(entryFile, tarOutputStream, filename);
                }
            }
        }
    }

    /**
     * 压缩文件 dir:压缩至 file:被压缩文件
     */
    public static File compress(String dir, File file) {
        // For example, dir "/tmp" and a file named log.txt give /tmp/log.txt.gz. The source file
        // is left in place.
        File saveTargetPath = new File(
                dir + File.separator + file.getName() + ".gz");
        FileInputStream input = null;
        GZIPOutputStream output = null;
        try {
            input = new FileInputStream(file);
            output = new GZIPOutputStream(new FileOutputStream(saveTargetPath));
            byte[] buf = new byte[1024];
            int bytesRead;
            while ((bytesRead = input.read(buf, 0, buf.length)) != -1) {
                output.write(buf, 0, bytesRead);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            // A failing close makes the method return null, and a return inside finally replaces
            // any earlier result, even after a successful copy.
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }
            }
            if (output != null) {
                try {
                    // Closing output writes the gzip trailer, and the .gz file is incomplete
                    // before this point.
                    output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }
            }
        }
        return saveTargetPath;
    }


    /**
     * Works like the overload above, except the caller names the output file directly instead of a
     * folder.
     */
    public static File compress(File saveTargetPath, File file) {
        FileInputStream input = null;
        GZIPOutputStream output = null;
        try {
            input = new FileInputStream(file);
            output = new GZIPOutputStream(new FileOutputStream(saveTargetPath));
            byte[] buf = new byte[1024];
            int bytesRead;
            while ((bytesRead = input.read(buf, 0, buf.length)) != -1) {
                output.write(buf, 0, bytesRead);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }
            }
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }
            }
        }
        return saveTargetPath;
    }


    /**
     * dir:压缩至 file:被压缩文件
     */
    public static File compress(String dir, String file) {
        // Turns the path string into a File and delegates, so its result and null-on-failure rule
        // are the same as that overload's.
        File target = new File(file);
        return compress(dir, target);
    }


}
