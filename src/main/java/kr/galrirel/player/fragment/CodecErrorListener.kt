/*
 * Logs each video codec error reported by the player with the lane, the current item's id and its
 * file name. Only an IllegalStateException goes further: its time is recorded on the fragment, and
 * the fragment is asked whether a codec reboot is due. Error timestamps are tracked per player
 * instance, so the first error from a new player resets both stored times.
 */
package kr.galrirel.player.fragment

import android.os.SystemClock
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import kr.galrirel.player.util.LogUtil

class CodecErrorListener(
    private val exoPlayer: ExoPlayer,
    private val fragment: ChanFragment,
    private val lane: String
) : AnalyticsListener {

    override fun onVideoCodecError(
        eventTime: AnalyticsListener.EventTime,
        videoCodecError: Exception
    ) {
        val currentPlayer = exoPlayer

        val idx = currentPlayer.currentMediaItemIndex
        // An index past the end of the selected id list gives id -1. An id missing from the map is
        // logged as "unknown".
        val id = fragment.currentSelectedIds.getOrNull(idx) ?: -1
        val localFilename = fragment.mediaFileMap[id]?.localFilename ?: "unknown"

        LogUtil.writeAppLog(
            "[PLAYER][$lane][$id] VIDEO CODEC ERROR " +
                    "file=$localFilename " +
                    "error=${videoCodecError.javaClass.simpleName}: ${videoCodecError.message}"
        )
        if (videoCodecError !is IllegalStateException) return

        if (fragment.player != currentPlayer) return

        if (fragment.errorTrackingPlayer !== currentPlayer) {
            fragment.codecErrorTimeMs = 0L
            fragment.playerErrorTimeMs = 0L
            fragment.errorTrackingPlayer = currentPlayer
        }

        fragment.codecErrorTimeMs = SystemClock.elapsedRealtime()
        LogUtil.writeAppLog(
            "[PLAYER][$lane][$id] CODEC REBOOT WATCH IllegalStateException detected time=${fragment.codecErrorTimeMs}"
        )
        fragment.checkCodecRebootCondition(currentPlayer)
    }
}
