/*
 * Builds the play queue for one lane from the show block whose start/end range covers the current
 * HH:mm time. It reads the lane's channel JSON and checks each scheduled content item against its
 * media metadata: pause flag, device tags, date period and operating hours. It also checks whether
 * the local file exists with the expected size. Every item that has file info gets a diagnostic
 * QueueRow. Only items that pass every check and have a complete file become MediaItems. A welcome
 * queue, when one is returned, replaces this whole process.
 */
package kr.galrirel.player.fragment

import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import com.google.gson.Gson
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kr.galrirel.player.App
import kr.galrirel.player.data.receive.MqChanData
import kr.galrirel.player.fragment.ChanFragment.QueueBuildResult
import kr.galrirel.player.util.FilterUtil
import kr.galrirel.player.util.LogUtil
import kr.galrirel.player.util.LogUtil.QueueRow

internal fun ChanFragment.buildScheduledQueue(lane: String): QueueBuildResult? {
    // Reloaded before the loop so the mediaFileMap lookups below see current metadata for this
    // lane.
    reloadMediaFileMapIfNeeded(lane)

    val cachedTitle =
        layoutData?.value?.takeIf { it.isNotBlank() } ?: lane
    // Returns before the channel JSON is read, so a missing or empty schedule never hides the
    // welcome queue.
    val welcomeQueue = buildWelcomeQueueIfNeeded(lane, cachedTitle)
    if (welcomeQueue != null) {
        return welcomeQueue
    }

    val jsonFile = File(App.SPACE_CHANNEL_FOLDER, "channel_$lane.json")
    if (!jsonFile.exists()) {
        LogUtil.writeAppLog("[PLAYER][$lane] channel_$lane.json not found")
        return null
    }

    val data = Gson().fromJson(jsonFile.readText(), MqChanData::class.java)
    val cal = Calendar.getInstance()
    val nowStr = SimpleDateFormat("HH:mm", Locale.getDefault()).format(cal.time)
    // If show blocks overlap, the first one listed in the JSON wins.
    val block = data.shows.firstOrNull { isInRangeNow(it.start, it.end, nowStr) }

    if (block == null) {
        LogUtil.writeAppLog("[PLAYER][$lane] no show block for $nowStr")
        return null
    }

    if (block.list.isEmpty()) {
        LogUtil.writeAppLog("[PLAYER][$lane] empty content list")
        return null
    }

    // Identifies the chosen block by its range, for example "09:00~12:00".
    val blockKey = "${block.start}~${block.end}"

    val mediaItems = mutableListOf<MediaItem>()
    val idList = mutableListOf<Int>()
    val queueRows = mutableListOf<QueueRow>()

    var playableCount = 0
    var missingCount = 0
    var validScheduleCount = 0

    for (schedule in block.list) {
        // Scheduled content without file info: request a file sync and leave it out of the queue
        if (App.fileApiMap[schedule.contentId] == null) {
            LogUtil.writeAppLog(
                "[PLAYER][$lane] schedule exists but fileApiMap missing → request file " +
                    "(contentId=${schedule.contentId}, name=${schedule.contentName})"
            )
            // This is called for each such schedule in the block, so it can run more than once per
            // build.
            requestFileSync(lane)
            continue
        }

        val metaFile = mediaFileMap[schedule.contentId]
        val title =
            metaFile?.properties?.contentName
                ?: schedule.contentName.ifBlank { "(unknown)" }
        val schedOpHours = metaFile?.opHours.orEmpty()
        val opHoursFmt = FilterUtil.formatOpHours(schedOpHours)
        val pause = schedule.paused == true

        val tagPass: Boolean
        val timePass: Boolean
        val periodPass: Boolean
        if (metaFile == null) {
            tagPass = false
            timePass = false
            periodPass = false
        } else {
            val decision = with(FilterUtil) { metaFile.diagnose(App.deviceTags) }
            tagPass = decision.tagOk
            timePass = decision.hoursOk
            periodPass = decision.periodOk
        }

        // A blank opHours string means no hours restriction, so timePass is ignored for that item.
        val baseOk = (
            metaFile != null && !pause && tagPass && periodPass &&
                (schedOpHours.isBlank() || timePass)
            )

        val ready: Boolean
        val file: File?

        if (!baseOk) {
            file = metaFile?.let { File(App.SPACE_RESOURCE_FOLDER, it.localFilename) }
            ready = file?.exists() == true && file.length() == metaFile?.fileSize
        } else if (metaFile == null) {
            file = null
            ready = false
        } else {
            file = File(App.SPACE_RESOURCE_FOLDER, metaFile.localFilename)
            ready = file.exists() && file.length() == metaFile.fileSize
        }

        val pauseMark = if (pause) "P" else "-"
        val tagMark = if (tagPass) "O" else "X"
        val periodMark = if (periodPass) "O" else "X"

        // The row's time column shows whether today is an active day, not the hour check held in
        // timePass.
        val dayActiveToday =
            schedOpHours.isBlank() || FilterUtil.isDayActiveToday(schedOpHours)
        val dayMark = if (dayActiveToday) "O" else "X"

        // The first failing check sets the label, so a paused item with no metadata logs as
        // SKIP(pause). A ready file is picked even while App.isDownloading is true.
        val result: String =
            when {
                pause -> "SKIP(pause)"
                metaFile == null -> "SKIP"
                !tagPass -> "SKIP"
                !periodPass -> "SKIP"
                schedOpHours.isNotBlank() && !timePass -> "SKIP(time)"
                ready -> "PICK"
                App.isDownloading -> "SKIP(download)"
                else -> "SKIP(missing)"
            }

        // Rows are added before the pause and filter skips below, so the log lists skipped items
        // as well as picked ones.
        queueRows += QueueRow(
            id = schedule.contentId,
            name = title,
            pauseMark = pauseMark,
            tagMark = tagMark,
            dateMark = periodMark,
            timeMark = dayMark,
            resultMark = result,
            hoursDesc = opHoursFmt
        )

        if (pause) continue
        if (!baseOk) continue

        // Counts items that passed the filters. Each one then adds to either playableCount or
        // missingCount, so the two always sum to this.
        validScheduleCount++

        if (ready && file != null) {
            playableCount++
            mediaItems += MediaItem.Builder()
                .setUri(Uri.fromFile(file))
                .setMediaId(schedule.contentId.toString())
                .setMediaMetadata(
                    MediaMetadata.Builder().setTitle(title).build()
                )
                .build()
            idList += schedule.contentId
        } else {
            missingCount++
            LogUtil.writeAppLog("[PLAYER][$lane] file missing or incomplete: ${metaFile?.localFilename}")
        }
    }

    val showDownloadOverlay =
        shouldShowDownloadOverlay(validScheduleCount, playableCount, missingCount)

    // The signature depends on order: ids [3,7] hash "3,7", while [7,3] hash "7,3".
    val queueSignature = idList.joinToString(",").hashCode()
    return QueueBuildResult(
        lane = lane,
        blockKey = blockKey,
        rows = queueRows,
        selectedIds = idList,
        selectedMediaItems = mediaItems,
        newSignature = queueSignature,
        shouldShowDownloadOverlay = showDownloadOverlay,
        isWelcomeQueue = false
    )
}
