/*
 * Holds one received list entry, with Gson mapping hyphenated JSON keys onto the properties.
 */
package kr.galrirel.player.data.receive

import com.google.gson.annotations.SerializedName

/**
 * paused is mutable and stays null unless the JSON or later code sets it.
 */
data class ListItem(
    @SerializedName("content-id") val contentId: Int = 0,
    @SerializedName("content-name") val contentName: String = "",
    var paused: Boolean? = null
)
