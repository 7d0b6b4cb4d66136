/*
 * Holds one command message parsed by Gson; hyphenated JSON keys map through SerializedName, and
 * since every parameter has a default, Kotlin emits a no-arg constructor so absent keys keep these
 * defaults.
 */
package kr.galrirel.player.data.receive

import com.google.gson.annotations.SerializedName

data class MqCommandReceiveData(

    @SerializedName("site-ID")
    val siteID: String = "",

    @SerializedName("device-ID")
    val deviceID: String = "",

    val time: String = "",
    val timestamp: Long = 0,
    val code: Int = 0,

    @SerializedName("message")
    val message: String? = null,

    @SerializedName("local-message")
    val localMessage: String? = null,

    val type: String = "command",
    val command: String = "",
    val uuid: String = "",
    val event: String = "",
    val by: String = "",

    val filename: String? = null

)
