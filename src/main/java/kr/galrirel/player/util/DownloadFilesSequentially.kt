/*
 * Downloads a list of URLs one after another into App.SPACE_RESOURCE_FOLDER and sorts the target
 * file names into success and failure lists. downloadFilesSequentially sets App.isDownloading for
 * the length of the loop and hands each URL to downloadFile. downloadFile writes through a .part
 * file and returns true on success, false on failure, or null when its 30-minute limit runs out.
 * Three log helpers record each outcome to Logcat, the app log and the API log. The resulting
 * DownloadResult is passed to onComplete and also returned to the caller.
 */
package kr.galrirel.player.util

import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withTimeoutOrNull
import kr.galrirel.player.App
import okhttp3.OkHttpClient
import okhttp3.Request

suspend fun downloadFilesSequentially(
    urlFileList: List<Pair<String, File>>,
    onComplete: (DownloadResult) -> Unit
): DownloadResult = coroutineScope {
    // The call timeout also ends a body that stalls, which the coroutine timeout cannot stop.
    val client = OkHttpClient.Builder().callTimeout(30, TimeUnit.MINUTES).build()
    val successFiles = mutableListOf<String>()
    val failedFiles = mutableListOf<String>()

    // The flag is cleared in the finally block, so an exception or cancellation partway through
    // the list still resets it.
    App.isDownloading = true
    Log.e("DOWNLOAD", "START - App.isDownloading = ${App.isDownloading}")
    try {
        for (pair in urlFileList) {
            val (url, targetFile) = pair
            val fullFileName = targetFile.name
            val fileName = fullFileName
            // Only the name of targetFile is used and its directory is ignored, so two entries
            // with the same name write to the same file.
            val outputFile = File(App.SPACE_RESOURCE_FOLDER, fileName)
            val parentFolder = outputFile.parentFile
            if (parentFolder != null && !parentFolder.exists()) {
                parentFolder.mkdirs()
                LogUtil.writeAppLog("[FOLDER_CREATE] ${parentFolder.path}")
            }

            LogUtil.writeAppLog("[DOWNLOAD_ATTEMPT] url=$url, name=$fileName, path=${outputFile.path}")

            // A false or null result only adds the name to failedFiles, and the loop goes on to
            // the next entry; each entry is tried once.
            when (downloadFile(client, url, outputFile)) {
                true -> {
                    successFiles += fileName
                    LogUtil.writeAppLog("[DOWNLOAD_RESULT] success name=$fileName")
                }
                false -> {
                    failedFiles += fileName
                    LogUtil.writeAppLog("[DOWNLOAD_RESULT] failed name=$fileName")
                }
                // null means withTimeoutOrNull in downloadFile gave up after 1,800,000 ms, which
                // is 30 minutes, so the file is logged as a timeout and counted as failed.
                null -> {
                    logDownloadTimeout(url, fileName)
                    failedFiles += fileName
                    LogUtil.writeAppLog("[DOWNLOAD_RESULT] timeout name=$fileName")
                }
            }
        }
    } finally {
        App.isDownloading = false
        Log.e("DOWNLOAD", "END - App.isDownloading = ${App.isDownloading}")
    }

    val result = DownloadResult(successFiles, failedFiles)
    LogUtil.writeAppLog("[DOWNLOAD_SUMMARY] success=${result.successFiles.size}, failed=${result.failedFiles.size}")
    // onComplete runs on the calling coroutine after the flag is reset and before the result is
    // returned.
    onComplete(result)
    result
}

// true: 성공, false: 실패, null: 타임아웃(30분)
private suspend fun downloadFile(
    client: OkHttpClient,
    url: String,
    outputFile: File
): Boolean? = withTimeoutOrNull(1_800_000L) {
    // Written beside the target and renamed over it once whole, so a failed download leaves an
    // existing file as it was.
    val partFile = File(outputFile.path + ".part")
    try {
        LogUtil.writeAppLog("[DOWNLOAD] Start : ${outputFile.name}")
        val request = Request.Builder().url(url).build()

        // use closes the response on every path, including when a non-2xx status throws the
        // IOException.
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP error code: ${response.code}")
            response.body?.byteStream()?.use { input ->
                FileOutputStream(partFile).use { output ->
                    input.copyTo(output)
                    // sync forces the written bytes to storage before the rename, so the renamed
                    // file is not left half written on disk.
                    output.fd.sync()
                }
                if (!partFile.renameTo(outputFile)) throw IOException("rename failed: ${partFile.name}")
            }
            LogUtil.writeAppLog("[DOWNLOAD] success : ${outputFile.name}")
            logDownloadSuccess(url, outputFile.name, outputFile.length(), outputFile.path)
        }
        true
    } catch (e: Exception) {
        // Any exception reaches this point, including an HTTP error or a failed rename, and the
        // leftover .part file is deleted before the failure is logged.
        partFile.delete()
        logDownloadFailure(url, outputFile.name, e.message ?: "Unknown error")
        false
    }
}

/**
 * Each log helper writes to Logcat and the app log, and calls writeApiLog with Y on success or N
 * on failure or timeout.
 */
private fun logDownloadSuccess(url: String, fileName: String, size: Long, path: String) {
    val logMsg = "[DOWNLOAD_SUCCESS] name=$fileName, size=${size}bytes, path=$path"
    Log.i("DownloadSuccess", logMsg)
    LogUtil.writeAppLog(logMsg)
    LogUtil.writeApiLog("Y", "download", "$url - $fileName")
}

private fun logDownloadFailure(url: String, fileName: String, errorMessage: String) {
    val logMsg = "[DOWNLOAD_FAILED] name=$fileName, error=$errorMessage"
    Log.e("DownloadFailure", logMsg)
    LogUtil.writeAppLog(logMsg)
    LogUtil.writeApiLog("N", "download", "$url - $fileName")
}

private fun logDownloadTimeout(url: String, fileName: String) {
    val errorMessage = "[DOWNLOAD_TIMEOUT] name=$fileName"
    Log.e("TimeoutDownload", errorMessage)
    LogUtil.writeAppLog(errorMessage)
    LogUtil.writeApiLog("N", "download", "$url - $fileName (timeout)")
}
