/*
 * Optional media metadata: media_type alone is non-null and defaults to an empty string, while the
 * other fields default to null.
 */
package kr.galrirel.player.api.response

data class Property(
    val content_name: String? = null,
    val media_type: String = "",
    val resolution: String? = null,
    val duration: Long? = null,
    val duration_millis: Double? = null
)
