package kr.galrirel.player.data.report

import com.google.gson.annotations.SerializedName

/** MQ 데이터 요청 DTO */
data class MqRequestReportData(
    @SerializedName("site-ID")   val siteID: String = "",
    @SerializedName("device-ID") val deviceID: String = "",
    val time: String = "",
    val timestamp: Long = 0L,
    val type: String = "request",
    val what: String = "",
    val chan: String? = null
)
