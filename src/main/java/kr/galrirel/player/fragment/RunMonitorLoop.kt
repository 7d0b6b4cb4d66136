/*
 * At random intervals of 40 to 60 seconds, reports the lane's player state to the monitor and
 * refreshes the lane's alive file. The lane is marked alive only when that update succeeds.
 */
package kr.galrirel.player.fragment

import kotlinx.coroutines.delay
import kr.galrirel.player.monitor.AliveFileUtil
import kr.galrirel.player.monitor.AliveReadyManager
import kr.galrirel.player.monitor.PlayerMonitor
import kr.galrirel.player.util.LogUtil

internal suspend fun runMonitorLoop(fragment: ChanFragment) {
    delay((40_000L..60_000L).random())
    while (true) {
        // Failures are logged and swallowed, so one bad check does not end the loop.
        runCatching {
            PlayerMonitor.check(
                lane = fragment.lane,
                player = fragment.player,
                blockKey = fragment.currentShowBlock,
                inGap = fragment.inGap,
                isWeatherActive = fragment.weatherRequestLocked
            )
            if (AliveFileUtil.updateLane(fragment.lane)) {
                AliveReadyManager.markAlive(fragment.lane)
            }
        }.onFailure { e ->
            LogUtil.writeAppLog(
                "[MONITOR][${fragment.lane}] check error: ${e.message}"
            )
        }
        delay((40_000L..60_000L).random())
    }
}
