/*
 * Builds three startup messages and caches each one as JSON through MessageFileUtil. The three
 * messages are a version report carrying the app version name, a life-cycle "begin" report and a
 * "signage-info" request. Each builder reads the config on its own and stamps its own time and
 * timestamp. A builder skips with an app-log line when the config is missing or the device ID or
 * site short name is blank. Every builder and saveReportCache catch their own exceptions, so one
 * failed message does not stop the others.
 */
package kr.galrirel.player.util.mq

import android.util.Log
import com.google.gson.Gson
import kr.galrirel.player.App
import kr.galrirel.player.data.report.MqLifeCycleReportData
import kr.galrirel.player.data.report.MqRequestReportData
import kr.galrirel.player.data.report.MqVersionReportData
import kr.galrirel.player.util.FileUtil
import kr.galrirel.player.util.LogUtil
import kr.galrirel.player.util.MessageFileUtil
import kr.galrirel.player.util.TimeUtil

object MqStartupReportUtil {
    private val tag = "MqStartupReportUtil"
    private val gson = Gson()

    /**
     * The calls run in a fixed order: version, then life-cycle, then request. Each call re-reads
     * the config, so a config that changes between the calls can yield a different result for
     * each.
     */
    fun saveStartupReports() {
        saveStartupVersionReport()
        saveStartupLifeCycleReport()
        saveStartupSignageInfoRequest()
    }

    private fun saveStartupVersionReport() {
        try {
            val config = FileUtil.readConfig()
            if (config == null) {
                LogUtil.writeAppLog("[version] skip startup: config not found")
                return
            }

            val deviceId = config.deviceID
            // A null site short name becomes "", so the blank check below skips the report.
            val siteId = config.siteShortName ?: ""

            if (deviceId.isBlank() || siteId.isBlank()) {
                LogUtil.writeAppLog("[version] skip startup: device/site empty")
                return
            }

            val timestamp = TimeUtil.createTimestamp()
            val time = TimeUtil.createTime()
            val version = App.VERSION_NAME()

            // Arguments are positional: site, device, time and timestamp come first, then fixed
            // strings and the version name.
            val report = MqVersionReportData(
                siteId,
                deviceId,
                time,
                timestamp,
                "version",
                "player",
                version,
            )
           saveReportCache(report)

        } catch (e: Exception) {
            Log.e(tag, "startup version report error: ${e.message}", e)
        }
    }

    private fun saveStartupLifeCycleReport() {
        try {
            val config = FileUtil.readConfig()
            if (config == null) {
                // This builder uses the same "[version]" log prefix as the other two builders.
                LogUtil.writeAppLog("[version] skip startup: config not found")
                return
            }

            val deviceId = config.deviceID
            val siteId = config.siteShortName ?: ""

            if (deviceId.isBlank() || siteId.isBlank()) {
                LogUtil.writeAppLog("[version] skip startup: device/site empty")
                return
            }

            val timestamp = TimeUtil.createTimestamp()
            val time = TimeUtil.createTime()


            val report = MqLifeCycleReportData(
                siteId,
                deviceId,
                time,
                timestamp,
                "life-cycle",
                "player",
                "begin",
                "P"
            )
            saveReportCache(report)

        } catch (e: Exception) {
            Log.e(tag, "startup life-cycle report error: ${e.message}", e)
        }
    }

    private fun saveStartupSignageInfoRequest() {
        try {
            val config = FileUtil.readConfig()
            if (config == null) {
                LogUtil.writeAppLog("[version] skip startup: config not found")
                return
            }

            val deviceId = config.deviceID
            val siteId = config.siteShortName ?: ""

            if (deviceId.isBlank() || siteId.isBlank()) {
                LogUtil.writeAppLog("[version] skip startup: device/site empty")
                return
            }

            val timestamp = TimeUtil.createTimestamp()
            val time = TimeUtil.createTime()

            val report = MqRequestReportData(
                siteId,
                deviceId,
                time,
                timestamp,
                "request",
                "signage-info",
                null,
            )

            saveReportCache(report)
        } catch (e: Exception) {
            Log.e(tag, "startup signage-info request error: ${e.message}", e)
        }
    }

    /**
     * Takes Any so that all three report classes share one save path. The type is resolved per
     * class, and what is set only for requests.
     */
    private fun saveReportCache(report: Any) {
        try {
            val jsonString = gson.toJson(report)

            // An unrecognized class still gets saved, with a null type.
            val type: String? = when (report) {
                is MqVersionReportData -> report.type
                is MqLifeCycleReportData -> report.type
                is MqRequestReportData -> report.type
                else -> null
            }

            val what: String? = when (report) {
                is MqRequestReportData -> report.what
                else -> null
            }

            MessageFileUtil.saveMessage(jsonString, type, what)

            Log.d(tag, "startup report cached: $jsonString")
        } catch (e: Exception) {
            // Errors are logged and not rethrown, so the calling builder returns normally.
            Log.e(tag, "saveReportCache error: ${e.message}", e)
        }
    }
}
