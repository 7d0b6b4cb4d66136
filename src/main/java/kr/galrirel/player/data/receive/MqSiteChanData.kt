/*
 * Holds a site channel message. The chans and welcomes lists default to empty when their keys are
 * missing, and code defaults to -1 rather than 0.
 */
package kr.galrirel.player.data.receive

import com.google.gson.annotations.SerializedName

/**
 * The localMessage value is read from the underscored key local_message, while MqInitData uses
 * local-message.
 */
data class MqSiteChanData(
    val code: Int = -1,
    val message: String = "",
    @SerializedName("local_message")
    val localMessage: String = "",
    @SerializedName("site-ID")
    val siteId: String = "",
    val timestamp: Long = 0,
    val time: String = "",
    val type: String = "",
    val chans: List<MqChanData> = listOf(),
    val welcomes: List<MqWelcomeData> = listOf(),
)
