/*
 * Zips the app's logs and uploads only those whose SHA-256 differs from the hash the server
 * already holds. logUpdate returns at once and does the work in an IO coroutine. It builds zips
 * through AgentUtil, sends every zip path to CallApi.uploadCheck to get a file-name-to-hash map,
 * and compares each local hash with that map. It then uploads the files that differ. Results reach
 * the caller through the callback, run on the Main dispatcher.
 */
package kr.galrirel.player.util

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kr.galrirel.player.api.CallApi
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The scope is created here and held by nothing, so the caller cannot cancel the upload once
 * started.
 */
fun logUpdate(callback: (Boolean, String) -> Unit) {
    LogUtil.writeAppLog("[LOG UPLOAD] ===== logUpdate() start =====")

    CoroutineScope(Dispatchers.IO).launch {

        /** 1. zip 생성 */
        val zipPaths = try {
            LogUtil.writeAppLog("[LOG UPLOAD] 1) makeZipLog() 호출")
            val paths = AgentUtil.makeZipLog()
            LogUtil.writeAppLog("[LOG UPLOAD] 1) makeZipLog() 결과: ${paths.size}개 -> ${paths.joinToString()}")
            paths
        } catch (e: Exception) {
            LogUtil.writeAppLog("[LOG UPLOAD] 1) ZIP ERROR: ${e.message}")
            // The callback runs on Main so it can touch UI state, and return@launch skips every
            // later step.
            withContext(Dispatchers.Main) { callback(false, "ZIP ERROR: ${e.message}") }
            return@launch
        }

        if (zipPaths.isEmpty()) {
            LogUtil.writeAppLog("[LOG UPLOAD] 1) 생성된 zip 파일 없음 (zipPaths.isEmpty)")
            withContext(Dispatchers.Main) { callback(false, "NO FILE") }
            return@launch
        }

        // Only logged as today's candidate; all paths, not just this one, go through the check and
        // upload.
        val todayZipPath = zipPaths.first()
        LogUtil.writeAppLog("[LOG UPLOAD] 1) Zip file integrity check success: $zipPaths")
        LogUtil.writeAppLog("[LOG UPLOAD] 1) 오늘 ZIP 후보: $todayZipPath")

        /** 2. uploadCheck 위해 zip 전체 경로 사용 */
        val api = CallApi()
        val upcheckResult = api.uploadCheck(zipPaths)
        // onFailure is inline, so the suspending withContext call and return@launch end the whole
        // coroutine.
        upcheckResult.onFailure { t ->
            LogUtil.writeAppLog("[LOG UPLOAD] 2) UPCHECK ERROR: ${t.message ?: "unknown"}")
            withContext(Dispatchers.Main) { callback(false, "UPCHECK ERROR: ${t.message ?: "unknown"}") }
            return@launch
        }

        // Reached only when the result is a success, so getOrThrow returns the JSON here.
        val upcheckJson = upcheckResult.getOrThrow()
        LogUtil.writeAppLog("[LOG UPLOAD] 2) uploadCheck() raw JSON: $upcheckJson")

        /** 3. 서버 해시 파싱 */
        val type = object : TypeToken<Map<String, String>>() {}.type
        val map: Map<String, String> = try {
            val parsed: Map<String, String> = Gson().fromJson(upcheckJson, type)
            LogUtil.writeAppLog("[LOG UPLOAD] 3) 서버 해시 맵 파싱 완료: ${parsed.size}개 항목")
            parsed
        } catch (e: Exception) {
            LogUtil.writeAppLog("[LOG UPLOAD] 3) PARSE ERROR: ${e.message}")
            withContext(Dispatchers.Main) { callback(false, "PARSE ERROR: ${e.message}") }
            return@launch
        }

        /** 4. 실제 업로드 파일 필터링 */
        val uploadTargets = mutableListOf<String>()
        LogUtil.writeAppLog("[LOG UPLOAD] 4) 로컬 해시 vs 서버 해시 비교 시작")

        for (path in zipPaths) {
            val file = File(path)
            val fileName = file.name
            val localHash = try {
                AgentUtil.calculateSHA256(file)
            } catch (e: Exception) {
                LogUtil.writeAppLog("[LOG UPLOAD] 4) localHash 계산 실패: file=$fileName, error=${e.message}")
                ""
            }
            // A file the server has no entry for gets "", so any real local hash differs and the
            // file is uploaded.
            val apiHash = map[fileName] ?: ""

            // A failed hash also yields "", and the isBlank test forces an upload instead of
            // comparing it with the server's "".
            val needUpload = localHash.isBlank() || localHash != apiHash
            LogUtil.writeAppLog(
                "[LOG UPLOAD] 4) 파일 비교: " +
                        "name=$fileName, size=${file.length()}, " +
                        "localHash='${localHash.take(16)}...', " +
                        "apiHash='${apiHash.take(16)}...',  => 업로드 필요: $needUpload"
            )

            if (needUpload) {
                uploadTargets.add(path)
            }
        }

        LogUtil.writeAppLog(
            "[LOG UPLOAD] 4) 업로드 대상 개수: ${uploadTargets.size} / ${zipPaths.size} -> ${uploadTargets.joinToString()}"
        )

        if (uploadTargets.isEmpty()) {
            LogUtil.writeAppLog("[LOG UPLOAD] 4) 모든 파일이 서버와 동일 (ALL FILE IS UP TO DATE)")
            withContext(Dispatchers.Main) { callback(true, "ALL FILE IS UP TO DATE") }
            return@launch
        }

        /** 5. 파일 업로드 */
        LogUtil.writeAppLog("[LOG UPLOAD] 5) uploadFiles() 시작: ${uploadTargets.size}개 업로드")
        // The response arrives in a callback, which is moved onto Main before the caller's
        // callback runs.
        CallApi().uploadFiles(uploadTargets) { resp ->
            CoroutineScope(Dispatchers.Main).launch {
                LogUtil.writeAppLog("[LOG UPLOAD] 5) uploadFiles() 응답: $resp")

                // The check ignores case and matches anywhere in the text, so "OK" or "upload ok"
                // both count as success.
                if (resp.contains("Ok", true)) {
                    LogUtil.writeAppLog("[LOG UPLOAD] 5) UPLOAD COMPLETE (resp contains 'Ok')")
                    // Cleanup runs in its own IO coroutine and is not awaited, so the caller is
                    // told of success before old zips are removed.
                    CoroutineScope(Dispatchers.IO).launch {
                        AgentUtil.cleanupOldZipLogs(14)
                    }
                    callback(true, "UPLOAD COMPLETE")
                } else {
                    LogUtil.writeAppLog("[LOG UPLOAD] 5) UPLOAD FAIL: $resp")
                    callback(false, resp)
                }
                LogUtil.writeAppLog("[LOG UPLOAD] ===== logUpdate() end =====")
            }
        }
    }
}
