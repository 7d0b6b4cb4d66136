/*
 * Loads a rebuilt queue. If no player exists it creates one; otherwise it replaces the player's
 * items and keeps the old play-when-ready state.
 */
package kr.galrirel.player.fragment

internal fun resumePlaylist(
    fragment: ChanFragment,
    oldIdsSnapshot: List<Int>,
    ioResult: ChanFragment.QueueBuildResult,
    oldIndex: Int,
    oldPos: Long,
    oldPwr: Boolean
) {
    val p = fragment.player
    val resumeIndex = fragment.computeResumeIndex(
        oldIds = oldIdsSnapshot,
        newIds = ioResult.selectedIds,
        oldIndex = oldIndex
    )
    // The old position survives only if the resume index holds the same id that was playing.
    // Otherwise playback starts at 0, as it also does for an out-of-range old index.
    val resumePos = oldIdsSnapshot
        .getOrNull(oldIndex)
        ?.let { oldId ->
            if (ioResult.selectedIds.getOrNull(resumeIndex) == oldId) oldPos else 0L
        } ?: 0L
    
    if (p == null) {
        fragment.initializePlayer(
            ioResult.selectedMediaItems,
            ioResult.lane,
        )
    } else {
        p.setMediaItems(ioResult.selectedMediaItems, resumeIndex, resumePos)
        fragment.applyScalingForResizeMode(p, fragment.layoutData?.resize)
        p.prepare()
        p.playWhenReady = oldPwr
    }
}
