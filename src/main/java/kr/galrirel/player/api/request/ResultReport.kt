package kr.galrirel.player.api.request

/** 结果上报 */
data class ResultReport(
    val event: String,
    val result: String,
) : ReportPayload()
