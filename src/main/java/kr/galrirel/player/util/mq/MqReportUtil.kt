/*
 * Builds the report messages this device publishes and hands them to the RabbitMQ producer. Each
 * builder fills a report data class with the site short name and device ID from App, a timestamp
 * and time from TimeUtil, and a fixed type string, then calls sendReport. sendReport serializes
 * the object with Gson and stores it through MessageFileUtil with its type, plus the what field
 * for request reports. It then asks RabbitAmqpProducer to send pending messages and relays each
 * resulting log line to onReportSent. Every public function catches Exception and only logs it, so
 * callers never see a failed report.
 */
package kr.galrirel.player.util.mq

import android.util.Log
import com.google.gson.Gson
import kr.galrirel.player.App
import kr.galrirel.player.data.report.MqCommandReportData
import kr.galrirel.player.data.report.MqEventReportData
import kr.galrirel.player.data.report.MqLifeCycleReportData
import kr.galrirel.player.data.report.MqRequestReportData
import kr.galrirel.player.data.report.MqStatusReportData
import kr.galrirel.player.data.report.MqTouchReportData
import kr.galrirel.player.data.report.MqVersionReportData
import kr.galrirel.player.rabbitmq.RabbitAmqpProducer
import kr.galrirel.player.util.MessageFileUtil
import kr.galrirel.player.util.TimeUtil

object MqReportUtil {
    private val tag = MqReportUtil::class.java.simpleName

    /**
     * Optional listener for the producer's log text; when null the text is discarded. It is one
     * shared slot, so assigning it replaces any earlier listener.
     */
    var onReportSent: ((String) -> Unit)? = null
    private val gson: Gson = Gson()

    /**
     * 상태 리포트를 전송하는 함수
     */
    fun sendStatusReport(report: MqStatusReportData) {
        // Status and touch reports arrive already built by the caller, so no site, device or time
        // fields are filled here.
        try {
            sendReport(report)
        } catch (e: Exception) {
            Log.e(tag, "status report error: ${e.message}")
        }
    }

    /**
     * 터치 리포트를 전송하는 함수
     */
    fun sendTouchReport(report: MqTouchReportData) {
        try {
            sendReport(report)
        } catch (e: Exception) {
            Log.e(tag, "touch report error: ${e.message}")
        }
    }

    /**
     * 명령 리포트를 전송하는 함수
     */
    fun sendCommandReport(uuid: String = "", success: Boolean = true, event: String? = null, by: String? = null, desc: String? = null) {
        try {
            // The uuid, event and by values come from the received command (see MqCommandUtil),
            // which lets the sender pair this report with its command. An empty uuid is still sent
            // as given.
            val report = MqCommandReportData(
                siteID = App.rabbitMqSiteShortName,
                deviceID = App.deviceID,
                timestamp = TimeUtil.createTimestamp(),
                time = TimeUtil.createTime(),
                type = "command-report",
                uuid = uuid,
                success = success,
                event = event,
                by = by,
                desc = desc
            )

            sendReport(report)
        } catch (e: Exception) {
            Log.e(tag, "command report error: ${e.message}")
        }
    }

    /**
     * 이벤트 리포트를 전송하는 함수
     */
    fun sendEventReport(event: String = "", trigger: String = "", desc: String? = null) {
        try {
            // The fixed type string "event-report" is also what sendReport reads back and stores
            // alongside the JSON.
            val report = MqEventReportData(
                siteID = App.rabbitMqSiteShortName,
                deviceID = App.deviceID,
                timestamp = TimeUtil.createTimestamp(),
                time = TimeUtil.createTime(),
                type = "event-report",
                event = event,
                trigger = trigger,
                desc = desc
            )

            sendReport(report)
        } catch (e: Exception) {
            Log.e(tag, "event report error: ${e.message}")
        }
    }

    /**
     * 버전 리포트를 전송하는 함수
     */
    fun sendVersionReport(app: String = "", ver: String = "") {
        try {
            val report = MqVersionReportData(
                siteID = App.rabbitMqSiteShortName,
                deviceID = App.deviceID,
                timestamp = TimeUtil.createTimestamp(),
                time = TimeUtil.createTime(),
                type = "version",
                app = app,
                ver = ver
            )

            sendReport(report)
        } catch (e: Exception) {
            Log.e(tag, "version report error: ${e.message}")
        }
    }

    /**
     * 요청 리포트를 전송하는 함수
     */
    fun sendRequestReport(what: String = "", chan: String? = null) {
        try {
            // chan is nullable and passed through as is; Gson omits null fields from its JSON by
            // default.
            val report = MqRequestReportData(
                siteID = App.rabbitMqSiteShortName,
                deviceID = App.deviceID,
                timestamp = TimeUtil.createTimestamp(),
                time = TimeUtil.createTime(),
                type = "request",
                what = what,
                chan = chan
            )

            sendReport(report)
        } catch (e: Exception) {
            Log.e(tag, "request report error: ${e.message}")
        }
    }

    /**
     * 라이프 사이클 리포트를 전송하는 함수
     */
    fun sendLifeCycleReport(app: String = "", event: String = "", trigger: String = "") {
        try {
            val report = MqLifeCycleReportData(
                siteID = App.rabbitMqSiteShortName,
                deviceID = App.deviceID,
                timestamp = TimeUtil.createTimestamp(),
                time = TimeUtil.createTime(),
                type = "life-cycle",
                app = app,
                event = event,
                trigger = trigger
            )

            sendReport(report)
        } catch (e: Exception) {
            Log.e(tag, "life cycle report error: ${e.message}")
        }
    }


    /**
     * 생성된 리포트를 전송하는 함수
     */
    private fun sendReport(report: Any) {
        // Nothing here is inside a try block, so a serialization, storage or producer error
        // propagates to the calling send function's catch.
        val json = gson.toJson(report)

        // The type is read from the concrete class. Any class not listed here gives a null type to
        // saveMessage.
        val type = when (report) {
            is MqCommandReportData -> report.type
            is MqEventReportData -> report.type
            is MqVersionReportData -> report.type
            is MqRequestReportData -> report.type
            is MqLifeCycleReportData -> report.type
            is MqTouchReportData -> report.type
            else -> null
        }

        // request report는 what까지 저장
        val what = if (report is MqRequestReportData) report.what else null

        // The report is written through MessageFileUtil before the producer is called, and the
        // producer is asked to send pending messages rather than being handed this report
        // directly.
        MessageFileUtil.saveMessage(json, type, what)
        // The callback's first argument is ignored; only its log text is forwarded.
        RabbitAmqpProducer.sendPendingMessages { _, log ->
            onReportSent?.invoke(log)
        }

        Log.d(tag, "report created: $json")
    }
}
