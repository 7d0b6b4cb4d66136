package kr.galrirel.player.monitor.data

/**
 * alive 페이로드. lane 이름별 값을 담는다.
 */
data class AliveData(
    val lanes: Map<String, Long> = emptyMap()                 // 예: {"recall": 1777533827671, ...}
)
