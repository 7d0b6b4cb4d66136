/*
 * Routes a command received over the message queue by its normalized name. Most names are
 * forwarded to the keeper through KeeperBroadcastUtil. Log also starts a log upload, Update first
 * runs an update check and forwards its result, and SS forwards a screenshot filename. Results go
 * back through MqReportUtil as command reports keyed by the message uuid, but only the Log and SS
 * branches and the unknown-name fallback produce one here.
 */
package kr.galrirel.player.util.mq

import com.google.gson.Gson
import kr.galrirel.player.api.CallApi
import kr.galrirel.player.api.response.UpdateCheckResponse
import kr.galrirel.player.data.receive.MqCommandReceiveData
import kr.galrirel.player.util.LogUtil
import kr.galrirel.player.util.keeper.KeeperBroadcastUtil
import kr.galrirel.player.util.logUpdate

object MqCommandUtil {
    private val tag = MqCommandUtil::class.java.simpleName
    private val gson: Gson = Gson()

    /**
     * 명령어 분류 처리 함수
     */
    fun handleCommand(response: MqCommandReceiveData, responseJson: String) {
        // Matching ignores case and surrounding spaces, so " ss " becomes "SS" and hits the SS
        // branch. Each branch compares against the uppercased constant but forwards the constant
        // in its original case.
        val command = response.command.trim().uppercase()
        if (command.isEmpty()) {
            LogUtil.writeAppLog("[MqCommandUtil] empty command")
            return
        }

        when (command) {
            REBOOT.uppercase() -> {
                KeeperBroadcastUtil.sendKeeperCommandBroadcast(REBOOT, responseJson)
            }
            RESTART.uppercase() -> {
                KeeperBroadcastUtil.sendKeeperCommandBroadcast(RESTART, responseJson)
            }
            LOG.uppercase() -> {
                KeeperBroadcastUtil.sendKeeperCommandBroadcast(LOG, responseJson)

                // The report is sent from the logUpdate callback, so its success flag and failure
                // text reflect the upload result rather than the broadcast. On success the result
                // text is dropped and desc stays null.
                logUpdate { success, result ->
                    val failReason = if (success) null else result
                    createCommandReport(response, success, failReason)
                }
            }
            UPDATE.uppercase() -> {
                CallApi().updateCheck { data ->
                    LogUtil.writeAppLog("[MqCommandUtil] updateCheck response\n$data")
                    try {
                        // The parsed object is discarded. Parsing only checks that the body fits
                        // UpdateCheckResponse, and a parse error skips the update broadcast and is
                        // only logged.
                        gson.fromJson(data, UpdateCheckResponse::class.java)     // response 형식이 template 구조와 다를 경우를 대비
                        KeeperBroadcastUtil.sendKeeperUpdateBroadcast(responseJson, data)
                    } catch (e: Throwable) {
                        LogUtil.writeAppLog("[MqCommandUtil] updateCheck error: ${e.message}")
                    }
                }
            }
            KEEPER.uppercase() -> {
                try {
                    KeeperBroadcastUtil.sendKeeperCommandBroadcast(KEEPER, responseJson)
                } catch (e: Throwable) {
                    LogUtil.writeAppLog("[MqCommandUtil] keeper forward error: ${e.message}")
                }
            }
            SS.uppercase() -> {
                // A null or whitespace-only filename is treated as missing and answered with a
                // failed report instead of a broadcast.
                val filename = response.filename?.trim() ?: ""
                if (filename.isBlank()) {
                    LogUtil.writeAppLog("[MqCommandUtil] SS filename empty")
                    createCommandReport(response, false, "SS filename empty")
                    return
                }

                try {
                    // Unlike the other branches, the payload is the trimmed filename rather than
                    // the full received JSON, and the keeper command name is Screen, not SS.
                    KeeperBroadcastUtil.sendKeeperCommandBroadcast(SCREEN, filename)
                    createCommandReport(response)
                } catch (e: Throwable) {
                    LogUtil.writeAppLog("[MqCommandUtil] SS forward error: ${e.message}")
                    createCommandReport(response, false, e.message)
                }
            }

            else -> {
                LogUtil.writeAppLog("[MqCommandUtil] no handler: $command")
                createCommandReport(response, false, "no handler: $command")
            }
        }
    }

    /**
     * 명령 결과 리포트 생성
     */
    private fun createCommandReport(response: MqCommandReceiveData, success: Boolean = true, desc: String? = null) {
        // With a blank uuid the sender cannot match a report to its command, so none is sent.
        // Success defaults to true and desc to null for plain acknowledgements.
        if (response.uuid.isBlank()) {
            LogUtil.writeAppLog("[MqCommandUtil] command report skipped: uuid empty")
            return
        }
        MqReportUtil.sendCommandReport(
            response.uuid,
            success,
            response.event,
            response.by,
            desc,
        )
    }

    /**
     * 이벤트 리포트 생성
     */
    private fun createEventReport(event: String, trigger: String, desc: String? = null) {
        // Passes straight through to MqReportUtil.sendEventReport, which fills in the site, device
        // and time fields.
        MqReportUtil.sendEventReport(
            event,
            trigger,
            desc
        )
    }

    /**
     * These are the command names as forwarded to the keeper; incoming names are matched against
     * their uppercased forms.
     */
    const val REBOOT = "Reboot"
    const val RESTART = "Restart"
    const val KEEPER = "Keeper"
    const val LOG = "Log"
    const val UPDATE = "Update"
    const val SCREEN = "Screen"
    const val SS = "SS"
    const val FILE = "File"
}
