/*
 * File list reply; here, unlike the others, code is a nullable string.
 */
package kr.galrirel.player.api.response

data class FileResponse(
    val code: String? = null,
    val message: String? = null,
    val local_message: String? = null,
    val files: List<MediaFile> = emptyList()
)
