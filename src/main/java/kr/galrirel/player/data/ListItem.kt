package kr.galrirel.player.data

/**
 * content_id has no default, so every construction must supply it.
 */
data class ListItem (
    var content_id: Int, // 컨텐츠 ID
    var content_name: String = "", // 컨텐츠 이름
    var paused: Boolean? = null // 전시중지 여부
)
