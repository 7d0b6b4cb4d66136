package kr.galrirel.player.data.report

import com.google.gson.annotations.SerializedName

/** MQ 커맨드 결과 전송 DTO */
data class MqCommandReportData(
    @SerializedName("site-ID")   val siteID: String = "",
    @SerializedName("device-ID") val deviceID: String = "",
    val time: String = "",
    val timestamp: Long = 0L,
    val type: String = "command-report",
    val uuid: String = "",
    val success: Boolean = false,
    val event: String? = null,
    val by: String? = null,
    val desc: String? = null
)
