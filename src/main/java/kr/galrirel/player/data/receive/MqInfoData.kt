/*
 * Holds a signage-info message parsed by Gson: shared header fields plus tags, ss-folder and
 * ss-filename, and the layout and custom entries.
 */
package kr.galrirel.player.data.receive

import com.google.gson.annotations.SerializedName

import java.io.Serializable

import kr.galrirel.player.data.CustomData
import kr.galrirel.player.data.LayoutData

/**
 * Fields are var and the lists are mutable ArrayLists, so holders can edit the parsed message in
 * place; serializing it needs LayoutData and CustomData to be Serializable.
 */
data class MqInfoData(

    @SerializedName("site-ID") val siteID: String = "",
    @SerializedName("device-ID") val deviceID: String = "",
    val time: String = "",
    val timestamp: Long = 0,
    val code: Int = 0,
    @SerializedName("message") val message: String? = null,
    @SerializedName("local-message") val localMessage: String? = null,
    var type: String = "signage-info",
    var tags: String = "",
    @SerializedName("ss-folder") var ssFolder: String = "",
    @SerializedName("ss-filename") var ssFilename: String = "",
    var layouts: ArrayList<LayoutData> = arrayListOf<LayoutData>(),
    var customs: ArrayList<CustomData> = arrayListOf<CustomData>()

) : Serializable
