/*
 * Holds one playlist entry, mapped from the content-id and content-name keys. Missing keys leave
 * an id of 0, an empty name and paused set to false.
 */
package kr.galrirel.player.data.receive

import com.google.gson.annotations.SerializedName

data class MqShowContentData(
    @SerializedName("content-id")
    val contentId: Int = 0,
    @SerializedName("content-name")
    val contentName: String = "",
    val paused: Boolean = false,
)
