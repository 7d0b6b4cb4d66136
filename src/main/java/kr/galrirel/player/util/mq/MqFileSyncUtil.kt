/*
 * Keeps the resource folder in step with a file list received as JSON. It saves the JSON as
 * file.json, then checks each listed entry against its local copy, by SHA-256 hash for method "H"
 * and by byte size for any other method. Changed or missing files are downloaded smallest first,
 * and files in the resource folder that the list does not name are deleted. The previous file.json
 * is read before it is overwritten, because it supplies both the fallback App.fileApiMap and, for
 * "H" entries, whether a file was known before. App.isFileTaskProcessing stays true for the whole
 * run and is reset in finally on every exit path.
 */
package kr.galrirel.player.util.mq

import android.util.Log
import com.google.gson.Gson
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kr.galrirel.player.App
import kr.galrirel.player.data.receive.MediaFile
import kr.galrirel.player.data.receive.MqFileData
import kr.galrirel.player.util.CheckHash
import kr.galrirel.player.util.LogUtil
import kr.galrirel.player.util.downloadFilesSequentially

/**
 * - MQ로 받은 JSON 전체(String)를 그대로 사용할 수 있도록 구성
 * - 파일 해시/크기 비교도
 * - **Int 타입 contentId**
 */
object MqFileSyncUtil {

    /**
     * MQ로 받은 file.json 을 처리한다.
     *
     * @param jsonText MQ 메시지에서 꺼낸 전체 JSON 문자열
     */
    suspend fun syncFromMqJson(jsonText: String) = withContext(Dispatchers.IO) {
        val fileJsonFile = File(App.SPACE_DATA_FOLDER, "file.json")
        // Set before the try, so the finally block clears it even after a parse failure or an
        // early return.
        App.isFileTaskProcessing = true
        LogUtil.writeAppLog("[FILE MQ] sync started")

        try {
            // 기존 로컬 파일 기준 백업 및 파싱
            val previousResponse = readCurrentFileJson(fileJsonFile)
            // The read must happen before writeText below; otherwise it would return the new list,
            // and every "H" entry would find a previous match.
            val previousFiles = previousResponse?.files ?: emptyList()

            // 이전 파일 목록 기준으로 fileApiMap도 백업
            App.fileApiMap = previousFiles.associate { it.contentId to it.localFilename }
            // With duplicate contentIds, associate keeps the filename of the last entry, so the
            // map can be smaller than the list.
            if (previousFiles.isNotEmpty()) {
                LogUtil.writeAppLog(
                    "[FILE MQ] fallback fileApiMap loaded (size=${App.fileApiMap.size}) ids=${previousFiles.joinToString { it.contentId.toString() }}"
                )
            } else {
                LogUtil.writeAppLog("[FILE MQ] fallback fileApiMap load → no previous file data")
            }

            // 최신 file.json 저장
            fileJsonFile.parentFile?.mkdirs()
            // The JSON is written before it is parsed, so malformed text still replaces file.json;
            // the next run then gets null from readCurrentFileJson and treats the previous list as
            // empty.
            fileJsonFile.writeText(jsonText)

            val newResponse = try {
                Gson().fromJson(jsonText, MqFileData::class.java)
            } catch (t: Throwable) {
                LogUtil.writeAppLog("[FILE MQ] JSON parse error: ${t.message}")
                // This returns from the whole withContext block, and finally still runs; the
                // fallback map built from the previous list stays in place.
                return@withContext
            }

            // An empty list aborts before cleanup, so no local files are deleted in this case.
            if (newResponse.files.isEmpty()) {
                LogUtil.writeAppLog("[FILE MQ] No FILE data. sync aborted.")
                return@withContext
            }

            LogUtil.writeAppLog("[FILE MQ] file.json received/parsed (${newResponse.files.size} items)")

            // newResponse 기준으로 fileApiMap 업데이트
            App.fileApiMap = newResponse.files.associate { it.contentId to it.localFilename }
            LogUtil.writeAppLog(
                "[FILE MQ] fileApiMap updated (size=${App.fileApiMap.size}) ids=${App.fileApiMap.keys.joinToString { it.toString() }}"
            )

            // 다운로드 대상 비교 (validMethod H / L)
            // Pair<downloadUrl, localFile>
            val downloadList = mutableListOf<Pair<String, File>>()

            newResponse.files.forEach { file ->
                val localFile = file.getLocalFile()
                // A localFilename such as "../x" resolves outside the resource folder and is
                // neither downloaded nor compared.
                if (!localFile.isInsideResourceFolder()) {
                    LogUtil.writeAppLog("[COMPARE] ${file.localFilename} | path outside resource folder → Skip")
                    return@forEach
                }
                val localSize = if (localFile.exists()) localFile.length() else 0L
                val remoteSize = file.fileSize
                // Previous entries are matched by localFilename, not by contentId.
                val oldMatch = previousFiles.firstOrNull { it.localFilename == file.localFilename }

                // Because of uppercase(), "h" also selects the hash check; "L", blank or any other
                // value falls to the size check.
                when (file.validMethod.uppercase()) {
                    "H" -> {
                        // An entry new to the list is downloaded even when a local copy with the
                        // right hash already exists.
                        if (oldMatch == null) {
                            LogUtil.writeAppLog("[COMPARE][H] ${file.localFilename} | no previous entry → Download")
                            downloadList.add(file.url to localFile)
                        } else if (!localFile.exists()) {
                            LogUtil.writeAppLog("[COMPARE][H] ${file.localFilename} | local file missing → Download")
                            downloadList.add(file.url to localFile)
                        } else {
                            val localHash = CheckHash.calculateSHA256(localFile)
                            // A blank result is treated as a failed calculation and forces a
                            // download.
                            if (localHash.isBlank()) {
                                LogUtil.writeAppLog("[COMPARE][H] ${file.localFilename} | local hash calc failed → Download")
                                downloadList.add(file.url to localFile)
                            } else if (localHash != file.hash) {
                                LogUtil.writeAppLog(
                                    "[COMPARE][H] ${file.localFilename} | hash mismatch: local=$localHash / server=${file.hash} → Download"
                                )
                                downloadList.add(file.url to localFile)
                            } else {
                                LogUtil.writeAppLog("[COMPARE][H] ${file.localFilename} | same hash → Skip")
                            }
                        }
                    }

                    else -> {
                        if (!localFile.exists()) {
                            LogUtil.writeAppLog("[COMPARE][L] ${file.localFilename} | local file missing → Download")
                            downloadList.add(file.url to localFile)
                        } else if (localSize != remoteSize) {
                            LogUtil.writeAppLog(
                                "[COMPARE][L] ${file.localFilename} | size mismatch: local=$localSize / server=$remoteSize → Download"
                            )
                            downloadList.add(file.url to localFile)
                        } else {
                            LogUtil.writeAppLog("[COMPARE][L] ${file.localFilename} | same size (local=$localSize) → Skip")
                        }
                    }
                }
            }

            LogUtil.writeAppLog("[DOWNLOAD] Files queued: ${downloadList.size}")
            downloadList.forEachIndexed { i, pair ->
                // downloadUrl로 다시 file을 찾아서 fileSize 보기
                val matchedFile = newResponse.files.firstOrNull { it.url == pair.first }
                val size = matchedFile?.fileSize ?: -1L
                Log.e("DOWNLOAD_LIST", "[$i] name=${pair.second.name}, size=$size")
            }

            if (downloadList.isEmpty()) {
                LogUtil.writeAppLog("[DOWNLOAD] No changes → Skip")

                // 변경이 전혀 없어도 최신 file.json은 기준으로, 유효하지 않은 스레기는 정리
                LogUtil.writeAppLog("[CLEANUP] Start deleteUnusedLocalFiles (no download case)")
                // Cleanup also runs when nothing changed, so files dropped from the list are still
                // removed.
                deleteUnusedLocalFiles(newResponse.files)
                return@withContext
            }

            // 파일 사이즈 기준으로 정렬 (작은 → 큰)
            val fileMap = newResponse.files.associateBy { it.url }
            // Example: queued sizes 500, 20 and 3000 are downloaded in the order 20, 500, 3000; a
            // URL missing from fileMap would sort last.
            val sortedDownloadList = downloadList.sortedBy { pair ->
                fileMap[pair.first]?.fileSize ?: Long.MAX_VALUE
            }

            sortedDownloadList.forEachIndexed { i, pair ->
                val size = fileMap[pair.first]?.fileSize ?: -1L
                Log.e("DOWNLOAD_LIST_SORTED", "[$i] name=${pair.second.name}, size=$size")
            }

            // 다운로드 진행
            App.downloadingTargetSet = sortedDownloadList.map { it.second.name }.toSet()

            LogUtil.writeAppLog("[DOWNLOAD] Starting downloads (${sortedDownloadList.size} items)")
            val result = downloadFilesSequentially(sortedDownloadList) { res ->
                LogUtil.writeAppLog("[DOWNLOAD_CALLBACK] success=${res.successFiles.size}, failed=${res.failedFiles.size}")
            }

            // Failures are only logged and do not stop the cleanup below; a failed entry is still
            // a listed name, so it is not deleted.
            if (result.failedFiles.isNotEmpty()) {
                LogUtil.writeAppLog("[DOWNLOAD] Failed: ${result.failedFiles}")
            } else {
                LogUtil.writeAppLog("[DOWNLOAD] All succeeded")
            }

            // 다운로드 완료 후, 서버 기준으로 사용 안 하는 로컬 파일 제거
            LogUtil.writeAppLog("[CLEANUP] Start deleteUnusedLocalFiles (based on MQ file names)")
            deleteUnusedLocalFiles(newResponse.files)

        } catch (e: Exception) {
            // Only Exception subclasses are caught here; anything else propagates after finally
            // resets the flag.
            LogUtil.writeAppLog("[FILE MQ] sync error: ${e.message}")

        } finally {
            App.isFileTaskProcessing = false
            LogUtil.writeAppLog("[FILE MQ] sync finished (isFileTaskProcessing = ${App.isFileTaskProcessing})")

        }
    }

    /**
     * 기존 file.json 파싱 (비교용)
     */
    private fun readCurrentFileJson(file: File): MqFileData? {
        // A missing file yields null, which makes the previous list empty, so every "H" entry is
        // downloaded.
        if (!file.exists()) return null
        return try {
            val json = file.readText()
            Gson().fromJson(json, MqFileData::class.java)
        } catch (t: Throwable) {
            LogUtil.writeAppLog("[FILE MQ] previous file.json parse error: ${t.message}")
            null
        }
    }

    /**
     * FILE API 응답 파일 1개에 매핑되는 로컬 파일 객체 생성
     */
    private fun MediaFile.getLocalFile(): File {
        // localFilename is resolved relative to the resource folder and may contain subfolder
        // segments.
        return File(App.SPACE_RESOURCE_FOLDER, localFilename)
    }

    /**
     * 파일 경로가 SPACE_RESOURCE_FOLDER 내부에 있는지 확인
     */
    private fun File.isInsideResourceFolder(): Boolean {
        return runCatching {
            val basePath = App.SPACE_RESOURCE_FOLDER.canonicalFile.path
            val targetPath = canonicalFile.path
            // Canonical paths resolve ".." and symlinks; the added separator rejects the folder
            // itself and siblings, for example base /a/res with target /a/res2/x. Any exception
            // counts as outside.
            targetPath.startsWith(basePath + File.separator)
        }.getOrElse { false }
    }

    /**
     * 서버 응답(files)에 포함되지 않은 파일들을
     * SPACE_RESOURCE_FOLDER 에서 모두 삭제한다.
     *
     * @param files 기기에서 "사용(유지)"해야 하는 서버 기준 파일 리스트
     */
    private fun deleteUnusedLocalFiles(files: List<MediaFile>) {
        // Names are compared without their folders, so a listed "sub/x.mp4" also keeps a top-level
        // "x.mp4".
        val validNames = files
            .map { it.getLocalFile().name }
            .filter { it.isNotBlank() }
            .toSet()

        // listFiles covers only the top level and returns null if the folder cannot be listed, in
        // which case nothing is deleted; subfolders are never touched.
        val localFiles = App.SPACE_RESOURCE_FOLDER
            .listFiles()
            ?.filter { it.isFile }
            ?: emptyList()

        LogUtil.writeAppLog("[CLEANUP] start | validNames=${validNames.size}, localFiles=${localFiles.size}")

        localFiles.forEach { file ->
            if (file.name !in validNames) {
                // Both a false return and a thrown exception are logged as a failed delete.
                val ok = runCatching { file.delete() }.getOrElse { false }
                if (ok) {
                    LogUtil.writeAppLog("[CLEANUP] deleted unused local file: ${file.name}")
                } else {
                    LogUtil.writeAppLog("[CLEANUP] failed to delete unused local file: ${file.name}")
                }
            }
        }

        LogUtil.writeAppLog("[CLEANUP] finished")
    }
}
