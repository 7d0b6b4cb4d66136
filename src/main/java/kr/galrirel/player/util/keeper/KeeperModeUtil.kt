/*
 * Reads keeper.json from App.SPACE_DATA_FOLDER fresh on every call and parses it with Gson into
 * MonitorConfigData, returning null when the file is missing or reading or parsing throws. The
 * query helpers turn that null into false, so an unreadable file counts as capture not running and
 * tracking off.
 */
package kr.galrirel.player.util.keeper

import android.util.Log

import com.google.gson.Gson

import java.io.File

import kr.galrirel.player.App
import kr.galrirel.player.monitor.data.MonitorConfigData

/**
 * keeper.json 읽기 전용 유틸
 *
 * - 현재 사용 키:
 *   1) screenCaptureRunning
 *   2) monitoringMode (on/off)
 */
object KeeperModeUtil {

    private const val tag = "KeeperModeUtil"
    private const val fileName = "keeper.json"

    private val gson = Gson()

    fun readKeeperMode(): MonitorConfigData? {
        return try {
            val file = File(App.SPACE_DATA_FOLDER, fileName)
            if (!file.exists()) {
                Log.d(tag, "$fileName not found")
                return null
            }

            val json = file.readText()
            gson.fromJson(json, MonitorConfigData::class.java)
        } catch (e: Exception) {
            Log.e(tag, "$fileName read error: ${e.message}")
            null
        }
    }

    fun isScreenCaptureRunning(): Boolean {
        return readKeeperMode()?.screenCaptureRunning ?: false
    }

    fun isTrackingOn(): Boolean {
        val mode = readKeeperMode()?.monitoringMode
        // A null mode compares unequal, so a missing monitoringMode gives false.
        return mode.equals("on", ignoreCase = true)
    }
}
