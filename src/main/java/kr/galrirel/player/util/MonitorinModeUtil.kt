/*
 * Reports monitoring mode from keeper.json in the app data folder via Gson; a missing file, a read
 * or parse failure, or a value other than "on" (case-insensitive) gives false.
 */
package kr.galrirel.player.util

import com.google.gson.Gson

import java.io.File

import kr.galrirel.player.App

object MonitorinModeUtil {
    private val gson = Gson()

    // keeper.json 파일 경로
    private val keeperFile = File(App.SPACE_DATA_FOLDER, "keeper.json")

    // keeper.json 안의 데이터 구조 (monitoring 모드만 필요)
    data class ModeData(val monitoringMode: String)

    fun isTrackingOn(): Boolean {
        return if (keeperFile.exists()) {
            runCatching {
                val data = gson.fromJson(keeperFile.readText(), ModeData::class.java)
                data.monitoringMode.equals("on", true)
            }.getOrDefault(false)
        } else {
            false
        }
    }
}
