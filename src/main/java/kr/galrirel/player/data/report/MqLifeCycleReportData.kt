package kr.galrirel.player.data.report

import com.google.gson.annotations.SerializedName

/** MQ 라이프사이클 보고 DTO */
data class MqLifeCycleReportData(
    @SerializedName("site-ID")   val siteID: String = "",
    @SerializedName("device-ID") val deviceID: String = "",
    val time: String = "",
    val timestamp: Long = 0L,
    val type: String = "life-cycle",
    val app: String = "",
    val event: String = "",
    val trigger: String = ""
)
