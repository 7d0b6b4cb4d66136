/*
 * Serializable record of type, chan and cycleMins, which Gson maps from the JSON key cycle-mins.
 */
package kr.galrirel.player.data

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class CustomData(
    var type: String = "",
    var chan: String = "",
    @SerializedName("cycle-mins")
    var cycleMins: Int = 0
): Serializable
