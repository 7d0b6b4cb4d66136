/*
 * Holds the keeper mode settings that KeeperModeUtil parses from keeper.json; only
 * screenCaptureRunning is non-null.
 */
package kr.galrirel.player.data

data class KeeperModeData(
    val monitoringMode: String? = null,
    val screenCaptureMode: String? = null,
    val screenCaptureUrl: String? = null,
    val screenCaptureInterval: Int? = null,
    val screenCaptureRunning: Boolean = false
)
