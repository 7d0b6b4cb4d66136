/*
 * Pauses the player for ten minutes. If it is then still current and no codec reboot is pending,
 * it clears the failure state and plays the next item.
 */
package kr.galrirel.player.fragment

import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.delay
import kr.galrirel.player.App

internal suspend fun recoverAfterPlayerErrorDelay(fragment: ChanFragment, p: ExoPlayer) {
    p.playWhenReady = false
    delay(10 * 60 * 1000L)

    if (fragment.player == p &&
        !App.isCodecRebootRequested
    ) {
        fragment.failedIds.clear()
        fragment.inCooldown = false
        p.seekToNextMediaItem()
        p.playWhenReady = true
        p.prepare()
    }
}
