/*
 * Escalates recovery for repeated playback anomalies, per lane. The first anomaly asks for a
 * restart, a second one at least five minutes later asks for another restart, and a third at least
 * ten minutes after that asks for a reboot. The count and last time for each lane are cached in
 * memory and persisted to App.playbackAnomalyPref, so the escalation carries across process
 * restarts. clearAll wipes both the cache and the stored keys, and writeSavedStateLog reports what
 * is stored.
 */
package kr.galrirel.player.monitor

import kr.galrirel.player.App
import kr.galrirel.player.util.LogUtil

object PlaybackAnomalyUtil {

    private const val SECOND_ANOMALY_COOLDOWN_MS = 5 * 60 * 1000L
    private const val THIRD_ANOMALY_COOLDOWN_MS = 10 * 60 * 1000L

    /**
     * count is how many anomalies have been accepted, and handleAnomaly only ever stores 1, 2 or
     * 3. lastDetectedAt is the time of the latest accepted anomaly.
     */
    data class AnomalyState(
        var count: Int = 0,
        var lastDetectedAt: Long = 0L
    )

    enum class RecoveryAction {
        NONE,
        RESTART,
        REBOOT
    }

    private val anomalyStateMap = mutableMapOf<String, AnomalyState>()

    fun getState(lane: String): AnomalyState {
        // State is loaded from preferences only on the first lookup of a lane; later calls return
        // the cached object.
        return anomalyStateMap.getOrPut(lane) {
            val pref = App.playbackAnomalyPref

            AnomalyState(
                count = pref.getInt("${lane}_count", 0),
                lastDetectedAt = pref.getLong("${lane}_last_detected_at", 0L)
            )
        }
    }

    fun saveState(lane: String, count: Int, lastDetectedAt: Long) {
        anomalyStateMap[lane] = AnomalyState(
            count = count,
            lastDetectedAt = lastDetectedAt
        )

        App.playbackAnomalyPref.edit()
            .putInt("${lane}_count", count)
            .putLong("${lane}_last_detected_at", lastDetectedAt)
            .apply()
    }

    fun handleAnomaly(
        lane: String,
        detectedAt: Long = System.currentTimeMillis()
    ): RecoveryAction {
        val state = getState(lane)

        // A count of 3 or more yields NONE on every call until clearAll runs.
        return when (state.count) {
            0 -> {
                saveState(
                    lane = lane,
                    count = 1,
                    lastDetectedAt = detectedAt
                )

                RecoveryAction.RESTART
            }

            1 -> {
                val elapsed = detectedAt - state.lastDetectedAt

                // Example: the last accepted anomaly was at 1,000,000 ms and the new one is at
                // 1,200,000 ms. The elapsed 200,000 ms is below 300,000, so the result is NONE and
                // the state is not changed. The cooldown is therefore measured from the last
                // accepted anomaly, not from ignored ones.
                if (elapsed < SECOND_ANOMALY_COOLDOWN_MS) {
                    RecoveryAction.NONE
                } else {
                    saveState(
                        lane = lane,
                        count = 2,
                        lastDetectedAt = detectedAt
                    )

                    RecoveryAction.RESTART
                }
            }

            2 -> {
                val elapsed = detectedAt - state.lastDetectedAt

                if (elapsed < THIRD_ANOMALY_COOLDOWN_MS) {
                    RecoveryAction.NONE
                } else {
                    saveState(
                        lane = lane,
                        count = 3,
                        lastDetectedAt = detectedAt
                    )

                    RecoveryAction.REBOOT
                }
            }

            else -> RecoveryAction.NONE
        }
    }

    fun clearAll() {
        anomalyStateMap.clear()

        val pref = App.playbackAnomalyPref
        val editor = pref.edit()

        // Only anomaly state keys are removed; other entries stay
        pref.all.keys
            .filter { it.endsWith("_count") || it.endsWith("_last_detected_at") }
            .forEach { editor.remove(it) }

        editor.apply()
    }

    fun writeSavedStateLog() {
        val pref = App.playbackAnomalyPref
        val lanes = pref
            .all
            .keys
            .filter { it.endsWith("_count") }
            .sorted()
            .map { it.removeSuffix("_count") }

        if (lanes.isEmpty()) {
            LogUtil.writeAppLog("[PLAYBACK_ANOMALY] saved state = none")
            return
        }

        lanes.forEach { lane ->
            val count = pref.getInt("${lane}_count", 0)
            val lastDetectedAt = pref.getLong("${lane}_last_detected_at", 0L)
            // Restarts stop at 2 because the third accepted anomaly leads to a reboot instead,
            // which is reported by rebooted.
            val restartCount = when (count) {
                0 -> 0
                1 -> 1
                else -> 2
            }
            val rebooted = count >= 3

            LogUtil.writeAppLog(
                "[PLAYBACK_ANOMALY] saved state | lane=$lane | count=$count | " +
                        "restart=$restartCount | reboot=$rebooted | lastDetectedAt=$lastDetectedAt"
            )
        }
    }
}
