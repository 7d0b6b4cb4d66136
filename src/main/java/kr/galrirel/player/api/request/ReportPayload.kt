package kr.galrirel.player.api.request

/** 上报请求附带的负载，具体字段由各子类决定。 */
sealed class ReportPayload
