/*
 * Version report for Gson, pairing an app value with its version string; type defaults to version.
 */
package kr.galrirel.player.data.report

import com.google.gson.annotations.SerializedName

data class MqVersionReportData(
    @SerializedName("site-ID") val siteID: String = "",
    @SerializedName("device-ID") val deviceID: String = "",
    val time: String = "",
    val timestamp: Long = 0,
    val type: String = "version",
    val app: String = "",
    val ver: String = ""
)
