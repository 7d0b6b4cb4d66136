/*
 * Packs files into a zip on the IO dispatcher, and checks existing zips by reading every entry to
 * its end, returning the ones that fail. Entries are named by file name alone, so folders are
 * dropped.
 */
package kr.galrirel.player.util

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ZipUtil {
    suspend fun zipFiles(files: List<File>, zipFile: File) {
        withContext(Dispatchers.IO) {
            // Any failure, such as a missing file or a duplicate entry name, propagates out and
            // leaves the partly written zip on disk.
            ZipOutputStream(BufferedOutputStream(FileOutputStream(zipFile))).use { out ->
                files.forEach { file ->
                    FileInputStream(file).use { fis ->
                        BufferedInputStream(fis).use { bis ->
                            val zipEntry = ZipEntry(file.name)
                            out.putNextEntry(zipEntry)
                            // copyTo leaves out open. The next putNextEntry closes this entry, and
                            // use closes the last one.
                            bis.copyTo(out, BUFFER_SIZE)
                        }
                    }
                }
            }
        }
    }

    fun checkZipIntegrityByPath(zipFilePathList: List<String>): List<File> {
        return checkZipIntegrityByFile(zipFilePathList.map { File(it) })
    }

    fun checkZipIntegrityByFile(zipFileList: List<File>): List<File> {
        val corruptedFiles = mutableListOf<File>()
        zipFileList.forEach { zipFile ->
            try {
                // Opening throws ZipException, an IOException, when the file is missing or is not
                // a valid archive.
                ZipFile(zipFile).use { zip ->
                    val entries = zip.entries()
                    while (entries.hasMoreElements()) {
                        val entry = entries.nextElement()
                        // Reading to the end runs decompression and the CRC check, so a corrupt
                        // entry throws here.
                        zip.getInputStream(entry).use { input ->
                            while (input.read() != -1) { /* do nothing */
                            }
                        }
                    }
                }
            } catch (e: IOException) {
                e.printStackTrace()
                // Only IOException is caught; any other error ends the check for the remaining
                // files.
                corruptedFiles.add(zipFile)
            }
        }

        return corruptedFiles
    }

    companion object {
        private const val BUFFER_SIZE = 512
    }
}
