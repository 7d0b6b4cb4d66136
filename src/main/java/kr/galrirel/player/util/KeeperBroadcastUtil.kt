/*
 * Sends explicit broadcasts from the player to the keeper.v2 package and writes one app-log line
 * after each send. Every intent carries a version extra built from App.VERSION_NAME. The
 * command-style messages (generic command, SS_UPLOAD, Update and codec Reboot) name the
 * CommandReceiver class directly and use the KEEPER_COMMAND action. The config-ready and
 * layout-changed notices only restrict delivery to the package and rely on their own action
 * strings. No state is kept between calls; each method builds a fresh Intent.
 */
package kr.galrirel.player.util

import android.content.Intent
import kr.galrirel.player.App
import kr.galrirel.player.data.receive.MqSsUploadData

object KeeperBroadcastUtil {

    private const val tag = "KeeperBroadcastUtil"
    const val ACTION_KEEPER_COMMAND = "KEEPER_COMMAND"

    /**
     * Passes the caller's command name and response JSON through unchanged; the log line records
     * only the command, not the response.
     */
    fun sendKeeperCommandBroadcast(command: String, responseJson: String) {
        val intent = Intent().apply {
            setClassName("kr.galrirel.keeper.v2", "kr.galrirel.keeper.v2.receiver.CommandReceiver")
            action = ACTION_KEEPER_COMMAND
            putExtra("response", responseJson)
            putExtra("command", command)
            putExtra("version", "galrirel_player_" + App.VERSION_NAME())
        }

        App.context().sendBroadcast(intent)
        LogUtil.writeAppLog("[$tag] $command")
    }

    fun sendKeeperSsUploadBroadcast(response: MqSsUploadData) {
        val intent = Intent().apply {
            setClassName("kr.galrirel.keeper.v2", "kr.galrirel.keeper.v2.receiver.CommandReceiver")
            action = ACTION_KEEPER_COMMAND
            putExtra("command", "SS_UPLOAD")
            putExtra("ss_upload", response.upload)
            // Only when upload is true are the file and folder names and the optional until and by
            // fields attached. Missing latest names are sent as empty strings, while null
            // optionals are left out, so the receiver finds no key for them.
            if (response.upload) {
                putExtra("file_name", App.latestSsFileName ?: "")
                putExtra("folder_name", App.latestSsFolder ?: "")
                response.untilTime?.let { putExtra("until_time", it) }
                response.untilTimestamp?.let { putExtra("until_timestamp", it) }
                response.by?.let { putExtra("by", it) }
            }
            putExtra("version", "galrirel_player_" + App.VERSION_NAME())
        }
        App.context().sendBroadcast(intent)
        LogUtil.writeAppLog("[$tag] SS_UPLOAD upload=${response.upload}")
    }

    /**
     * updateData travels as its own extra next to the response; the log line includes neither
     * value.
     */
    fun sendKeeperUpdateBroadcast(responseJson: String, updateData: String) {
        val intent = Intent().apply {
            setClassName("kr.galrirel.keeper.v2", "kr.galrirel.keeper.v2.receiver.CommandReceiver")
            action = ACTION_KEEPER_COMMAND
            putExtra("response", responseJson)
            putExtra("command", "Update")
            putExtra("version", "galrirel_player_" + App.VERSION_NAME())
            putExtra("updateData", updateData)
        }

        App.context().sendBroadcast(intent)
        LogUtil.writeAppLog("[$tag] Update updateData")
    }

    fun sendKeeperConfigReadyBroadcast() {
        val intent = Intent().apply {
            // setPackage instead of setClassName, so any receiver in the keeper package registered
            // for this action can get it.
            setPackage("kr.galrirel.keeper.v2")
            action = "kr.galrirel.player.CONFIG_READY"
            putExtra("version", "galrirel_player_" + App.VERSION_NAME())
        }

        App.context().sendBroadcast(intent)
        LogUtil.writeAppLog("[$tag] CONFIG_READY")
    }

    fun sendKeeperLayoutChangedBroadcast() {
        val intent = Intent().apply {
            setPackage("kr.galrirel.keeper.v2")
            action = "kr.galrirel.player.KEEPER_LAYOUT_CHANGED"
            putExtra("version", "galrirel_player_" + App.VERSION_NAME())
        }

        App.context().sendBroadcast(intent)
        LogUtil.writeAppLog("[$tag] KEEPER_LAYOUT_CHANGED")
    }

    fun sendKeeperCodecRebootBroadcast() {
        val intent = Intent().apply {
            setClassName("kr.galrirel.keeper.v2", "kr.galrirel.keeper.v2.receiver.CommandReceiver")
            action = ACTION_KEEPER_COMMAND
            putExtra("command", "Reboot")
            // The response extra is the literal text "null", not a null value.
            putExtra("response", "null")
            putExtra("trigger", "video_codec_error")
            putExtra("version", "galrirel_player_" + App.VERSION_NAME())
        }

        App.context().sendBroadcast(intent)
        LogUtil.writeAppLog("[$tag] codec reboot broadcast sent | trigger=video_codec_error")
    }

}
