package kr.galrirel.player.api.request

/** 事件上报 */
data class EventReport(
    val event: String,
    val trigger: String,
    val desc: String,
) : ReportPayload()
