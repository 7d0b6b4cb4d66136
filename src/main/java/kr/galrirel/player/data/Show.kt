package kr.galrirel.player.data

/**
 * Defaults give empty start and end strings and no contents.
 */
data class Show (
    var start: String = "", // 방송 시작시간
    var end: String = "", // 방송 종료시간
    var list: List<ListItem> = listOf() // 프로그램 컨텐츠 목록
)
