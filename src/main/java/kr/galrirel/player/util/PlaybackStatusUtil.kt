/*
 * Tracks per-lane playback flags and, after each change, recomputes summary values that it writes
 * into App. setActiveLanes must run first: it replaces the lane set and resets every lane's state,
 * and every other mutator silently ignores lanes outside that set. A lane counts as playing from
 * its weather connection while weather is visible; otherwise it follows video for "chan" lanes and
 * news for "life" lanes. All public methods are synchronized on the object, so a flag change and
 * the recompute that follows it happen together.
 */
package kr.galrirel.player.util

import kr.galrirel.player.App

object PlaybackStatusUtil {

    private data class LaneStatus(
        var type: String = "chan",
        var videoPlaying: Boolean = false,
        var weatherConnected: Boolean = false,
        var weatherVisible: Boolean = false,
        var newsConnected: Boolean = false,
        var idle: Boolean = false,
        var fallbackVisible: Boolean = false
    )

    private val laneStatusMap = mutableMapOf<String, LaneStatus>()
    private var activeLanes: Set<String> = emptySet()

    @Synchronized
    fun setActiveLanes(lanes: Collection<String>, laneTypes: Map<String, String> = emptyMap()) {
        /**
         * Names are trimmed and blank ones dropped, so the map keys are trimmed names; a later
         * call with " A " will not match lane "A".
         */
        activeLanes = lanes.map { it.trim() }.filter { it.isNotBlank() }.toSet()
        laneStatusMap.clear()

        activeLanes.forEach { lane ->
            val type = laneTypes[lane]?.trim()?.lowercase() ?: "chan"
            laneStatusMap[lane] = LaneStatus(type = type)
        }

        updatePlaybackStatus()
    }

    @Synchronized
    fun updateVideoStatus(lane: String, isPlaying: Boolean) {
        val status = getLaneStatus(lane) ?: return
        status.videoPlaying = isPlaying
        // Paired with updateIdleStatus, which clears videoPlaying when idle, so after either call
        // a lane is not both idle and playing video.
        if (isPlaying) status.idle = false
        updatePlaybackStatus()
    }

    @Synchronized
    fun setFallbackVisible(lane: String, isVisible: Boolean) {
        val status = getLaneStatus(lane) ?: return
        // Skips the recompute when the flag is unchanged.
        if (status.fallbackVisible == isVisible) return
        status.fallbackVisible = isVisible
        updatePlaybackStatus()
    }

    @Synchronized
    fun updateWeatherStatus(lane: String, isConnected: Boolean) {
        val status = getLaneStatus(lane) ?: return
        status.weatherConnected = isConnected
        updatePlaybackStatus()
    }

    @Synchronized
    fun setWeatherVisible(lane: String, isVisible: Boolean) {
        val status = getLaneStatus(lane) ?: return
        status.weatherVisible = isVisible
        updatePlaybackStatus()
    }

    @Synchronized
    fun updateNewsStatus(lane: String, isConnected: Boolean) {
        val status = getLaneStatus(lane) ?: return
        status.newsConnected = isConnected
        updatePlaybackStatus()
    }

    @Synchronized
    fun updateIdleStatus(lane: String, isIdle: Boolean) {
        val status = getLaneStatus(lane) ?: return
        status.idle = isIdle
        if (isIdle) {
            status.videoPlaying = false
        }
        updatePlaybackStatus()
    }

    @Synchronized
    fun removeLane(lane: String) {
        // Unknown lanes are ignored; the lane stays in activeLanes, so it still counts toward the
        // total and reports not playing until it is updated again.
        if (!activeLanes.contains(lane)) return
        // Reset the lane's state but keep its type
        val type = laneStatusMap[lane]?.type ?: "chan"
        laneStatusMap[lane] = LaneStatus(type = type)
        updatePlaybackStatus()
    }

    private fun getLaneStatus(lane: String): LaneStatus? {
        if (!activeLanes.contains(lane)) return null
        return laneStatusMap[lane]
    }

    private fun calculateLanePlaying(status: LaneStatus): Boolean {
        // Visible weather overrides the lane type; the idle flag is not consulted here at all.
        if (status.weatherVisible) {
            return status.weatherConnected
        }

        return when (status.type) {
            "chan" -> status.videoPlaying
            "life" -> status.newsConnected
            else -> false
        }
    }

    /**
     * Builds two per-lane views: laneResults feeds App's per-lane map and App.playing, while
     * reportLaneResults drives only the summary status.
     */
    private fun updatePlaybackStatus() {
        val laneResults = activeLanes.associateWith { lane ->
            laneStatusMap[lane]?.let { calculateLanePlaying(it) } ?: false
        }

        // For reporting, a channel lane showing its fallback counts as not playing
        val reportLaneResults = activeLanes.associateWith { lane ->
            val status = laneStatusMap[lane]
            when {
                status == null -> false
                // A fallback on a chan lane is ignored while weather is visible, since weather
                // then decides the lane's state.
                status.type == "chan" && status.fallbackVisible && !status.weatherVisible -> false
                else -> calculateLanePlaying(status)
            }
        }

        val hasFallbackVisible = activeLanes.any { lane ->
            laneStatusMap[lane]?.let { it.type == "chan" && it.fallbackVisible && !it.weatherVisible } ?: false
        }

        val playingCount = reportLaneResults.count { it.value }
        val totalCount = activeLanes.size

        // Example: with 3 lanes and 2 playing, the result is "P"; 3 of 3 gives "Y"; a visible chan
        // fallback forces "P" even when 0 lanes play.
        val allPlayingStatus = when {
            totalCount == 0 -> "N"
            hasFallbackVisible -> "P"
            playingCount == 0 -> "N"
            playingCount == totalCount -> "Y"
            else -> "P"
        }

        App.lanePlayingMap = laneResults.toMutableMap()
        App.playing = laneResults.values.any { it }
        App.allPlayingStatus = allPlayingStatus
    }
}
