/*
 * List entry that needs only content_id; the name defaults to empty and paused to null.
 */
package kr.galrirel.player.api.response

data class ListItem(
    var content_id: Int,
    var content_name: String = "",
    var paused: Boolean? = null
)
