/*
 * On the IO dispatcher, fetches a fresh file.json listing, parses it into FileResponse and
 * compares each entry with the local file and the previously saved snapshot to decide what to
 * download. A failed fetch, read or parse, or an empty file list, only logs and returns. Entries
 * with valid_method H are checked by SHA-256, the rest by size. The resulting (url, local file)
 * pairs go to downloadFilesSequentially, and the outcome is logged.
 */
package kr.galrirel.player.task

import com.google.gson.Gson

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import kr.galrirel.player.App
import kr.galrirel.player.api.CallApi
import kr.galrirel.player.api.response.FileResponse
import kr.galrirel.player.api.response.localFile
import kr.galrirel.player.util.CheckHash
import kr.galrirel.player.util.downloadFilesSequentially
import kr.galrirel.player.util.FileUtil
import kr.galrirel.player.util.LogUtil

suspend fun performFileTask() = withContext(Dispatchers.IO) {
    val fileJson = File(App.SPACE_DATA_FOLDER, "file.json")
    LogUtil.writeAppLog("[FILE TASK] FileAPI call started")

    // Previous snapshot (may be missing on first run)
    val prev = FileUtil.readFile()

    // API download
    val downloadResult = CallApi().getFile(fileJson)
    // prev is read before the API call, so it reflects the listing from before this run; it is
    // null on a first run.
    val jsonFile = downloadResult.getOrElse { e ->
        LogUtil.writeAppLog("[FILE API] file.json download failed: ${e.message}")
        return@withContext
    }

    // Parse JSON
    val fileData = runCatching { jsonFile.readText() }
        .onFailure { LogUtil.writeAppLog("[FILE API] file.json read failed: ${it.message}"); return@withContext }
        .getOrElse { return@withContext }

    // Gson can return null for empty input, which the null branch below catches, as well as thrown
    // parse errors.
    val currentData = runCatching { Gson().fromJson(fileData, FileResponse::class.java) }
        .onFailure { LogUtil.writeAppLog("[FILE API] JSON parse error: ${it.message}"); return@withContext }
        .getOrNull() ?: run {
            LogUtil.writeAppLog("[FILE API] Response data is null. performFileTask aborted.")
            return@withContext
        }

    if (currentData.files.isEmpty()) {
        LogUtil.writeAppLog("[FILE API] No FILE data. performFileTask aborted.")
        return@withContext
    }
    LogUtil.writeAppLog("[FILE API] file.json received/parsed (${currentData.files.size} items)")

    // Compare & build download queue
    val compareList = mutableListOf<Pair<String, File>>()

    for (item in currentData.files) {
        val localFile = item.localFile
        val localSize = if (localFile.exists()) localFile.length() else 0L
        val remoteSize = item.file_size
        // Entries are matched to the old snapshot by local_filename; only the hash branch uses the
        // match.
        val previous = prev?.files?.find { it.local_filename == item.local_filename }

        when (item.valid_method.uppercase()) {
            "H" -> {
                // No previous entry means a download even if a local file with the right hash
                // exists, for example on a first run.
                if (previous == null) {
                    LogUtil.writeAppLog("[COMPARE][H] ${item.local_filename} | no previous entry → Download")
                    compareList.add(item.url to localFile); continue
                }
                if (!localFile.exists()) {
                    LogUtil.writeAppLog("[COMPARE][H] ${item.local_filename} | local file missing → Download")
                    compareList.add(item.url to localFile); continue
                }
                val localHash = CheckHash.calculateSHA256(localFile)
                // A blank hash counts as a failed calculation and forces a download rather than a
                // skip.
                if (localHash.isBlank()) {
                    LogUtil.writeAppLog("[COMPARE][H] ${item.local_filename} | local hash calc failed → Download")
                    compareList.add(item.url to localFile); continue
                }
                if (localHash != item.hash) {
                    LogUtil.writeAppLog("[COMPARE][H] ${item.local_filename} | hash mismatch: local=$localHash / server=${item.hash} → Download")
                    compareList.add(item.url to localFile)
                } else {
                    LogUtil.writeAppLog("[COMPARE][H] ${item.local_filename} | same hash → Skip")
                }
            }
            else -> { // 'L' or others → size-only
                if (!localFile.exists()) {
                    LogUtil.writeAppLog("[COMPARE][L] ${item.local_filename} | local file missing → Download")
                    compareList.add(item.url to localFile); continue
                }
                // localSize is 0 only for a missing file, which is already queued above, so this
                // compares real sizes.
                if (localSize != remoteSize) {
                    LogUtil.writeAppLog("[COMPARE][L] ${item.local_filename} | size mismatch: local=$localSize / server=$remoteSize → Download")
                    compareList.add(item.url to localFile)
                } else {
                    LogUtil.writeAppLog("[COMPARE][L] ${item.local_filename} | same size (local=$localSize) → Skip")
                }
            }
        }
    }

    LogUtil.writeAppLog("[DOWNLOAD] Files queued: ${compareList.size}")

    if (compareList.isEmpty()) {
        LogUtil.writeAppLog("[DOWNLOAD] No changes → Skip")
        return@withContext
    }

    // Download sequentially via util
    LogUtil.writeAppLog("[DOWNLOAD] Starting downloads (${compareList.size} items)")
    // The callback only logs counts; per-file failures are logged from the returned result below.
    val result = downloadFilesSequentially(compareList) { r ->
        LogUtil.writeAppLog("[DOWNLOAD_CALLBACK] success=${r.successFiles.size}, failed=${r.failedFiles.size}")
    }

    if (result.failedFiles.isNotEmpty()) {
        LogUtil.writeAppLog("[DOWNLOAD] Failed: ${result.failedFiles}")
    } else {
        LogUtil.writeAppLog("[DOWNLOAD] All succeeded")
    }
}
