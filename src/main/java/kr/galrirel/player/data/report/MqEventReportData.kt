package kr.galrirel.player.data.report

import com.google.gson.annotations.SerializedName

/** MQ 이벤트 전송 DTO */
data class MqEventReportData(
    @SerializedName("site-ID")   val siteID: String = "",
    @SerializedName("device-ID") val deviceID: String = "",
    val time: String = "",
    val timestamp: Long = 0L,
    val type: String = "event-report",
    val event: String = "",
    val trigger: String = "",
    val desc: String? = null
)
