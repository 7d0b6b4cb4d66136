/*
 * Status code, two messages and a show list; every field has a default.
 */
package kr.galrirel.player.api.response

data class ChannelResponse(
    var code: Int? = null,
    var message: String? = null,
    var local_message: String? = null,
    var shows: List<Show> = emptyList()
)
