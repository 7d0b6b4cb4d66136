/*
 * Waits for every lane in a prepared set to report alive, then sends a single keeper alive-ready
 * broadcast. prepare must run first: it resets all state and prunes the alive file down to the new
 * lanes. markAlive records trimmed lane names and ignores any lane outside the set.
 */
package kr.galrirel.player.monitor

import kr.galrirel.player.util.LogUtil
import kr.galrirel.player.util.keeper.KeeperBroadcastUtil

object AliveReadyManager {

    private val targetLanes = mutableSetOf<String>()
    private val readyLanes = mutableSetOf<String>()

    private var aliveReadySent = false

    @Synchronized
    fun prepare(lanes: Collection<String>) {
        targetLanes.clear()
        readyLanes.clear()
        aliveReadySent = false

        targetLanes.addAll(
            lanes
                .map { it.trim() }
                .filter { it.isNotBlank() }
        )

        AliveFileUtil.retainLanes(targetLanes)

        LogUtil.writeAppLog(
            "[ALIVE_READY] prepared lanes=$targetLanes"
        )
    }

    @Synchronized
    fun markAlive(lane: String) {

        // Once the broadcast has gone out, later reports are ignored until prepare clears this
        // flag.
        if (aliveReadySent) return

        val normalizedLane = lane.trim()

        if (normalizedLane.isBlank()) return

        if (normalizedLane !in targetLanes) {
            LogUtil.writeAppLog(
                "[ALIVE_READY] ignored lane=$normalizedLane targets=$targetLanes"
            )
            return
        }

        readyLanes.add(normalizedLane)

        LogUtil.writeAppLog(
            "[ALIVE_READY] lane ready=$normalizedLane " +
                    "ready=$readyLanes target=$targetLanes"
        )

        if (targetLanes.isEmpty()) return
        // Example: with targets {A, B}, a report from A alone leaves B missing, so the method
        // returns here. A later report from B completes the set and triggers the broadcast.
        if (!readyLanes.containsAll(targetLanes)) return

        aliveReadySent = true

        KeeperBroadcastUtil.sendKeeperAliveReadyBroadcast()

        LogUtil.writeAppLog(
            "[ALIVE_READY] all lanes ready lanes=$targetLanes"
        )
    }
}
