/*
 * Wraps the shared SpaceService Retrofit calls for upload checks, file uploads, update checks and
 * server info lookups, each run on Dispatchers.IO. Each method runs a call, takes the error body
 * on HTTP failure or the normal body on success, and writes paired API log lines through LogUtil:
 * a flag line with the URL, then a detail line. The suspend methods return Result<String>; the
 * callback methods launch their own coroutine and pass a plain string to the callback on
 * Dispatchers.Main. Upload responses also go through parseBaseAndThrowIfFail, which turns a
 * negative JSON code into an exception.
 */
package kr.galrirel.player.api

import android.util.Log
import com.google.gson.Gson
import java.io.File
import kr.galrirel.player.App
import kr.galrirel.player.util.AgentUtil
import kr.galrirel.player.util.LogUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okio.Buffer

class CallApi {

    companion object {

        const val TAG_PLAYLIST: String = "chan"
        const val TAG_UPDATE: String = "update"
        const val TAG_INFO: String = "info"
        const val TAG_CONFIG: String = "config"
        const val TAG_FILE: String = "file"
        const val TAG_SECURITY: String = "security"
        const val TAG_UPLOAD_FILE: String = "upload"
        const val TAG_UPLOAD_CHECK: String = "upCheck"
    }

    /**
     * Taken once from RetrofitProvider when CallApi is built; every request in this class goes
     * through it.
     */
    private val svc: SpaceService = RetrofitProvider.service

    /* --- API Fail 대응 --- */

    private fun testFlag(): String? = if (AgentUtil.isApiTest() == "Y") "y" else null

    /**
     * Creates SPACE_DATA_FOLDER if it is missing, then overwrites fileName with json. Any
     * exception is logged and not rethrown.
     */
    private fun saveJson(fileName: String, json: String) {
        try {
            val folder = App.SPACE_DATA_FOLDER
            if (!folder.exists()) {
                folder.mkdirs()
            }
            val file = File(folder, fileName)
            file.writeText(json)
            Log.d("[CallApi]", "응답 JSON 저장: ${file.absolutePath}")
        } catch (e: Exception) {
            Log.e("[CallApi]", "JSON 저장 실패: ${e.message}")
        }
    }

    /**
     * Logs the full URL from App.apiUrl with flag "N". err is appended after a space only when it
     * is non-blank; for example, "HTTP 500" gives "<url> HTTP 500".
     */
    private fun failUrl(tag: String, pathWithQuery: String, err: String?) {
        LogUtil.writeApiLog("N", tag, "${App.apiUrl(pathWithQuery)}${if (err.isNullOrBlank()) "" else " $err"}")
    }

    /**
     * Every field has a default, so Kotlin gives it a no-arg constructor. A JSON body with no code
     * field therefore parses to code 0, which passes the check below.
     */
    private data class BaseRsp(
        val code: Int = 0,
        val message: String? = null,
        val local_message: String? = null
    )

    private fun parseBaseAndThrowIfFail(body: String, tag: String, url: String?) {
        /**
         * A body that is not JSON, or is empty, leaves base null, and the method returns without
         * throwing. Only a parsed code below zero fails.
         */
        val base = runCatching { Gson().fromJson(body, BaseRsp::class.java) }.getOrNull()
        if (base != null && base.code < 0) {
            LogUtil.writeApiLog("N", tag, url ?: "")
            // A null message or local_message prints as empty text, and the whole line is cut to
            // 3000 characters.
            LogUtil.writeApiLog(" ", tag, "[code=${base.code}] ${base.message ?: ""} / ${base.local_message ?: ""}".take(3000))
            throw IllegalStateException("API fail code=${base.code} ${base.message}")
        }
    }

    // "..._1234.mp4" -> "1234"
    private fun toUploadToken(localPath: String): String {
        // Only the last underscore counts. "clip_12.34.mp4" gives "12.34" and then "1234", while a
        // name with no underscore such as "log.txt" gives "log".
        val name = File(localPath).name                 // 예: Bounty_Hunter_1756114984.mp4
        val afterUnderscore = name.substringAfterLast('_') // "1756114984.mp4"
        return afterUnderscore.substringBeforeLast('.').replace(".", "").trim() // "1756114984"
    }

    /* --- 로그 업로드 --- */

    suspend fun uploadCheck(filePaths: List<String>): Result<String> =
        withContext(Dispatchers.IO) {

            val tag = "upCheck"
            var fullUrl: String? = null

            runCatching {
                // check throws IllegalStateException, which runCatching turns into a failed
                // Result. fullUrl is still null at that point, so onFailure logs the fallback
                // label.
                check(App.deviceID.isNotBlank() && App.apiKey.isNotBlank()) { "missing credentials" }

                // 1) 파일명 -> 업로드 토큰(예: 1759988092)
                val tokens = filePaths.mapNotNull { p -> toUploadToken(p).takeIf { it.isNotEmpty() } }
                // Tokens that come out empty, such as from "_.mp4", are dropped. The call fails
                // only if none are left.
                require(tokens.isNotEmpty()) { "no valid file tokens" }

                // 2) 경로 스트링: 1759988092(|1759988093…)
                val tagPath = tokens.joinToString("|")   // 단일이면 구분자 없음

                // 3) 업로드 확인 호출
                val call = svc.uploadCheck(App.deviceID, tagPath, App.apiKey, "log")
                // execute() blocks, which is why the whole method runs inside
                // withContext(Dispatchers.IO).
                val response = call.execute()
                fullUrl = response.raw().request.url.toString()

                // On failure, errorBody().string() reads the error text. If that is null, body()
                // is also null for a failed response, so bodyStr becomes "". On success,
                // errorBody() is null and the body, or "", is used.
                val bodyStr = response.errorBody()?.string().takeIf { !response.isSuccessful } ?: (response.body() ?: "")
                if (!response.isSuccessful) {
                    // fullUrl was assigned from the executed request two lines up.
                    LogUtil.writeApiLog("N", tag, fullUrl!!)
                    LogUtil.writeApiLog(" ", tag, "HTTP ${response.code()} $bodyStr".take(3000))
                    // This throw is caught by runCatching, so onFailure writes a second "N" pair
                    // with the exception message after the HTTP pair above.
                    throw IllegalStateException("HTTP ${response.code()}")
                }

                parseBaseAndThrowIfFail(bodyStr, tag, fullUrl)
                LogUtil.writeApiLog("Y", tag, fullUrl!!)
                LogUtil.writeApiLog(" ", tag, bodyStr.take(3000))
                // This becomes the value of the successful Result.
                bodyStr
            }.onFailure { e ->
                LogUtil.writeApiLog("N", tag, fullUrl ?: "upcheck (deviceId=${App.deviceID})")
                LogUtil.writeApiLog(" ", tag, (e.message ?: "unknown").take(3000))
            }
        }

    /**
     * Each call starts a new CoroutineScope that nothing cancels. The callback gets the body on
     * success, or the exception message ("" if null) on failure, both as plain strings.
     */
    fun upCheckFiles(filePaths: List<String>, callback: (String) -> Unit) {

        CoroutineScope(Dispatchers.IO).launch {
            val result = uploadCheck(filePaths)
            val out = result.getOrElse { e -> e.message ?: "" }
            withContext(Dispatchers.Main) { callback(out) }
        }
    }

    /**
     * The default deviceId and apiKey are read from App when the call is made. Blank values fail
     * the require checks below.
     */
    suspend fun uploadFiles(
        filePaths: List<String>,
        type: String = "log",
        deviceId: String = App.deviceID,
        apiKey: String = App.apiKey
    ): Result<String> = withContext(Dispatchers.IO) {

        val tag = "upload"
        var fullUrl: String? = null

        runCatching {
            require(deviceId.isNotBlank()) { "missing deviceID" }
            require(apiKey.isNotBlank()) { "missing apiKey" }
            require(filePaths.isNotEmpty()) { "no files" }

            LogUtil.writeAppLog("[UPLOAD] uploadFiles(): deviceID=$deviceId, type=$type, fileCount=${filePaths.size}")

            // multipart parts
            val parts = filePaths.map { path ->
                val file = File(path)
                // A missing file throws inside map, which aborts the whole upload before any
                // request is built.
                require(file.exists()) { "file not found: $path" }
                val size = file.length()
                // The hash is used only in the log line below, so a hashing error turns into
                // "HASH_ERR" instead of failing the upload.
                val sha = runCatching { AgentUtil.calculateSHA256(file) }.getOrElse { "HASH_ERR" }

                LogUtil.writeAppLog("[UPLOAD] part: name=${file.name}, size=${size}B, sha256=${sha.take(16)}..., path=$path")

                // The file is sent as an octet-stream body, and each part goes under the form
                // field "files" with the file's own name.
                val body = file.asRequestBody("application/octet-stream".toMediaTypeOrNull())
                MultipartBody.Part.createFormData("files", file.name, body)
            }

            // 추가 파라미터 없음
            val extra: Map<String, RequestBody> = emptyMap()

            val call = svc.uploadFiles(deviceId, parts, extra, apiKey, type)
            val response = call.execute()

            // 최종 URL(실제 나간 요청 기준)
            fullUrl = response.raw().request.url.toString()

            // 실제 HTTP 요청 메서드 로깅
            val req = response.raw().request
            LogUtil.writeAppLog("[UPLOAD] REQUEST: ${req.method} $fullUrl")

            // Same body choice as in uploadCheck: the error text on failure, otherwise the body or
            // "".
            val bodyStr = response.errorBody()?.string().takeIf { !response.isSuccessful } ?: (response.body() ?: "")
            LogUtil.writeAppLog("[UPLOAD] RESPONSE code=${response.code()} body=${bodyStr.take(2000)}")

            if (!response.isSuccessful) {
                LogUtil.writeApiLog("N", tag, fullUrl!!)
                LogUtil.writeApiLog(" ", tag, "HTTP ${response.code()} $bodyStr".take(3000))
                throw IllegalStateException("HTTP ${response.code()}")
            }

            parseBaseAndThrowIfFail(bodyStr, tag, fullUrl)
            LogUtil.writeApiLog("Y", tag, fullUrl!!)
            LogUtil.writeApiLog(" ", tag, bodyStr.take(3000))
            bodyStr
        }.onFailure { e ->
            LogUtil.writeAppLog("[UPLOAD] ERROR: ${e.message}")
            LogUtil.writeApiLog("N", tag, fullUrl ?: "upload(deviceID=$deviceId)")
            LogUtil.writeApiLog(" ", tag, (e.message ?: "unknown").take(3000))
        }
    }

    /* --- multipart 파라미터 1줄씩 로깅 유틸 --- */

    private fun asString(body: RequestBody): String = try {
        // Writes the RequestBody into an okio Buffer and reads it back as UTF-8. Any exception
        // gives a fixed placeholder instead.
        val buffer = Buffer()
        body.writeTo(buffer)
        buffer.readUtf8()
    } catch (e: Exception) {
        "\u003C?>"
    }

    /**
     * Builds one Log.d entry under the tag "UPLOAD", with one "key = 'value'" line for each entry
     * in params.
     */
    private fun printParams(params: Map<String, RequestBody>) {
        val builder = StringBuilder("UPLOAD PARAMS = {\n")

        for ((key, body) in params) {
            val value = asString(body)
            builder.append("  $key = '$value'\n")
        }

        builder.append("}")
        Log.d("UPLOAD", builder.toString())
    }

    /**
     * Same delivery as upCheckFiles, using the default type, deviceId and apiKey of the suspend
     * uploadFiles.
     */
    fun uploadFiles(filePaths: List<String>, callback: (String) -> Unit) {

        CoroutineScope(Dispatchers.IO).launch {
            val result = uploadFiles(filePaths)
            val out = result.getOrElse { e -> e.message ?: "" }
            withContext(Dispatchers.Main) { callback(out) }
        }
    }

    /* --- 업데이트 확인 --- */

    fun updateCheck(
        deviceID: String = App.deviceID,
        apiKey: String = App.apiKey,
        ver: String = "player_" + App.VERSION_NAME(),
        callback: (String) -> Unit
    ) {

        // This method does not throw on HTTP failure. It returns the error body, or "HTTP <code>"
        // when that body is blank, so the callback always gets a string.
        CoroutineScope(Dispatchers.IO).launch {
            val tag = "update"
            var fullUrl: String? = null

            val out: String = try {
                // testFlag() is "y" only when AgentUtil.isApiTest() returns "Y"; otherwise it is
                // null.
                val call = svc.updateCheck(deviceID, apiKey, ver, testFlag())
                val response = call.execute()
                fullUrl = response.raw().request.url.toString()

                val bodyStr = response.errorBody()?.string().takeIf { !response.isSuccessful } ?: (response.body() ?: "")
                if (!response.isSuccessful) {
                    LogUtil.writeApiLog("N", tag, fullUrl ?: "")
                    LogUtil.writeApiLog(" ", tag, "HTTP ${response.code()} $bodyStr".take(3000))
                    // 본문이 비어 있으면 HTTP 코드로 대체
                    bodyStr.ifBlank { "HTTP ${response.code()}" }
                } else {
                    LogUtil.writeApiLog("Y", tag, fullUrl ?: "")
                    LogUtil.writeApiLog(" ", tag, bodyStr.take(3000))
                    bodyStr
                }
            } catch (e: Exception) {
                // If the call threw before a response existed, fullUrl is null, and a URL is
                // rebuilt from the arguments for the log.
                LogUtil.writeApiLog("N", tag, fullUrl ?: App.apiUrl("/v1/update/$deviceID?apiKey=$apiKey&ver=$ver"))
                LogUtil.writeApiLog(" ", tag, (e.message ?: "unknown").take(3000))
                e.message ?: "unknown"
            }

            // The result is delivered on the main thread after all logging is done.
            withContext(Dispatchers.Main) { callback(out) }
        }
    }

    /* --- 서버 정보 --- */

    suspend fun getServerInfo(code: String): Result<String> = withContext(Dispatchers.IO) {

        val tag = "security"
        // A relative path, expanded by App.apiUrl only for logging; it is not read from the
        // executed request.
        val url = "/v2/info/$code"

        runCatching {
            // svc.getServerInfo returns a response directly, with no execute() step.
            val response = svc.getServerInfo(code)

            val bodyStr = response.errorBody()?.string().takeIf { !response.isSuccessful } ?: (response.body() ?: "")
            if (!response.isSuccessful) {
                LogUtil.writeApiLog("N", tag, App.apiUrl(url))
                LogUtil.writeApiLog(" ", tag, bodyStr.take(3000))
                // On HTTP failure, failUrl adds a third "N" line with the status. The throw then
                // makes onFailure write another "N" pair and call failUrl again.
                failUrl(tag, url, "HTTP ${response.code()}")
                throw IllegalStateException("HTTP ${response.code()}")
            }

            LogUtil.writeApiLog("Y", tag, App.apiUrl(url))
            LogUtil.writeApiLog(" ", tag, bodyStr.take(3000))
            bodyStr
        }.onFailure { e ->
            LogUtil.writeApiLog("N", tag, App.apiUrl(url))
            LogUtil.writeApiLog(" ", tag, (e.message ?: "unknown").take(3000))
            failUrl(tag, url, e.message)
        }
    }
}
