/*
 * Runs the whole player through PlayerHost against clips, file.json and channel files written into
 * the space folder. It then checks the lane queue through the app log, the play log and the lane
 * fragment. Each test writes its files before launch and then polls with runUntil, because
 * playback moves on the host's clock rather than finishing within a call. The three tests cover
 * which items of a block are skipped, how the welcome block is chosen and resumed from, and the
 * idle gap with its single file request.
 */
package kr.galrirel.player

import java.io.File
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job 8: the lane queue and its playback. */
class PlaybackTest : PlaybackTestBase() {

    @Test
    fun playsTheCurrentBlocksPlayableItemsInTurnAndLogsWhyOthersAreSkipped() {
        writeDeviceConfig()
        // Clips 3 to 7 each fail one check. Clip 3 is paused in the channel file, clip 4's tag
        // differs from the device tags (cleared to empty in setup), clip 5's period has ended,
        // clip 6's hour mask is all zeros, and clip 7's file-size of 99 does not match the bytes
        // copied.
        writeFiles(
            clip(1, "red.mp4"), clip(2, "blue.mp4"),
            clip(3, "green.mp4", "Paused"),
            clip(4, "green.mp4", "Tagged", extra = ""","tags":"elsewhere""""),
            clip(5, "green.mp4", "Ended", extra = ""","op-period":{"start":"20200101","end":"20200131"}"""),
            clip(6, "green.mp4", "Closed", extra = ""","op-hours":"${"0".repeat(24)}""""),
            clip(7, "green.mp4", "Partial", size = 99)
        )
        // Only id 3 is marked paused here; 4 to 7 fail through their file.json entries, so the
        // final queue holds just 1 and 2.
        writeChannel("A", listOf(1, 2, 3, 4, 5, 6, 7), paused = setOf(3))
        host.launch()
        assertTrue(host.runUntil(15_000) { playLog().size >= 2 })
        val log = appLog()
        assertTrue(log.contains("Final queue 1->2"))
        // A decision-table row starts with the id left-aligned in ten characters, then a space and
        // a bar; for example, id 4 gives "4" followed by ten spaces and "|". first() throws if the
        // id has no row.
        fun row(id: Int) = log.lines().first { it.startsWith(String.format("%-10d |", id)) }
        assertTrue(row(1).contains("PICK"))
        assertTrue(row(3).contains("SKIP(pause)"))
        // The tag failure is checked as an X cell in the row, not as a SKIP reason.
        assertTrue(row(4).contains("|  X  |"))
        assertTrue(row(5).contains("SKIP"))
        assertTrue(row(6).contains("SKIP(time)"))
        assertTrue(row(7).contains("SKIP(missing)"))
        // a play-log line per item played: lane, start, duration, name, file
        assertTrue(playLog()[0].contains("A ") && playLog()[0].endsWith("Red red.mp4"))
        assertTrue(playLog()[1].endsWith("Blue blue.mp4"))
    }

    @Test
    fun welcomeFirstThenANewChannelFileResumesOnTheSameContent() {
        writeDeviceConfig()
        // a minute of yellow outlasts the three passes below
        writeFiles(clip(1, "red.mp4"), clip(2, "yellow.mp4", seconds = 60.0))
        // The lane's own block lists 1 and 2, but the welcome file wins while it exists.
        writeChannel("A", listOf(1, 2))
        // The welcome file holds one block per signage. Only the entry whose signage matches the
        // "dev1" id from writeDeviceConfig should apply, so yellow alone is picked and red (from
        // "other") is not.
        File(space, "channel/channel_welcome.json").writeText(
            """[{"signage":"dev1","chan":"7","shows":[{"start":"00:00","end":"24:00","list":[{"content-id":2,"content-name":"Yellow"}]}]},
               {"signage":"other","chan":"7","shows":[{"start":"00:00","end":"24:00","list":[{"content-id":1,"content-name":"Red"}]}]}]""")
        host.launch()
        assertTrue(host.runUntil(5_000) { playingId() != null })
        assertEquals(listOf(2), lane().currentSelectedIds)
        assertTrue(appLog().contains("Time Slot : WELCOME"))

        // Deleting the welcome file lets a later pass fall back to channel_A.json; the wait allows
        // up to 12 s for that pass.
        File(space, "channel/channel_welcome.json").delete()
        // the next pass plays the lane's own block, resuming on yellow
        assertTrue(host.runUntil(12_000) { lane().currentSelectedIds == listOf(1, 2) })
        // Yellow keeps playing across the switch because its 60-second clip has not ended.
        assertEquals("2", playingId())
        // Reordering to 2,1 keeps content 2 playing, and its index in the new queue becomes 0.
        writeChannel("A", listOf(2, 1))
        assertTrue(host.runUntil(12_000) { lane().currentSelectedIds == listOf(2, 1) })
        assertEquals("2", playingId())
        assertEquals(0, lane().player!!.currentMediaItemIndex)
    }

    @Test
    fun noBlockIdlesTheLaneAndMissingFileInfoRequestsAFileOnce() {
        writeDeviceConfig()
        writeFiles(clip(1, "red.mp4"))
        // The block starts two hours after now and lasts 30 minutes, so no block covers the
        // current time and the lane should report a gap.
        val hhmm = DateTimeFormatter.ofPattern("HH:mm")
        val later = LocalTime.now().plusHours(2)
        writeChannel("A", listOf(1), later.format(hhmm), later.plusMinutes(30).format(hhmm))
        host.speed = 4
        host.launch()
        assertTrue(host.runUntil(8_000) { appLog().contains("[PLAYER][A] no show block for") })
        assertTrue(lane().inGap)

        // content 9 is scheduled but file.json does not know it
        writeChannel("A", listOf(1, 9))
        // The "already sent" line shows that a second mismatch check ran. The count that follows
        // shows the request itself was logged only once.
        assertTrue(host.runUntil(30_000) { appLog().contains("request already sent in this interval") })
        assertEquals(1, appLog().lines().count { it.contains("[PLAYER][A] file mismatch detected → request file") })
        // Id 9 has no file.json entry, so only 1 is selected. The all-day block ends the gap.
        assertEquals(listOf(1), lane().currentSelectedIds)
        assertTrue(!lane().inGap)
    }
}
