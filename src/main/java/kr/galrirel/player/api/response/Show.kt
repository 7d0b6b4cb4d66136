/*
 * Mutable holder of start and end strings plus a list of ListItem entries, all empty by default.
 */
package kr.galrirel.player.api.response

data class Show(
    var start: String = "",
    var end: String = "",
    var list: List<ListItem> = emptyList()
)
