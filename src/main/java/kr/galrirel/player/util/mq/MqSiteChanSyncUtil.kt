/*
 * Applies a site-chan message from the queue to local storage. The JSON is parsed into
 * MqSiteChanData and rejected unless code is 0 and type is site-chan. Each channel whose code
 * appears in the current layout is then saved through MqChannelFileUtil, and channels the layout
 * doesn't use are counted and skipped. Welcome entries addressed to this device replace the saved
 * welcome file, or the file is deleted when none match. Any exception, including one from a
 * malformed body, is caught and only logged.
 */
package kr.galrirel.player.util.mq

import com.google.gson.Gson
import kr.galrirel.player.App
import kr.galrirel.player.data.receive.MqSiteChanData
import kr.galrirel.player.util.AgentUtil
import kr.galrirel.player.util.LogUtil

object MqSiteChanSyncUtil {
    private val tag = MqSiteChanSyncUtil::class.java.simpleName
    private val gson: Gson = Gson()

    /**
     * 수신된 채널 정보 처리 함수
     */
    fun syncFromMqJson(jsonText: String) {
        try {
            val response = gson.fromJson(jsonText, MqSiteChanData::class.java)

            if (response.code != 0) {
                LogUtil.writeAppLog("[$tag] ignored code=${response.code} message=${response.message}")
                return
            }

            // The type is trimmed and lowercased, so " Site-Chan " is accepted.
            if (response.type.trim().lowercase() != "site-chan") {
                LogUtil.writeAppLog("[$tag] ignored type=${response.type}")
                return
            }

            // Layouts are loaded on demand while App.layoutList is still empty, because the filter
            // below depends on them.
            if (App.layoutList.isEmpty()) {
                AgentUtil.setLayoutData()
            }

            // A chan layout contributes its value, falling back to lane when value is null or
            // blank. For example, value "" with lane "A1" yields "A1", and a layout with both
            // blank contributes nothing.
            val requiredChanSet = App.layoutList
                .filter { it.type == "chan" }
                .mapNotNull { layout ->
                    layout.value?.takeIf { it.isNotBlank() }
                        ?: layout.lane?.takeIf { it.isNotBlank() }
                }
                .toSet()

            // With no chan layouts nothing is saved and the welcome file is left untouched,
            // because this return comes before the welcome step.
            if (requiredChanSet.isEmpty()) {
                LogUtil.writeAppLog("[$tag] no required chan from layout")
                return
            }

            var savedCount = 0
            var skippedCount = 0
            val savedChanList = mutableListOf<String>()
            val skippedChanList = mutableListOf<String>()

            // mq로 수신된 채널 중 레이아웃에 선언된 채널만 저장
            response.chans.forEach { chan ->
                val chanCode = chan.chan.trim()

                // Incoming codes are trimmed before the lookup, and the trimmed code is also the
                // key passed to saveMqChanJson.
                if (!requiredChanSet.contains(chanCode)) {
                    skippedCount++
                    skippedChanList.add(chanCode)
                    return@forEach
                }

                // Each channel is re-serialized on its own, so only the fields its data class
                // models are stored.
                val chanJson = gson.toJson(chan)
                MqChannelFileUtil.saveMqChanJson(chanCode, chanJson)

                savedCount++
                savedChanList.add(chanCode)
            }

            // welcome도 signage 기준 필터 후 저장
            val filteredWelcomes = response.welcomes.filter { it.signage == App.deviceID }
            // Only entries whose signage equals App.deviceID exactly are kept.
            if (filteredWelcomes.isNotEmpty()) {
                MqChannelFileUtil.saveMqWelcomeJson(gson.toJson(filteredWelcomes))
            } else {
                MqChannelFileUtil.deleteMqWelcomeJson()
            }

            LogUtil.writeAppLog(
                "[$tag] channel finished " +
                        "savedCount=$savedCount " +
                        "savedChan=$savedChanList " +
                        "skippedCount=$skippedCount " +
                        "skippedChan=$skippedChanList"
            )

        } catch (e: Exception) {
            // A null exception message is logged as "unknown".
            LogUtil.writeAppLog("[$tag] channel sync failed: ${e.message ?: "unknown"}")
        }
    }
}
