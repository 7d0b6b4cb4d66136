/*
 * Writes JSON received over MQ into App.SPACE_CHANNEL_FOLDER and keeps App's welcome fields in
 * line with the welcome file. Saving a channel maps one chan id to every matching lane in
 * App.layoutList, first filling that list through AgentUtil.setLayoutData when it is empty, and
 * writes one channel_<lane>.json per lane. Saving or deleting the welcome file recomputes or
 * clears App.hasWelcomeContent and App.welcomeChanSet, and any exception clears both.
 */
package kr.galrirel.player.util.mq

import com.google.gson.Gson

import java.io.File

import kr.galrirel.player.App
import kr.galrirel.player.data.receive.MqWelcomeData
import kr.galrirel.player.util.AgentUtil
import kr.galrirel.player.util.LogUtil

object MqChannelFileUtil {

    /**
     * channel_*.json 저장
     */
    fun saveMqChanJson(chanId : String, jsonText: String) {
        try {
            if (App.layoutList.isEmpty()) {
                AgentUtil.setLayoutData()
            }

            // 1) chanId로 layoutList에서 type==chan 인 항목들을 전부 찾음 (chan이 블록 여러개에 걸칠 수 있음)
            val targets = App.layoutList.filter {
                // The match key is the block's value when it is non-blank, otherwise its lane; for
                // example, {value "", lane "3"} matches chanId "3", and {value "news", lane "2"}
                // matches only "news" and is written to channel_2.json.
                it.type == "chan" && ((it.value?.takeIf { v -> v.isNotBlank() } ?: it.lane) == chanId)
            }

            if (targets.isEmpty()) {
                LogUtil.writeAppLog("[CHANNEL] lane not found for chan=$chanId")
                return
            }

            if (!App.SPACE_CHANNEL_FOLDER.exists()) App.SPACE_CHANNEL_FOLDER.mkdirs()

            // 2) 찾은 lane 파일에 전부 같은 jsonText를 저장 (블록마다 같은 내용)
            targets.forEach { t ->
                val targetLane = t.lane.takeIf { it.isNotBlank() } ?: return@forEach
                // Targets with a blank lane were skipped just above, so every file name carries a
                // lane.
                val outFile = File(App.SPACE_CHANNEL_FOLDER, "channel_$targetLane.json")
                // writeText replaces any earlier content of the file.
                outFile.writeText(jsonText)

                if (outFile.length() == 0L) {
                    LogUtil.writeAppLog("[CHANNEL] channel_$targetLane.json saved but EMPTY (0 bytes)")
                } else {
                    LogUtil.writeAppLog("[CHANNEL] channel_$targetLane.json saved from MQ chan=$chanId")
                }
            }
        } catch (e: Exception) {
            // An exception stops the remaining lanes, and files already written for this chanId
            // stay as they are.
            LogUtil.writeAppLog("[CHANNEL] MQ channel save failed: ${e.message ?: "unknown"}")
        }
    }

    /**
     * channel_welcome.json 저장
     */
    fun saveMqWelcomeJson(jsonText: String) {
        try {
            if (!App.SPACE_CHANNEL_FOLDER.exists()) App.SPACE_CHANNEL_FOLDER.mkdirs()

            val outFile = File(App.SPACE_CHANNEL_FOLDER, "channel_welcome.json")
            // The text is written before it is parsed, so JSON that fails to parse is still saved
            // while the welcome set comes out empty.
            outFile.writeText(jsonText)

            // welcome chanList 추출 (this signage 만)
            val welcomeList = runCatching { Gson().fromJson(jsonText, Array<MqWelcomeData>::class.java).toList() }.getOrDefault(emptyList())

            // this signage에 해당 welcome 이 있는지 + chan 목록 추출 (공백 방어)
            val chanSet = welcomeList
                .asSequence()
                .filter { it.signage == App.deviceID }
                .map { it.chan.trim() }   // 공백 제거
                .filter { it.isNotBlank() }
                .toSet()                  // 중복 제거

            // For example, entries for this deviceID with chan " a ", "a" and "" reduce to {"a"},
            // which turns welcome on.
            App.hasWelcomeContent = chanSet.isNotEmpty()
            App.welcomeChanSet = chanSet

            if (outFile.length() == 0L) {
                LogUtil.writeAppLog("[WELCOME] channel_welcome.json saved but EMPTY (0 bytes)")
            } else {
                LogUtil.writeAppLog("[WELCOME] channel_welcome.json saved from MQ enabled=${App.hasWelcomeContent} chan=${App.welcomeChanSet}")
            }
        } catch (e: Exception) {
            App.hasWelcomeContent = false
            App.welcomeChanSet = emptySet()
            LogUtil.writeAppLog("[WELCOME] MQ welcome save failed: ${e.message ?: "unknown"}")
        }
    }

    fun deleteMqWelcomeJson() {
        try {
            val outFile = File(App.SPACE_CHANNEL_FOLDER, "channel_welcome.json")
            // 먼저 파일이 있으면 삭제
            val existed = outFile.exists()
            // The result of delete is ignored; the existence check further down reports whether
            // the file is gone.
            if (existed) outFile.delete()

            // The flags are cleared even when no file existed.
            App.hasWelcomeContent = false
            App.welcomeChanSet = emptySet()

            // A file that was there is logged, with whether the delete took it.
            if (existed) {
                val deleted = !outFile.exists()
                LogUtil.writeAppLog("[WELCOME] channel_welcome.json deleted=$deleted enabled=false chan=[]")
            }
        } catch (e: Exception) {
            App.hasWelcomeContent = false
            App.welcomeChanSet = emptySet()
            LogUtil.writeAppLog("[WELCOME] MQ welcome delete failed: ${e.message ?: "unknown"}")
        }
    }
}
