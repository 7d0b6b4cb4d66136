package kr.galrirel.player.fragment

import kotlinx.coroutines.delay

internal suspend fun ChanFragment.runPlaybackAnomalyWatchdog(
    watchdogDurationMs: Long,
    contentId: Int
) {
    delay(watchdogDurationMs)
    val p = player ?: return
    val currentIndex = p.currentMediaItemIndex
    val currentContentId = currentSelectedIds.getOrNull(currentIndex) ?: return
    val watchdogContentId = playbackAnomalyWatchdogContentId ?: return
    // Both the armed id and the playing id must still match, so a stale watchdog never fires after
    // playback moves on.
    if (watchdogContentId != contentId || currentContentId != contentId) return
    // A lane paused for the weather is not stuck; the queue restart after the weather arms a new
    // watchdog.
    if (weatherRequestLocked && !p.playWhenReady) return
    handlePlaybackAnomalyDetected(contentId)
}
