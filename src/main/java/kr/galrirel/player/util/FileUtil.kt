/*
 * Reads and writes the app's JSON files with Gson: config.json, layout_config.json and
 * server_config.json under App.SPACE_CONFIG_FOLDER, and file.json and alive.json under
 * App.SPACE_DATA_FOLDER. It also deletes earlier-day files from App.SPACE_SCREEN_FOLDER. The
 * readers log a missing or unreadable file and return null, or a fresh AliveData for alive.json,
 * instead of throwing. Both config.json writers compare the new ConfigData with the stored one and
 * skip the write when they are equal. writeAliveJson reads the stored alive data before it deletes
 * every alive.json copy, then writes the updated data back to the data folder.
 */
package kr.galrirel.player.util

import android.util.Log

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonSyntaxException

import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.nio.file.Files
import java.nio.file.attribute.BasicFileAttributes
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.Calendar

import kotlin.text.Charsets
import kotlin.text.toLongOrNull

import kr.galrirel.player.App
import kr.galrirel.player.data.AliveData
import kr.galrirel.player.data.ConfigData
import kr.galrirel.player.data.ServerConfigData
import kr.galrirel.player.data.receive.MqFileData

object FileUtil {

    private val prettyGson: Gson by lazy {
        GsonBuilder()
            .setPrettyPrinting()
            .disableHtmlEscaping()
            .create()
    }

    /**
     * Compact Gson used for parsing and equality checks here; alive.json is handled with fresh
     * Gson() instances instead.
     */
    private val plainGson: Gson by lazy {
        Gson()
    }


    // config.json 읽기
    fun readConfig(): ConfigData? {
        val file = File(App.SPACE_CONFIG_FOLDER, "config.json")
        if (!file.exists()) {
            Log.e("[CONFIG]", "파일 없음: ${file.absolutePath}")
            return null
        }

        // This stays empty if reading fails, so the error log shows file text only when the read
        // worked and parsing failed.
        var content = "" // 예외 처리용 내용 저장 변수
        return try {
            file.bufferedReader().use { reader ->
                content = reader.readText() // JSON 문자열 읽기
                // Gson returns null for empty text, so an empty config.json yields null without an
                // exception.
                plainGson.fromJson(content, ConfigData::class.java) // JSON → ConfigData 객체 변환
            }.also {
                Log.e("[CONFIG]", "파일 읽기 성공: ${file.absolutePath}")
            }
        } catch (e: Exception) {
            when (e) {
                is IOException -> Log.e("[CONFIG]", "파일 읽기 오류: ${e.message} : $content")
                is JsonSyntaxException -> Log.e(
                    "[CONFIG]",
                    "JSON 파싱 오류: ${e.message} : $content"
                )
                else -> Log.e("[CONFIG]", "기타 오류: ${e.message} : $content")
            }
            null
        }
    }

    // config.json 파일 저장
    fun writeConfig(deviceID: String, apiKey: String) {
        val dir  = App.SPACE_CONFIG_FOLDER
        val file = File(dir, "config.json")
        val packageName = App.context().packageName
        // ConfigData properties not passed here take the class's defaults.
        val newConfig = ConfigData(deviceID, apiKey, packageName)

        // 기존 내용이 동일하면 저장 생략
        val changed = if (file.exists()) {
            try {
                val old = plainGson.fromJson(file.readText(), ConfigData::class.java)
                // ConfigData equality compares every property. A null parse result from an empty
                // file is unequal, so the file is rewritten.
                old != newConfig
            } catch (e: Exception) {
                Log.e("[CONFIG]", "기존 설정 읽기 실패 → 덮어쓰기 진행: ${e.message}")
                // An old file that is unreadable or malformed counts as changed and is
                // overwritten.
                true
            }
        } else true

        if (!changed) {
            Log.d("[CONFIG]", "설정 동일 → 저장 생략")
            return
        }

        // JSON으로 변환하여 파일에 저장
        val json = prettyGson.toJson(newConfig)
        // ensureDir only logs a failed mkdirs. writeText would then throw, and this method does
        // not catch, so the exception reaches the caller.
        ensureDir(App.SPACE_CONFIG_FOLDER)
        file.writeText(json, Charsets.UTF_8)
        Log.d("[CONFIG]", "설정 변경됨 → config.json 저장 완료")
    }

    fun writeSiteShortName(siteShortName: String) {
        // Nothing is created here, so config.json must already exist, for example from
        // writeConfig.
        val file = File(App.SPACE_CONFIG_FOLDER, "config.json")
        if (!file.exists()) {
            Log.e("[CONFIG]", "config.json not found")
            return
        }

        // If the file is empty, fromJson gives null and copy throws. The catch below logs that
        // case and nothing is written.
        try {
            // 1. 현재 설정 파일을 읽음
            val config = plainGson.fromJson(file.readText(Charsets.UTF_8), ConfigData::class.java)
            // 2. 기존 config에서 siteShortName만 변경
            val newConfig = config.copy(siteShortName = siteShortName)

            // 3. 이전 설정과 현재 설정을 비교
            if (config == newConfig) {
                Log.d("[CONFIG]", "Site ID 동일 → 저장 생략")
                return
            }

            // 4. 변경된 설정을 JSON으로 변환하여 저장
            val json = prettyGson.toJson(newConfig)
            file.writeText(json, Charsets.UTF_8)
            Log.d("[CONFIG]", "Site ID 변경 → config.json 저장 완료")

        } catch (e: Exception) {
            Log.e("[CONFIG]", "Site ID 저장 실패: ${e.message}")
        }
    }

    // file.json 읽기
    fun readFile(): MqFileData? {
        val file = File(App.SPACE_DATA_FOLDER, "file.json")
        if (!file.exists()) {
            Log.e("[FILE]", "파일 없음: ${file.absolutePath}")
            return null
        }

        // This follows the same pattern as readConfig: content is kept for the log, and an empty
        // file gives null.
        var content = "" // 예외 처리용 내용 저장
        return try {
            file.bufferedReader().use { reader ->
                content = reader.readText()
                plainGson.fromJson(content, MqFileData::class.java) // JSON → MqFileData 변환
            }.also {
                Log.e("[FILE]", "파일 읽기 성공: ${file.absolutePath}")
            }
        } catch (e: Exception) {
            when (e) {
                is IOException -> Log.e("[FILE]", "파일 읽기 오류: ${e.message} : $content")
                is JsonSyntaxException -> Log.e("[FILE]", "JSON 파싱 오류: ${e.message} : $content")
                else -> Log.e("[FILE]", "기타 오류: ${e.message} : $content")
            }
            null
        }
    }

    // file.json 저장
    fun writeFileJson(json: String) {
        try {
            val file = File(App.SPACE_DATA_FOLDER, "file.json")
            // The mkdirs result is unchecked. A failure surfaces as a writeText exception, which
            // is caught and logged below.
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs()
            }
            // No parsing or validation is done here, and writeText defaults to UTF-8.
            file.writeText(json) // 문자열 그대로 파일로 저장
            // size is the string's char count, which differs from the byte count for non-ASCII
            // text.
            LogUtil.writeAppLog("[FILE] saved=${file.absolutePath} size=${json.length}")
        } catch (e: Exception) {
            LogUtil.writeAppLog("[FILE] writeFileJson error: ${e.message}")
        }
    }

    fun writeLayoutConfigFile(json: String) {
        val folder = App.SPACE_CONFIG_FOLDER
        if (!folder.exists()) folder.mkdirs()
        val file = File(folder, "layout_config.json")
        try {
            // 공통 들여쓰기 제거 후 저장
            val pretty = json.trimIndent()

            // Besides removing the common indent, trimIndent drops a blank first or last line. The
            // JSON itself is not validated.
            file.writeText(pretty, Charsets.UTF_8)
            Log.d("[LAYOUT]", "layout_config.json 저장 완료: ${file.absolutePath}")
        } catch (e: Exception) {
            Log.e("[LAYOUT]", "layout_config.json 저장 실패: ${e.message}", e)
        }
    }

    // alive.json 위치
    private val aliveDir: File
        get() = App.SPACE_DATA_FOLDER

    /**
     * The path is rebuilt on every access, so it always follows the current App.SPACE_DATA_FOLDER.
     */
    private val aliveFile: File
        get() = File(aliveDir, "alive.json")


    /** config 경로와 data 경로의 alive.json 정리 (있으면 삭제) */
    private fun deleteOldAliveJson() {
        // Each deletion has its own runCatching so a failure on the config copy does not stop the
        // data copy. The delete results are ignored.
        runCatching {
            val old1 = File(App.SPACE_CONFIG_FOLDER, "alive.json")  // config
            if (old1.exists()) old1.delete()
        }
        runCatching {
            val old2 = File(App.SPACE_DATA_FOLDER, "alive.json")    // data
            if (old2.exists()) old2.delete()
        }
    }

    /** 현재 경로에서 alive 데이터 읽기 */
    fun readAliveData(): AliveData {
        // A missing file, a read error or a parse error all give a default AliveData(), so callers
        // always receive an object.
        val f = aliveFile
        return if (f.exists()) {
            try {
                f.inputStream()
                    .bufferedReader(Charsets.UTF_8)
                    .use { br ->
                        val sb = StringBuilder()
                        var line = br.readLine()
                        while (line != null) {
                            sb.append(line).append("\n")
                            line = br.readLine()
                        }
                        Gson().fromJson(sb.toString(), AliveData::class.java)
                    }
            } catch (e: Exception) {
                e.printStackTrace()
                AliveData()
            }
        } else {
            AliveData()
        }
    }

    /** 현재 경로에 alive 데이터 쓰기 */
    @Throws(IOException::class)
    fun writeAliveJson(lane: String) {
        // The stored lanes are read before the old alive.json goes, so they are kept.
        val aliveData = readAliveData()

        // 기존 alive.json 삭제
        deleteOldAliveJson()

        // After deleteOldAliveJson, only this data-folder copy remains.
        val dir = App.SPACE_DATA_FOLDER
        if (!dir.exists()) dir.mkdirs()
        val file = File(dir, "alive.json")

        // Current epoch milliseconds, the same value as System.currentTimeMillis().
        val mills = Calendar.getInstance().time.time
        aliveData.updateAliveTime(lane, mills)
        val json = Gson().toJson(aliveData)
        val bytes = json.toByteArray(Charsets.UTF_8)

        Log.i("writeAliveJson", aliveData.toString())

        // A file that cannot be opened is logged, and the error reaches the caller as an
        // IOException, as a failing write or flush does. The stream is closed either way.
        val fos = try {
            // Passing false as the append flag truncates any existing file rather than appending
            // to it.
            FileOutputStream(file, false)
        } catch (e: Exception) {
            Log.e("writeAliveJson", e.message ?: "error", e)
            throw e
        }
        fos.use {
            it.write(bytes)
            it.flush()
            // sync asks the OS to push the bytes to storage. Its failure is swallowed so the call
            // still succeeds once write and flush are done.
            try { it.fd.sync() } catch (_: Throwable) {}
        }
    }

    /** 최근 alive epoch millis (없으면 Long.MAX_VALUE) */
    fun readRecentAliveEpoch(): Long = try {
        // date is stored as a numeric string. For example, "12345" gives 12345, while a null or
        // non-numeric date such as "abc" gives Long.MAX_VALUE.
        readAliveData().date?.toLongOrNull() ?: Long.MAX_VALUE
    } catch (_: Throwable) {
        Long.MAX_VALUE
    }

    // ----------------------
    // Utilities
    // ----------------------

    private fun ensureDir(dir: File) {
        // Short-circuit evaluation means mkdirs runs only when the directory is absent. A false
        // result is logged, not thrown.
        if (!dir.exists() && !dir.mkdirs()) {
            Log.e("[FileUtil]", "디렉토리 생성 실패: ${dir.absolutePath}")
        }
    }


    /**
     * Only regular files directly in the folder are checked; subdirectories are skipped, not
     * recursed into.
     */
    fun deleteOldScreenFiles() {
        try {
            // 이미지 저장 대상 폴더
            val screenDir = App.SPACE_SCREEN_FOLDER
            if (!screenDir.exists() || !screenDir.isDirectory) return

            // The date is taken in the system default zone. A file created at 23:50 yesterday is
            // deleted, while one created at 00:05 today is kept.
            val today = LocalDate.now() // 오늘 날짜
            var deletedCount = 0
            var skippedCount = 0

            // 파일 목록 순회
            screenDir.listFiles()?.forEach { file ->
                if (!file.isFile) return@forEach // 파일이 아니면 스킵

                try {
                    // 파일 생성 시각 확인
                    val attrs = Files.readAttributes(file.toPath(), BasicFileAttributes::class.java)
                    val createdDate = Instant.ofEpochMilli(attrs.creationTime().toMillis())
                        .atZone(ZoneId.systemDefault())
                        .toLocalDate()

                    if (createdDate.isBefore(today)) {
                        // 생성일이 오늘보다 이전이면 삭제
                        if (file.delete()) {
                            // A file that fails to delete is logged but counted neither as deleted
                            // nor as skipped.
                            deletedCount++
                        } else {
                            LogUtil.writeAppLog("[SCREEN] 삭제 실패: ${file.name}")
                        }
                    } else {
                        skippedCount++ // 오늘 날짜 파일
                    }
                } catch (e: Exception) {
                    // The per-file catch lets one unreadable file be logged without stopping the
                    // loop.
                    LogUtil.writeAppLog("[SCREEN] 속성 읽기 실패: ${file.name} / ${e.message}")
                }
            }

            if (deletedCount > 0) {
                LogUtil.writeAppLog("[SCREEN] 오래된 파일 삭제: ${deletedCount} 개 / 미삭제 대상 파일: ${skippedCount} 개")
            } else {
                LogUtil.writeAppLog("[SCREEN] 삭제 대상 없음 / 미삭제 대상 파일: ${skippedCount} 개")
            }
        } catch (e: Exception) {
            LogUtil.writeAppLog("[SCREEN] 삭제 중 오류: ${e.message}")
        }
    }

    /**
     * A new File is built on each call; nothing is cached.
     */
    fun serverConfigFile(): File = File(App.SPACE_CONFIG_FOLDER, "server_config.json")

    fun createDefaultServerConfig() {
        try {
            ensureDir(App.SPACE_CONFIG_FOLDER)

            // The current App connection values are written unconditionally, replacing any
            // existing server_config.json.
            val config = ServerConfigData(
                App.rabbitMqHost,
                App.rabbitMqPort,
                App.rabbitMqttPort,
                App.rabbitMqUseSsl
            )

            val json = prettyGson.toJson(config)
            serverConfigFile().writeText(json, Charsets.UTF_8)
            Log.d("[SERVER_CONFIG]", "server_config.json 기본값 생성 완료")
        } catch (e: Exception) {
            Log.e("[SERVER_CONFIG]", "server_config.json 생성 오류: ${e.message}", e)
        }
    }

    fun readServerConfig(): ServerConfigData? {
        val file = serverConfigFile()
        if (!file.exists()) {
            Log.d("[SERVER_CONFIG]", "server_config.json 파일 없음")
            return null
        }

        var content = ""
        return try {
            // content is assigned before parsing, so a JSON syntax error log includes the raw
            // text.
            content = file.readText(Charsets.UTF_8)
            plainGson.fromJson(content, ServerConfigData::class.java).also {
                Log.d("[SERVER_CONFIG]", "server_config.json 읽기 성공")
            }
        } catch (e: Exception) {
            when (e) {
                is IOException -> Log.e("[SERVER_CONFIG]", "파일 읽기 오류: ${e.message} : $content")
                is JsonSyntaxException -> Log.e("[SERVER_CONFIG]", "JSON 파싱 오류: ${e.message} : $content")
                else -> Log.e("[SERVER_CONFIG]", "기타 오류: ${e.message} : $content")
            }
            null
        }
    }

}
