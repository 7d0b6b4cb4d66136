package kr.galrirel.player.task

import kr.galrirel.player.App
import kr.galrirel.player.data.report.MqStatusReportData
import kr.galrirel.player.util.TimeUtil
import kr.galrirel.player.util.mq.MqReportUtil

/**
 * TimerService 의 10초 루프: 현재 화면, 재생, 다운로드 상태를 status 리포트로 보낸다.
 */
fun performStatusReportTask() {
    MqReportUtil.sendStatusReport(
        MqStatusReportData(
            siteID = App.rabbitMqSiteShortName,
            deviceID = App.deviceID,
            time = TimeUtil.createTime(),
            timestamp = TimeUtil.createTimestamp(),
            screen = App.currentScreen,
            play = App.playing,
            download = App.isDownloading,
            topmost = App.inMain
        )
    )
}
