package kr.galrirel.player.task

import kr.galrirel.player.App
import kr.galrirel.player.data.report.MqTouchReportData
import kr.galrirel.player.util.TimeUtil
import kr.galrirel.player.util.mq.MqReportUtil

/**
 * TimerService 의 50초 루프: 단말이 살아 있음을 touch 리포트로 알린다.
 */
fun performTouchReportTask() {
    MqReportUtil.sendTouchReport(
        MqTouchReportData(
            siteID = App.rabbitMqSiteShortName,
            deviceID = App.deviceID,
            time = TimeUtil.createTime(),
            timestamp = TimeUtil.createTimestamp()
        )
    )
}
