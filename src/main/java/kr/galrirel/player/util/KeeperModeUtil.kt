/*
 * Reads keeper.json from App.SPACE_DATA_FOLDER into KeeperModeData with Gson and derives the
 * screen-capture running flag from it; the file is re-read on every call.
 */
package kr.galrirel.player.util

import android.util.Log
import com.google.gson.Gson
import java.io.File
import kr.galrirel.player.App

object KeeperModeUtil {

    private const val tag = "KeeperModeUtil"
    private const val fileName = "keeper.json"
    private val gson = Gson()

    /**
     * keeper.json 읽기 (Player는 읽기 전용)
     */
    fun readKeeperMode(): kr.galrirel.player.data.KeeperModeData? {
        // A missing file and any read or parse exception both give null; errors go only to Logcat.
        return try {
            val file = File(App.SPACE_DATA_FOLDER, fileName)
            if (!file.exists()) {
                Log.d(tag, "keeper.json not found")
                return null
            }
            gson.fromJson(file.readText(), kr.galrirel.player.data.KeeperModeData::class.java)
        } catch (e: Exception) {
            Log.e(tag, "keeper.json read error: ${e.message}")
            null
        }
    }

    /**
     * 화면 송출 running 체크
     */
    fun isScreenCaptureRunning(): Boolean {
        // A missing or unreadable file counts as not running.
        return readKeeperMode()?.screenCaptureRunning ?: false
    }
}
