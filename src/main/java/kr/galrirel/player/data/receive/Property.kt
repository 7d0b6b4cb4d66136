/*
 * Describes one content item's media properties, read from JSON whose dashed keys map to fields
 * through SerializedName.
 */
package kr.galrirel.player.data.receive

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Only mediaType is non-null, and it defaults to empty. Duration and durationMillis stay null when
 * their keys are absent, so callers must check which one is present.
 */
data class Property(

    @SerializedName("content-name")
    val contentName: String? = null,                                         //optional

    @SerializedName("media-type")
    val mediaType: String = "",                                         // string

    val resolution: String? = null,                                     // string, optional

    val duration: Long? = null,                                        // optional

    @SerializedName("duration-millis")
    val durationMillis: Double? = null,                                 // optional

) : Serializable
