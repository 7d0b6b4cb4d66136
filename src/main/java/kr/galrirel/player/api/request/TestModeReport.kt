package kr.galrirel.player.api.request

/** 测试模式上报 */
data class TestModeReport(
    val testMode: Boolean,
) : ReportPayload()
