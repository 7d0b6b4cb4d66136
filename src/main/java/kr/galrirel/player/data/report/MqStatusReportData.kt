/*
 * Carries a status report that Gson writes as JSON, with hyphenated site and device keys and the
 * type preset to status.
 */
package kr.galrirel.player.data.report

import com.google.gson.annotations.SerializedName

data class MqStatusReportData(
    @SerializedName("site-ID") val siteID: String = "",
    @SerializedName("device-ID") val deviceID: String = "",
    val time: String = "",
    val timestamp: Long = 0,
    val type: String = "status",
    val screen: String = "",
    val play: Boolean = false,
    val download: Boolean = false,
    val ss: Boolean = false,
    val topmost: Boolean = false
)
