/*
 * Touch report for Gson, with the shared site, device and time fields and type preset to touch.
 */
package kr.galrirel.player.data.report

import com.google.gson.annotations.SerializedName

data class MqTouchReportData(
    @SerializedName("site-ID") val siteID: String = "",
    @SerializedName("device-ID") val deviceID: String = "",
    val time: String = "",
    val timestamp: Long = 0,
    val type: String = "touch"
)
