/*
 * Describes one received media file. Gson maps its hyphenated JSON keys onto properties and fills
 * the nested Op and Property objects.
 */
package kr.galrirel.player.data.receive

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Every parameter has a default, so missing keys give empty strings or zero. Java serialization of
 * an instance also needs Op and Property to be serializable.
 */
data class MediaFile(
    @SerializedName("content-id") val contentId: Int = 0,
    @SerializedName("valid-method") val validMethod: String = "",
    val url: String = "",
    val hash: String = "",
    @SerializedName("file-size") val fileSize: Long = 0L,
    @SerializedName("local-filename") val localFilename: String = "",
    val tags: String = "",
    @SerializedName("op-hours") val opHours: String = "",
    @SerializedName("op-period") val opPeriod: Op = Op(),
    val properties: Property = Property()
) : Serializable
