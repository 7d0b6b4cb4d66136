/*
 * Turns the state of a Media3 Player into a broadcast restricted to the package in
 * KeeperHeartbeat, carrying lane, a state label, media id, position, duration and a wall-clock
 * timestamp, plus diagnostic extras. Callers may override media id and queue count, and block key
 * and gap flag are attached only when non-null. A null player is reported as idle with position,
 * duration and queue count of -1.
 */
package kr.galrirel.player.util

import android.content.Context
import android.content.Intent

import androidx.media3.common.Player

object HeartbeatSender {

    fun broadcastHeartbeat(
        context: Context,
        lane: String,
        player: Player?,
        mediaIdOverride: String? = null,
        queueCount: Int? = null,
        blockKey: String? = null,
        inGap: Boolean? = null
    ) {
        val stateCode = player?.playbackState ?: Player.STATE_IDLE
        val playWhenReady = player?.playWhenReady ?: false
        val isPlaying = playWhenReady && stateCode == Player.STATE_READY

        val state = when (stateCode) {
            // A ready but paused player (playWhenReady false) is labelled idle, so "playing"
            // always matches isPlaying.
            Player.STATE_READY -> if (playWhenReady) "playing" else "idle"
            Player.STATE_BUFFERING -> "buffering"
            Player.STATE_ENDED -> "ended"
            Player.STATE_IDLE -> "idle"
            else -> "unknown"
        }

        // While buffering, nothing is broadcast and only a log line is written, so the receiver
        // sees a gap in heartbeats instead of a buffering state.
        if (stateCode == Player.STATE_BUFFERING) {
            LogUtil.writeAppLog("[PLAYER][$lane] state=buffering → heartbeat not sent to Keeper (suspected isPlaying = false)")
            return
        }

        val current = player?.currentMediaItem
        // The first non-null wins: override, then mediaId, then the local configuration tag, then
        // the metadata title.
        val mediaId = mediaIdOverride
            ?: current?.mediaId
            ?: current?.localConfiguration?.tag?.toString()
            ?: current?.mediaMetadata?.title?.toString()
            ?: ""

        val durationMs = player?.duration ?: -1L
        val positionMs = player?.currentPosition ?: -1L
        val now = System.currentTimeMillis()
        // An explicit queueCount wins; otherwise the player's item count, or -1 without a player.
        val qc = queueCount ?: (player?.mediaItemCount ?: -1)

        val intent = Intent(KeeperHeartbeat.ACTION_PLAYER_HEARTBEAT).apply {
            setPackage(KeeperHeartbeat.KEEPER_PACKAGE)
            putExtra(KeeperHeartbeat.EXTRA_LANE, lane)
            putExtra(KeeperHeartbeat.EXTRA_STATE, state)
            putExtra(KeeperHeartbeat.EXTRA_MEDIA_ID, mediaId)
            putExtra(KeeperHeartbeat.EXTRA_POSITION, positionMs)
            putExtra(KeeperHeartbeat.EXTRA_DURATION, durationMs)
            putExtra(KeeperHeartbeat.EXTRA_TS, now)

            // extras
            putExtra("ex_stateCode", stateCode)
            putExtra("ex_isPlaying", isPlaying)
            putExtra("ex_playWhenReady", playWhenReady)
            putExtra("ex_queueCount", qc)
            blockKey?.let { putExtra("ex_blockKey", it) }
            current?.mediaMetadata?.title?.toString()?.let { putExtra("ex_mediaTitle", it) }
            inGap?.let { putExtra("ex_inGap", it) }
        }
        context.sendBroadcast(intent)
    }
}
