/*
 * Watches each named playback lane through repeated calls to check, which turns a Media3 player's
 * state into a status string and passes it to processState. processState keeps a LaneState per
 * lane, counts consecutive stuck readings and escalates to Restart and Reboot keeper commands,
 * then updateWatchdog re-arms that lane's timers. Because every non-buffering check cancels and
 * re-arms the timers, they fire only when checks stop arriving for 5, 10 or 15 minutes, or when
 * buffering outlasts its grace. The three maps are keyed by lane and cleared together by
 * removeLane, reset and shutdown.
 */
package kr.galrirel.player.monitor

import androidx.media3.common.Player
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kr.galrirel.player.App
import kr.galrirel.player.util.LogUtil
import kr.galrirel.player.util.keeper.KeeperBroadcastUtil
import kr.galrirel.player.util.keeper.KeeperModeUtil

// === PlayerMonitor.kt : 재생 플레이어 모니터링 로직 ===
object PlayerMonitor {
    private const val tag = "PlayerMonitor"
    /**
     * Each watchdog delay counts from the moment the timers are armed, so the three timers run
     * side by side rather than one after another.
     */
    private const val WATCHDOG_STUCK_TIMEOUT_MS = 5 * 60 * 1000L
    private const val WATCHDOG_REBOOT_TIMEOUT_MS = 10 * 60 * 1000L
    private const val WATCHDOG_REBOOT_RETRY_TIMEOUT_MS = 15 * 60 * 1000L
    private const val WATCHDOG_BUFFERING_GRACE_MS = 3 * 60 * 1000L
    private const val BLOCK_SWITCH_GRACE_MS = 10 * 1000L
    private val laneStates = ConcurrentHashMap<String, LaneState>()
    private val laneTimers = ConcurrentHashMap<String, LaneTimers>()
    /**
     * Holds true while a lane's current buffering run already has a grace timer, so repeated
     * buffering checks leave that timer running.
     */
    private val bufferingActive = ConcurrentHashMap<String, Boolean>()
    /**
     * It is a var because shutdown replaces the cancelled scope, and SupervisorJob keeps one
     * failed timer from cancelling the others.
     */
    private var scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Per-lane memory between checks: lastPos feeds the frozen-position test, and lastBlockKey
     * with lastBlockChangedAt drives the block-switch grace.
     */
    private data class LaneState(
        var lastState: String = "unknown",
        var lastPos: Long = -1L,
        var lastDur: Long = -1L,
        var lastMediaId: String? = null,
        var unknownStreak: Int = 0,
        var lastBlockKey: String? = null,
        var lastBlockChangedAt: Long = 0L,
        var lastInGap: Boolean = false,
        var lastPlayWhenReady: Boolean = true,
        var lastQueueCount: Int = -1
    )

    /**
     * Holds one job per timer kind so that cancelLaneTimers can stop all of a lane's timers
     * together.
     */
    private data class LaneTimers(
        var bufferingGrace: Job? = null,
        var restart: Job? = null,
        var reboot: Job? = null,
        var rebootRetry: Job? = null
    )

    // ===== 공개 API =====
    fun check(
        lane: String,
        player: Player?,
        blockKey: String?,
        inGap: Boolean,
        isWeatherActive: Boolean
    ) {
        // A null player reads as idle with playWhenReady false, so it gets the status "idle" but
        // is never judged stuck.
        val playbackState = player?.playbackState ?: Player.STATE_IDLE
        val playWhenReady = player?.playWhenReady ?: false
        val isDownloading = App.isDownloading
        // While weather is active and the player is not set to play, the lane counts as playing,
        // so that pause is not flagged.
        val weather = isWeatherActive && !playWhenReady

        // Order matters: downloading wins over every player state, and weather wins over the real
        // playback state.
        val statusForMonitoring = when {
            isDownloading -> "downloading"
            weather -> "playing"
            playbackState == Player.STATE_READY && playWhenReady -> "playing"
            playbackState == Player.STATE_BUFFERING -> "buffering"
            playbackState == Player.STATE_ENDED -> "ended"
            playbackState == Player.STATE_IDLE -> "idle"
            else -> "unknown"
        }

        val mediaId = player?.currentMediaItem?.mediaId ?: ""
        // A missing player gives -1 here, which turns off the frozen-position test on this check
        // and on the next one.
        val pos = player?.currentPosition ?: -1L
        val dur = player?.duration ?: -1L
        val queueCount = player?.mediaItemCount ?: -1

        processState(lane, statusForMonitoring, mediaId, pos, dur, queueCount, blockKey, inGap, playWhenReady)
    }

    // ===== 내부 처리 =====
    private fun processState(
        lane: String, status: String, mediaId: String, pos: Long, dur: Long,
        queueCount: Int, blockKey: String?, inBlockGrace: Boolean, playWhenReady: Boolean
    ) {
        val now = System.currentTimeMillis()
        val laneState = laneStates.getOrPut(lane) { LaneState() }
        val prevPos = laneState.lastPos
        // A null blockKey keeps the previous key and does not open a new grace window.
        if (blockKey != null && blockKey != laneState.lastBlockKey) {
            laneState.lastBlockKey = blockKey
            laneState.lastBlockChangedAt = now
        }
        // A value of 0 means no block change has been seen yet; with a change at time t, a check
        // at t+8s is inside the grace and one at t+12s is not.
        val withinBlockGrace =
            laneState.lastBlockChangedAt > 0L && (now - laneState.lastBlockChangedAt) <= BLOCK_SWITCH_GRACE_MS

        // With prevPos 30000 and pos 30500, the difference of 500 is under 1000, so the position
        // counts as frozen; a position that moved backwards also counts.
        fun isPositionFrozen(): Boolean = prevPos >= 0L && pos >= 0L && (pos - prevPos) < 1000L

        // A lane that has ended with items still queued is stuck at once, while an idle lane is
        // stuck only if it should be playing, has items and has not advanced.
        val isStuck = when {
            inBlockGrace -> false
            withinBlockGrace -> false
            status == "ended" -> queueCount > 0
            status == "idle" -> playWhenReady && queueCount > 0 && isPositionFrozen()
            else -> false
        }

        // 상태 갱신
        laneState.lastState = status
        // Stored before the streak handling, so the next check compares its position against this
        // reading.
        laneState.lastPos = pos
        laneState.lastDur = dur
        laneState.lastMediaId = mediaId
        laneState.lastInGap = inBlockGrace
        laneState.lastPlayWhenReady = playWhenReady
        laneState.lastQueueCount = queueCount

        LogUtil.writeAliveLog("[MONITOR][$lane] state=$status mediaId=$mediaId position=$pos duration=$dur @ $now")

        if (isStuck) {
            laneState.unknownStreak++
            LogUtil.writeAliveLog("[MONITOR][$lane] suspicious streak=${laneState.unknownStreak}")
            handleSuspiciousAction(lane, laneState.unknownStreak)
        } else {
            if (laneState.unknownStreak > 0) {
                LogUtil.writeAliveLog("[MONITOR][$lane] recovered previousStreak=${laneState.unknownStreak}")
            }
            // Any reading that is not stuck clears the streak, so escalation needs uninterrupted
            // stuck checks.
            laneState.unknownStreak = 0
        }

        // The watchdog is updated on every check, whether the lane is stuck or not.
        updateWatchdog(lane, status)
    }

    private fun handleSuspiciousAction(lane: String, streak: Int) {
        when {
            // Streak 3 sends nothing, and from 4 onward every further stuck check sends Reboot
            // again.
            streak == 2 -> requestKeeperCommand(lane, "Restart", "suspicious_streak_2")
            streak >= 4 -> requestKeeperCommand(lane, "Reboot", "suspicious_streak_$streak")
        }
    }

    // ===== Watchdog =====
    // Synchronized with the grace timer's own scheduling, so no timer is armed unseen by a cancel.
    @Synchronized
    private fun updateWatchdog(lane: String, status: String) {
        when (status) {
            "buffering" -> {
                val alreadyBuffering = bufferingActive[lane] == true
                // Returning here keeps the first grace timer, so with nonstop buffering Restart
                // fires at 3+5=8 minutes and the Reboots at 13 and 18.
                if (alreadyBuffering) {
                    return
                }

                bufferingActive[lane] = true
                cancelLaneTimers(lane)
                scheduleBufferingGrace(lane)
            }
            else -> {
                // Any other status, "playing" included, cancels and re-arms the timers, so they
                // measure the time since the last non-buffering check.
                bufferingActive.remove(lane)
                cancelLaneTimers(lane)
                scheduleWatchdogTimers(lane)
            }
        }
    }

    /**
     * Called only from updateWatchdog, which already holds the monitor lock.
     */
    private fun scheduleBufferingGrace(lane: String) {
        val timers = laneTimers.getOrPut(lane) { LaneTimers() }
        timers.bufferingGrace = scope.launch {
            delay(WATCHDOG_BUFFERING_GRACE_MS)
            LogUtil.writeAliveLog("[MONITOR][$lane] buffering grace finished")
            // a grace cancelled while it waited for the lock arms nothing
            synchronized(this@PlayerMonitor) { if (isActive) scheduleWatchdogTimers(lane) }
        }
    }

    private fun scheduleWatchdogTimers(lane: String) {
        val timers = laneTimers.getOrPut(lane) { LaneTimers() }
        timers.restart = scope.launch {
            delay(WATCHDOG_STUCK_TIMEOUT_MS)
            requestKeeperCommand(lane, "Restart", "watchdog_5m")
        }
        timers.reboot = scope.launch {
            delay(WATCHDOG_REBOOT_TIMEOUT_MS)
            requestKeeperCommand(lane, "Reboot", "watchdog_10m")
        }
        timers.rebootRetry = scope.launch {
            delay(WATCHDOG_REBOOT_RETRY_TIMEOUT_MS)
            requestKeeperCommand(lane, "Reboot", "watchdog_15m")
        }
    }

    /**
     * When tracking is off, the command is only logged and then dropped.
     */
    private fun requestKeeperCommand(lane: String, command: String, reason: String) {
        if (!KeeperModeUtil.isTrackingOn()) {
            LogUtil.writeAliveLog(
                "[MONITOR][$lane] command blocked " +
                        "monitoringMode=off command=$command reason=$reason"
            )
            return
        }

        LogUtil.writeAliveLog("[MONITOR][$lane] keeper command command=$command reason=$reason")
        // runCatching keeps a broadcast failure from escaping into check or into a timer
        // coroutine.
        runCatching {
            KeeperBroadcastUtil.sendKeeperCommandBroadcast(command, "")
        }.onFailure {
            LogUtil.writeAliveLog("[MONITOR][$lane] keeper command error command=$command reason=$reason error=${it.message}")
        }
    }

    /**
     * The lock is reentrant, so calling this from the synchronized updateWatchdog does not block.
     */
    @Synchronized
    private fun cancelLaneTimers(lane: String) {
        val timers = laneTimers[lane] ?: return
        timers.bufferingGrace?.cancel()
        timers.restart?.cancel()
        timers.reboot?.cancel()
        timers.rebootRetry?.cancel()
        // Nulling the jobs drops the references to cancelled jobs so the next arming starts clean.
        timers.bufferingGrace = null
        timers.restart = null
        timers.reboot = null
        timers.rebootRetry = null
    }

    // ===== 유틸 =====
    fun removeLane(lane: String) {
        // Timers are cancelled before the map entry goes, since once it is removed their jobs
        // could no longer be reached.
        cancelLaneTimers(lane)
        laneTimers.remove(lane)
        laneStates.remove(lane)
        bufferingActive.remove(lane)
        LogUtil.writeAliveLog("[MONITOR][$lane] lane removed")
    }

    fun reset() {
        // The keys are copied first so that the map is not walked while it is being cleared.
        laneTimers.keys.toList().forEach { lane ->
            cancelLaneTimers(lane)
        }
        laneTimers.clear()
        laneStates.clear()
        bufferingActive.clear()
        LogUtil.writeAliveLog("[MONITOR] reset")
    }

    fun shutdown() {
        laneTimers.keys.toList().forEach { lane ->
            cancelLaneTimers(lane)
        }
        laneTimers.clear()
        laneStates.clear()
        bufferingActive.clear()
        // Cancelling the scope stops any timer coroutine, and the new scope lets later checks arm
        // timers again.
        scope.cancel()
        scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        LogUtil.writeAliveLog("[MONITOR] shutdown")
    }
}
