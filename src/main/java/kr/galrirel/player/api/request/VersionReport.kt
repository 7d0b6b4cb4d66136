package kr.galrirel.player.api.request

/** 版本号上报 */
data class VersionReport(
    val ver: String,
) : ReportPayload()
