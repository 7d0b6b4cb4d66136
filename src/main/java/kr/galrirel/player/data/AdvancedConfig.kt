package kr.galrirel.player.data

/**
 * 고급 설정 데이터
 */
data class AdvancedConfig(
    val baseUrl: String = ""
)
