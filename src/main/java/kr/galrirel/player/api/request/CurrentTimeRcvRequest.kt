package kr.galrirel.player.api.request

/**
 * 上报请求体。
 *
 * payload=null 时只含 apiKey / deviceID / reportType。
 *
 * 不同 reportType 的 payload 不一样，扩展函数 [flatten] 会根据 payload
 * 把对应字段展开到顶层。
 */
data class CurrentTimeRcvRequest(
    val apiKey: String? = null,
    val deviceID: String? = null,
    val reportType: Int = 0,
    val payload: ReportPayload? = null,
)
