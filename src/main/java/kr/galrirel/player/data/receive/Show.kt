package kr.galrirel.player.data.receive

/**
 * 방송 시간, 방송할 콘텐츠 리스트
 */
data class Show(
    var start: String = "",
    var end: String = "",
    var list: List<ListItem> = emptyList()
)
