/*
 * Flattens a report request into a string-keyed map: apiKey and deviceID only when non-null,
 * reportType always, plus the fields of whichever payload subtype is present.
 */
@file:JvmName("CurrentTimeRcvRequestKt")

package kr.galrirel.player.api.request

/**
 * 把请求体展开成字段 Map；测试模式下 reportType 额外加 1024。
 */
fun CurrentTimeRcvRequest.flatten(isTest: Boolean): Map<String, Any> = mutableMapOf<String, Any>().apply {
    apiKey?.let { put("apiKey", it) }
    deviceID?.let { put("deviceID", it) }
    // Test mode offsets the type by 1024, e.g. reportType 3 becomes 1027.
    put("reportType", reportType + if (isTest) 1024 else 0)
    when (val p = payload) {
        is ResultReport -> {
            put("event", p.event)
            put("result", p.result)
        }
        is EventReport -> {
            put("event", p.event)
            put("trigger", p.trigger)
            put("desc", p.desc)
        }
        is VersionReport -> put("ver", p.ver)
        is TestModeReport -> put("testMode", p.testMode)
        null -> { /* 无 payload，不展开任何字段 */ }
    }
}
