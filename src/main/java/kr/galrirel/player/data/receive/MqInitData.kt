/*
 * Holds an init message parsed with Gson, where SerializedName maps hyphenated JSON keys onto
 * properties; the nested signage-info, ss and file objects stay null when absent.
 */
package kr.galrirel.player.data.receive

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * All parameters have defaults, so Gson can use the no-arg constructor and keeps defaults for
 * missing keys. Because the class is Serializable, any non-null nested object must be Serializable
 * too.
 */
data class MqInitData(
    @SerializedName("site-ID")
    val siteID: String = "",
    @SerializedName("device-ID")
    val deviceID: String = "",
    val time: String = "",
    val timestamp: Long = 0L,
    val code: Int = 0,
    @SerializedName("message")
    val message: String? = null,
    @SerializedName("local-message")
    val localMessage: String? = null,
    val type: String = "init",
    @SerializedName("signage-info")
    val signageInfo: MqInfoData? = null,
    val ss: MqSsUploadData? = null,
    @SerializedName("file")
    val file: MqFileData? = null,
) : Serializable
