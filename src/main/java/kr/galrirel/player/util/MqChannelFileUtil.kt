/*
 * Writes channel and welcome JSON received from MQ into App.SPACE_CHANNEL_FOLDER and keeps the App
 * welcome flags in step with it. Channel JSON is copied to one channel_<lane>.json for each layout
 * lane bound to the channel id, and the layout is loaded first if App.layoutList is empty. Welcome
 * JSON is saved as channel_welcome.json and then parsed to collect this device's channel ids into
 * App.welcomeChanSet and App.hasWelcomeContent. Deleting the welcome file clears both. Each method
 * catches its own exceptions and only logs them, so callers never see a failure.
 */
package kr.galrirel.player.util

import com.google.gson.Gson
import java.io.File
import kr.galrirel.player.App
import kr.galrirel.player.data.receive.MqWelcomeData

object MqChannelFileUtil {

    fun saveMqChanJson(chanId: String, jsonText: String) {
        try {
            // The layout must be loaded before matching; if it is still empty afterwards, no lane
            // matches and the method returns early.
            if (App.layoutList.isEmpty()) {
                AgentUtil.setLayoutData()
            }

            // A chan entry's key is its value, or its lane when the value is null or blank. For
            // example, value null and lane "3" matches chanId "3". Several lanes can share one
            // channel.
            val matchedLanes = App.layoutList
                .filter { it.type == "chan" && (it.value?.ifBlank { null } ?: it.lane) == chanId }
                .map { it.lane }

            if (matchedLanes.isEmpty()) {
                LogUtil.writeAppLog("[CHANNEL] lane not found for chan=$chanId")
                return
            }

            if (!App.SPACE_CHANNEL_FOLDER.exists()) {
                App.SPACE_CHANNEL_FOLDER.mkdirs()
            }

            // Blank lanes are skipped so that no file named channel_.json is written; each matched
            // file is overwritten with the same text.
            matchedLanes
                .filter { it.isNotBlank() }
                .forEach { lane ->
                    val file = File(App.SPACE_CHANNEL_FOLDER, "channel_$lane.json")
                    file.writeText(jsonText)

                    if (file.length() == 0L) {
                        LogUtil.writeAppLog("[CHANNEL] channel_$lane.json saved but EMPTY (0 bytes)")
                    } else {
                        LogUtil.writeAppLog("[CHANNEL] channel_$lane.json saved from MQ chan=$chanId")
                    }
                }

        } catch (e: Exception) {
            LogUtil.writeAppLog("[CHANNEL] MQ channel save failed: ${e.message ?: "unknown"}")
        }
    }

    fun saveMqWelcomeJson(jsonText: String) {
        try {
            if (!App.SPACE_CHANNEL_FOLDER.exists()) {
                App.SPACE_CHANNEL_FOLDER.mkdirs()
            }

            val file = File(App.SPACE_CHANNEL_FOLDER, "channel_welcome.json")
            file.writeText(jsonText)

            // Unparseable JSON gives an empty list, so the file is still kept on disk but welcome
            // is switched off.
            val welcomeSlots = runCatching {
                Gson().fromJson(jsonText, Array<MqWelcomeData>::class.java).toList()
            }.getOrDefault(emptyList())

            // Only slots whose signage equals App.deviceID count; chan ids are trimmed, blanks
            // dropped and duplicates merged by the set.
            val chanSet = welcomeSlots
                .filter { it.signage == App.deviceID }
                .map { it.chan.trim() }
                .filter { it.isNotBlank() }
                .toSet()

            App.hasWelcomeContent = chanSet.isNotEmpty()
            App.welcomeChanSet = chanSet

            if (file.length() == 0L) {
                LogUtil.writeAppLog("[WELCOME] channel_welcome.json saved but EMPTY (0 bytes)")
            } else {
                LogUtil.writeAppLog(
                    "[WELCOME] channel_welcome.json saved from MQ enabled=${App.hasWelcomeContent} chan=${App.welcomeChanSet}"
                )
            }
        } catch (e: Exception) {
            App.hasWelcomeContent = false
            App.welcomeChanSet = emptySet()
            LogUtil.writeAppLog("[WELCOME] MQ welcome save failed: ${e.message ?: "unknown"}")
        }
    }

    fun deleteMqWelcomeJson() {
        try {
            val file = File(App.SPACE_CHANNEL_FOLDER, "channel_welcome.json")
            val existed = file.exists()

            if (existed) {
                file.delete()
            }

            // The flags are cleared even when no file existed; the log line is written only if a
            // file was there.
            App.hasWelcomeContent = false
            App.welcomeChanSet = emptySet()

            if (existed) {
                val deleted = !file.exists()
                LogUtil.writeAppLog(
                    "[WELCOME] channel_welcome.json deleted=$deleted enabled=false chan=[]"
                )
            }
        } catch (e: Exception) {
            App.hasWelcomeContent = false
            App.welcomeChanSet = emptySet()
            LogUtil.writeAppLog("[WELCOME] MQ welcome delete failed: ${e.message ?: "unknown"}")
        }
    }

}
