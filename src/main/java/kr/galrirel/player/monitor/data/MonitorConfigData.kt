package kr.galrirel.player.monitor.data

/**
 * Monitor 설정 데이터
 */
data class MonitorConfigData(
    val monitoringMode: String = "off",
    val screenCaptureMode: String = "off",
    val screenCaptureUrl: String = "",
    val screenCaptureInterval: Int = 30,
    val screenCaptureRunning: Boolean = false
)
