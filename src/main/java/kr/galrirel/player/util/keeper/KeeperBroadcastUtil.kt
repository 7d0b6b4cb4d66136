/*
 * Builds broadcast intents for the keeper package, stamps each with the player version, sends it
 * through App.context() and then writes an app log line. The command-style calls name the keeper's
 * CommandReceiver explicitly, use the KEEPER_COMMAND action and tell requests apart by their
 * "command" and "trigger" extras. Config-ready, layout-changed and alive-ready set only the
 * package and carry their own action strings, so delivery depends on which receivers in that
 * package are registered for those actions. No state is kept between calls.
 */
package kr.galrirel.player.util.keeper

import android.content.Intent

import kr.galrirel.player.App
import kr.galrirel.player.data.receive.MqSsUploadData
import kr.galrirel.player.util.LogUtil

object KeeperBroadcastUtil {

    private const val tag = "KeeperBroadcastUtil"
    const val ACTION_KEEPER_COMMAND = "KEEPER_COMMAND"

    /**
     * 키퍼에 커맨드 전송 (공통)
     */
    fun sendKeeperCommandBroadcast(command: String, responseJson: String) {
        val intent = Intent()
        // Naming the component makes the intent explicit, so Android delivers it to this receiver
        // alone, whatever its intent filters say.
        intent.setClassName("kr.galrirel.keeper.v2", "kr.galrirel.keeper.v2.receiver.CommandReceiver")
        intent.action = ACTION_KEEPER_COMMAND
        // The response is passed on as the raw JSON string the caller gives and is not parsed
        // here.
        intent.putExtra("response", responseJson)
        intent.putExtra("command", command)
        // Every broadcast from this object carries the same "version" extra: "galrirel_player_"
        // followed by App.VERSION_NAME().
        intent.putExtra("version", "galrirel_player_${App.VERSION_NAME()}")
        // sendBroadcast only queues the intent, so the log line that follows records the send, not
        // delivery.
        App.context().sendBroadcast(intent)
        LogUtil.writeAppLog("[$tag] $command")
    }

    /**
     * SS_UPLOAD 전용 브로드캐스트
     * 키퍼로 업로드여부 전달.
     */
    fun sendKeeperSsUploadBroadcast(response: MqSsUploadData) {
        val intent = Intent()
        intent.setClassName("kr.galrirel.keeper.v2", "kr.galrirel.keeper.v2.receiver.CommandReceiver")
        intent.action = ACTION_KEEPER_COMMAND

        intent.putExtra("command", "SS_UPLOAD")
        // ss_upload is always set, so the receiver can tell a refusal apart from an allowed upload
        // that has no other extras.
        intent.putExtra("ss_upload", response.upload)

        // 업로드 허용일 때만 file/folder 등 포함 (값이 없으면 빈문자열)
        if (response.upload) {
            intent.putExtra("file_name", App.latestSsFileName.orEmpty())
            intent.putExtra("folder_name", App.latestSsFolder.orEmpty())
            // These three extras are added only when non-null, so the receiver sees a missing key
            // rather than a null value.
            response.untilTime?.let { intent.putExtra("until_time", it) }
            response.untilTimestamp?.let { intent.putExtra("until_timestamp", it) }
            response.by?.let { intent.putExtra("by", it) }
        }

        // version은 공통으로
        intent.putExtra("version", "galrirel_player_${App.VERSION_NAME()}")
        App.context().sendBroadcast(intent)
        // Only the upload flag is logged; the file, folder and until values are not.
        LogUtil.writeAppLog("[$tag] SS_UPLOAD upload=${response.upload}")
    }

    /**
     * Update 커맨드 전송
     */
    fun sendKeeperUpdateBroadcast(responseJson: String, updateData: String) {
        val intent = Intent()
        intent.setClassName("kr.galrirel.keeper.v2", "kr.galrirel.keeper.v2.receiver.CommandReceiver")
        intent.action = ACTION_KEEPER_COMMAND
        intent.putExtra("response", responseJson)
        intent.putExtra("command", "Update")
        intent.putExtra("version", "galrirel_player_${App.VERSION_NAME()}")
        // updateData goes out as an opaque string, and the log line leaves its contents out.
        intent.putExtra("updateData", updateData)
        App.context().sendBroadcast(intent)
        LogUtil.writeAppLog("[$tag] Update updateData")
    }

    /**
     * 최초 설정 준비 완료 브로드캐스트
     */
    fun sendKeeperConfigReadyBroadcast() {
        val intent = Intent()
        // Only the package is set, not a class, so the action string alone decides which receiver
        // in the keeper package handles it.
        intent.setPackage("kr.galrirel.keeper.v2")
        intent.action = "kr.galrirel.player.CONFIG_READY"
        intent.putExtra("version", "galrirel_player_${App.VERSION_NAME()}")
        App.context().sendBroadcast(intent)
        LogUtil.writeAppLog("[$tag] CONFIG_READY")
    }

    /**
     * 레이아웃 변경 브로드캐스트
     */
    fun sendKeeperLayoutChangedBroadcast() {
        val intent = Intent()
        intent.setPackage("kr.galrirel.keeper.v2")
        intent.action = "kr.galrirel.player.KEEPER_LAYOUT_CHANGED"
        intent.putExtra("version", "galrirel_player_${App.VERSION_NAME()}")
        App.context().sendBroadcast(intent)
        LogUtil.writeAppLog("[$tag] KEEPER_LAYOUT_CHANGED")
    }

    /**
     * codec reboot 요청 브로드캐스트
     * - 기존 Reboot 경로를 재사용해 explicit CommandReceiver 로 전달
     * - trigger 값으로 일반 Reboot와 구분
     */
    fun sendKeeperCodecRebootBroadcast() {
        val intent = Intent()
        // 기존 Reboot 경로와 동일 receiver를 사용하되 trigger만 분리
        intent.setClassName("kr.galrirel.keeper.v2", "kr.galrirel.keeper.v2.receiver.CommandReceiver")
        intent.action = ACTION_KEEPER_COMMAND
        intent.putExtra("command", "Reboot")
        // The response extra is the four-letter string "null", not a missing extra.
        intent.putExtra("response", "null")
        // A Reboot sent through sendKeeperCommandBroadcast carries no trigger extra, so this value
        // is what marks a codec-error reboot for the shared receiver.
        intent.putExtra("trigger", "video_codec_error")
        intent.putExtra("version", "galrirel_player_${App.VERSION_NAME()}")
        App.context().sendBroadcast(intent)
        LogUtil.writeAppLog("[$tag] codec reboot broadcast sent | trigger=video_codec_error")
    }

    /**
     * Keeper 실행 체크용 ready 브로드캐스트
     */
    fun sendKeeperAliveReadyBroadcast() {
        val intent = Intent()
        intent.setPackage("kr.galrirel.keeper.v2")
        intent.action = "kr.galrirel.player.ALIVE_READY"
        intent.putExtra("version", "galrirel_player_${App.VERSION_NAME()}")
        App.context().sendBroadcast(intent)
        LogUtil.writeAppLog("[$tag] ALIVE_READY")
    }

    /**
     * 재생 이상 감지 브로드캐스트
     * - 기존 커맨드 경로를 재사용하고 trigger로 구분한다.
     */
    fun sendKeeperPlaybackAnomalyBroadcast(command: String) {
        val intent = Intent()
        intent.setClassName("kr.galrirel.keeper.v2", "kr.galrirel.keeper.v2.receiver.CommandReceiver")
        intent.action = ACTION_KEEPER_COMMAND
        // The caller picks the command; apart from that, the intent has the same shape as the
        // codec reboot, with a playback_anomaly trigger.
        intent.putExtra("command", command)
        intent.putExtra("response", "null")
        intent.putExtra("trigger", "playback_anomaly")
        intent.putExtra("version", "galrirel_player_${App.VERSION_NAME()}")
        App.context().sendBroadcast(intent)
        LogUtil.writeAppLog("[$tag] playback anomaly broadcast sent | command=$command | trigger=playback_anomaly")
    }


}
