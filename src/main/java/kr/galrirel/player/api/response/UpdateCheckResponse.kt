/*
 * Update-check reply with status, messages, a url, a Long file size and a hash, all non-null.
 */
package kr.galrirel.player.api.response

data class UpdateCheckResponse(
    val code: Int = 0,
    val message: String = "",
    val local_message: String = "",
    val url: String = "",
    val file_size: Long = 0L,
    val hash: String = ""
)
