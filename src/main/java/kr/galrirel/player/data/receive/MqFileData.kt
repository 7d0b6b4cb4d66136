/*
 * Holds a file-list message parsed by Gson, with the same header fields as the command message;
 * Java serialization of an instance works only if every MediaFile in files is itself Serializable.
 */
package kr.galrirel.player.data.receive

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class MqFileData(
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

    var type: String = "file",

    val files: List<MediaFile> = emptyList()
) : Serializable {

}
