/*
 * Action, target package and extra keys for the heartbeat broadcast; the receiving side must read
 * extras with these exact keys.
 */
package kr.galrirel.player.util

object KeeperHeartbeat {
    const val ACTION_PLAYER_HEARTBEAT = "kr.galrirel.player.HEARTBEAT"
    const val KEEPER_PACKAGE = "kr.galrirel.keeper"
    const val EXTRA_LANE = "lane"
    const val EXTRA_STATE = "state"        // "playing", "buffering", "idle", ...
    const val EXTRA_MEDIA_ID = "mediaId"
    const val EXTRA_POSITION = "position"  // ms
    const val EXTRA_DURATION = "duration"  // ms
    const val EXTRA_TS = "ts"              // epoch ms
}
