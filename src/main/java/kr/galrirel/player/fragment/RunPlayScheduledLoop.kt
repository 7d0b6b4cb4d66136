/*
 * Runs the fragment's scheduled-playlist step every ten seconds, logging any exception instead of
 * letting it stop the loop.
 */
package kr.galrirel.player.fragment

import kotlinx.coroutines.delay
import kr.galrirel.player.util.LogUtil

internal suspend fun runPlayScheduledLoop(fragment: ChanFragment) {
    while (true) {
        runCatching {
            fragment.playScheduledPlaylist(fragment.lane)
        }.onFailure { e ->
            LogUtil.writeAppLog(
                "[PLAYER][${fragment.lane}] playScheduledPlaylist error: ${e.message}"
            )
        }
        delay(10_000)
    }
}
