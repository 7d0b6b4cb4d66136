/*
 * Holds a status code, two messages and shows, which default to an empty list.
 */
package kr.galrirel.player.data

data class ChannelData (
    var code: Int? = null,
    var message: String? = null,
    var local_message: String? = null,
    var shows: List<Show> = listOf()
)
