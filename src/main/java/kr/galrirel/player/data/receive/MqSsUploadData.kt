/*
 * Holds one message payload whose dashed JSON keys map to fields through Gson's SerializedName and
 * which can be written by Java serialization. Every field has a default, so keys missing from the
 * JSON keep that default.
 */
package kr.galrirel.player.data.receive

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Because every parameter has a default, Kotlin also generates a no-argument constructor. Absent
 * keys keep values such as type "ss", and the until fields stay null.
 */
data class MqSsUploadData(
    @SerializedName("site-ID")                                  val siteID        : String = "",    // dash 필드 → @SerializedName
    @SerializedName("device-ID")                                val deviceID      : String = "",    // dash 필드 → @SerializedName

    val time        : String        = "",
    val timestamp   : Long          = 0L,

    val code        : Int           = 0,
    @SerializedName("message")
    val message     : String?       = null,
    @SerializedName("local-message")
    val localMessage: String?       = null,

    val type        : String        = "ss",
    val upload      : Boolean       = false,

    val by          : String? = null,

    @SerializedName("until-time")
    val untilTime: String? = null,

    @SerializedName("until-timestamp")
    val untilTimestamp: Long? = null,
) : Serializable
