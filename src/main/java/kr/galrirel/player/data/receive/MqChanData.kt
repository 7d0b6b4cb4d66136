/*
 * Carries one channel message that Gson reads from JSON: site and device IDs, time, code, texts
 * and a show list.
 */
package kr.galrirel.player.data.receive

import com.google.gson.annotations.SerializedName

/**
 * type defaults to chan. message and localMessage stay null when absent. type, chan and shows can
 * be reassigned after parsing.
 */
data class MqChanData(
    @SerializedName("site-ID") val siteID: String = "",
    @SerializedName("device-ID") val deviceID: String = "",
    val time: String = "",
    val timestamp: Long = 0L,
    val code: Int = 0,
    @SerializedName("message") val message: String? = null,
    @SerializedName("local-message") val localMessage: String? = null,
    var type: String = "chan",
    var chan: String = "",
    var shows: List<Show> = emptyList()
)
