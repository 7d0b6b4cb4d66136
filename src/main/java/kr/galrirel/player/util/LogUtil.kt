/*
 * Writes app, API, play and alive messages as timestamped lines into per-day text files under
 * App.SPACE_LOG_FOLDER, and removes old ones. Every writer passes through writeFile, which builds
 * the file name from a prefix plus today's date, creates the folder if needed and appends one
 * line. The app, play and alive writers launch the write on the IO dispatcher and return at once,
 * while the public writeApiLog flattens the message to one line and writes on the caller's thread.
 * logQueueTable formats a table and hands it to writeAppLog, and deleteOldLogs deletes log_*.txt
 * files past an age limit.
 */
package kr.galrirel.player.util

import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kr.galrirel.player.App

object LogUtil {
    private val colonPattern = Regex("""\s*:\s*""")
    private val commaPattern = Regex("""\s*,\s*""")
    private val openBracePattern = Regex("""\{\s*""")
    private val closeBracePattern = Regex("""\s*\}""")

    // ------------------------------------------------------
    // [내부 파일 기록 함수]
    private fun writeFile(directory: File, fileName: String, message: String, isAppend: Boolean = true) {
        val dayTime = SimpleDateFormat("yyyy.MM.dd", Locale.KOREA).format(System.currentTimeMillis())
        val timeTime = SimpleDateFormat("HH:mm:ss.SSS", Locale.KOREA).format(System.currentTimeMillis())

        // 디렉토리가 없으면 생성
        if (!directory.exists() && !directory.mkdirs()) {
            Log.e("ByndUtil", "Failed to create directory: ${directory.absolutePath}")
            return
        }

        // A prefix such as "log_api" gives "log_api_<yyyy.MM.dd>.txt", so a new file starts each
        // day and deleteOldLogs can match it by its "log_" start and ".txt" end.
        val file = File(directory, "${fileName}_${dayTime}.txt")
        try {
            // The file is opened in append mode for every single message and closed by use,
            // writing the line as UTF-8.
            FileOutputStream(file, isAppend).use { fos ->
                fos.write("$timeTime  $message\n".toByteArray())
            }
            // The stream is closed here.
        } catch (e: Exception) {
            // Write errors are swallowed after logging, so callers never see an exception.
            Log.e("ByndUtil", "Failed to write to file: ${file.absolutePath}", e)
        }
    }

    // ------------------------------------------------------------------
    // [ 서버와 API 통신 기록 ]
    fun writeApiLog(success: String, tag: String, message: String) {
        // JSON 텍스트를 1줄로 만들기
        val replacedColon = message.replace(colonPattern, ":")
        // Worked example: `{ "a" : 1 , "b":2 }` becomes `{ "a":1 , "b":2 }`, then `{ "a":1,"b":2
        // }`, then `{"a":1,"b":2 }`, and finally `{"a":1,"b":2}`; spaces inside string values next
        // to these characters are removed too.
        val replacedComma = replacedColon.replace(commaPattern, ",")
        val replacedOpenBracket = replacedComma.replace(openBracePattern, "{")
        val replacedCloseBracket = replacedOpenBracket.replace(closeBracePattern, "}")
        // Line breaks turn into spaces so each API entry stays on exactly one line of the file.
        val resultMessage = "[$tag]  $success  $replacedCloseBracket".replace("\r\n", " ").replace("\r", " ").replace("\n", " ")

        // 로그 텍스트 파일 생성
        writeApiLog(resultMessage)
    }

    /**
     * Runs synchronously on the calling thread, unlike the coroutine-based writers below.
     */
    private fun writeApiLog(message: String) {
        writeFile(App.SPACE_LOG_FOLDER, "log_api", message)
    }

    fun writeAppLog(message: String) {
        // Each call starts a new coroutine in a fresh scope, so concurrent calls may reach the
        // file in any order.
        CoroutineScope(Dispatchers.IO).launch {
            writeFile(App.SPACE_LOG_FOLDER, "log_app", message)
        }
    }

    fun writePlayLog(message: String) {
        CoroutineScope(Dispatchers.IO).launch {
            writeFile(App.SPACE_LOG_FOLDER, "log_play", message)
        }
    }

    fun writeAliveLog(message: String) {
        CoroutineScope(Dispatchers.IO).launch {
            writeFile(App.SPACE_LOG_FOLDER, "log_alive", message)
        }
    }

    // ---------------------------------------------------------------
    // [block queue table]
    //
    // One row of the queue table written by logQueueTable.
    data class QueueRow(
        val id: Int,
        val name: String,
        val pauseMark: String,
        val tagMark: String,
        val dateMark: String,
        val timeMark: String,
        val resultMark: String,
        val hoursDesc: String?
    )

    /**
     * Writes a table of a block's queue composition to the app log: a header line, the column
     * titles, a separator, one line per row and a final line with the selected ids joined by "->".
     *
     * Lines start with `[PLAYER]` so they can be filtered.
     */
    @Synchronized
    fun logQueueTable(
        lane: String,
        blockKey: String,
        deviceTags: String,
        rows: List<QueueRow>,
        selectedIds: List<Int>
    ) {
        /**
         * The lock covers only building the text; the write itself is launched asynchronously by
         * writeAppLog.
         */
        val sb = StringBuilder()
        sb.append("[PLAYER][$lane] Time Slot : $blockKey (deviceTags='$deviceTags')\n")
        sb.append("content_id | name                       | pause | tag | date | time | result | hours\n")
        sb.append("-----------+----------------------------+-------+-----+------+------|--------+----------------------\n")
        rows.forEach { row ->
            val hoursDesc = row.hoursDesc ?: ""
            // The name column is padded to 26 characters but not cut, so longer names push the
            // later columns right.
            sb.append(String.format(
                Locale.getDefault(),
                "%-10d | %-26s |   %s   |  %s  |  %s  |  %s  | %-6s | %s\n",
                row.id,
                row.name,
                row.pauseMark,
                row.tagMark,
                row.dateMark,
                row.timeMark,
                row.resultMark,
                hoursDesc
            ))
        }
        /**
         * For selectedIds [3, 7, 1] this ends with "3->7->1"; an empty list leaves nothing after
         * "Final queue ".
         */
        sb.append("[PLAYER][$lane] Final queue ${selectedIds.joinToString("->")}")
        writeAppLog(sb.toString())
    }

    // ---------------------------------------------------------------
    // [오래된 로그 삭제]
    fun deleteOldLogs(maxDays: Int = 14) {
        try {
            val logDir = App.SPACE_LOG_FOLDER
            if (!logDir.exists() || !logDir.isDirectory) return

            // With the default 14 days the cutoff is now minus 1,209,600,000 ms, compared against
            // each file's last-modified time.
            val expirationTime = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(maxDays.toLong())
            // listFiles can return null, in which case nothing is deleted.
            logDir.listFiles()?.forEach { file ->
                if (file.isFile && file.name.startsWith("log_") && file.name.endsWith(".txt")) {
                    if (file.lastModified() < expirationTime) {
                        val deleted = file.delete()
                        // The outcome is recorded through writeAppLog, so it lands in the log_app
                        // file.
                        if (deleted) writeAppLog("[LOG] 오래된 로그 삭제: ${file.name}")
                        else writeAppLog("[LOG] 로그 삭제 실패: ${file.name}")
                    }
                }
            }
        } catch (e: Exception) {
            writeAppLog("[LOG] 오래된 로그 삭제 중 오류: ${e.message}")
        }
    }
}
