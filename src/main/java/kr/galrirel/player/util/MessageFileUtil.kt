/*
 * Saves a message string as a UTF-8 file in App.SPACE_CACHE_FOLDER under a time-based JSON name
 * and returns that file, or null if anything fails.
 */
package kr.galrirel.player.util

import android.util.Log
import java.io.File
import kr.galrirel.player.App

object MessageFileUtil {
    private val tag = "MessageFileUtil"
    fun saveMessage(message: String, type: String? = null, what: String? = null): File? {
        return try {
            val fileName = createMessageFileName(type, what)
            val file = File(App.SPACE_CACHE_FOLDER, fileName)
            // An existing file with the same name is overwritten.
            file.writeText(message, Charsets.UTF_8)
            Log.d(tag, "message file saved: ${file.name}")
            file
        } catch (e: Exception) {
            Log.e(tag, "message file save error: ${e.message}")
            null
        }
    }

    private fun createMessageFileName(type: String? = null, what: String? = null): String {
        val time = kr.galrirel.player.util.TimeUtil.createFileTime()
        // A null or blank type gives "<time>.json"; type "request" with what "x" gives
        // "<time>_request_x.json"; any other type gives "<time>_<type>.json" and ignores what.
        return if (type.isNullOrBlank()) {
            "$time.json"
        } else if (type == "request" && !what.isNullOrBlank()) {
            "${time}_${type}_${what}.json"
        } else {
            "${time}_${type}.json"
        }
    }
}
