/*
 * Restarts playback at the next item, but only on the fragment's current player and when no codec
 * reboot is requested.
 */
package kr.galrirel.player.fragment

import androidx.media3.exoplayer.ExoPlayer
import kr.galrirel.player.App

internal fun recoverPlayerIfCurrent(fragment: ChanFragment, p: ExoPlayer) {
    if (fragment.player == p &&
        !App.isCodecRebootRequested
    ) {
        p.seekToNextMediaItem()
        p.playWhenReady = true
        p.prepare()
    }
}
