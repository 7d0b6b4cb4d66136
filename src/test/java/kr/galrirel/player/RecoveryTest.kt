/*
 * Tests the lane's handling of player errors and the watchdogs. It does this partly by running the
 * player and partly by calling ChanFragment, PlaybackAnomalyUtil and PlayerMonitor directly with
 * chosen times. Keeper requests are read back as KEEPER_COMMAND broadcasts through keeper(),
 * optionally filtered by their trigger extra. Tests that call PlaybackAnomalyUtil touch host.app
 * and then clearAll before use.
 */
package kr.galrirel.player

import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import java.io.File
import java.time.Duration
import kr.galrirel.player.monitor.PlaybackAnomalyUtil
import kr.galrirel.player.monitor.PlaybackAnomalyUtil.RecoveryAction.NONE
import kr.galrirel.player.monitor.PlaybackAnomalyUtil.RecoveryAction.REBOOT
import kr.galrirel.player.monitor.PlaybackAnomalyUtil.RecoveryAction.RESTART
import kr.galrirel.player.monitor.PlayerMonitor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowSystemClock

/** Job 9: recovery from player errors, the codec reboot, the anomaly watchdog and the monitor. */
class RecoveryTest : PlaybackTestBase() {

    /**
     * Returns the command extras in broadcast order; a null trigger keeps every keeper broadcast.
     */
    private fun keeper(trigger: String? = null) = broadcasts()
        .filter { it.action == "KEEPER_COMMAND" && (trigger == null || it.getStringExtra("trigger") == trigger) }
        .map { it.getStringExtra("command") }

    @Test
    fun aFailingClipIsSkippedAndAllFailingStartsTheCooldown() {
        writeDeviceConfig()
        writeFiles(clip(1, "broken.mp4"), clip(2, "red.mp4"))
        writeChannel("A", listOf(1, 2))
        host.launch()
        // The broken clip fails, and red still gets a play-log line. With a playable item left, no
        // cooldown is logged.
        assertTrue(host.runUntil(10_000) { playLog().any { it.endsWith("Red red.mp4") } })
        assertTrue(appLog().contains("[PLAYER][A][1] error"))
        assertFalse(appLog().contains("COOLDOWN"))

        // With only the broken clip queued, every item fails, and the lane should enter the
        // 10-minute cooldown.
        writeChannel("A", listOf(1))
        host.speed = 4
        assertTrue(host.runUntil(20_000) { appLog().contains("[PLAYER][A] ALL error → 10 min COOLDOWN") })
        assertTrue(lane().inCooldown)
    }

    @Test
    fun codecAndPlayerErrorsWithin5sAfterADayOfUptimeAskKeeperForOneReboot() {
        writeDeviceConfig()
        writeFiles(clip(1, "red.mp4"))
        writeChannel("A", listOf(1))
        host.launch()
        assertTrue(host.runUntil(5_000) { lane().player != null })
        val lane = lane()
        val p = lane.player!!
        // Error times are set directly. Codec at 1 s and player at 3 s are 2 s apart, yet no
        // reboot is asked for before a day of uptime.
        lane.errorTrackingPlayer = p
        lane.codecErrorTimeMs = 1_000
        lane.playerErrorTimeMs = 3_000
        assertFalse(lane.checkCodecRebootCondition(p))

        // Advancing the clock 25 hours puts uptime past a day.
        ShadowSystemClock.advanceBy(Duration.ofHours(25))
        // too far apart: the older one is dropped
        lane.playerErrorTimeMs = 9_000
        assertFalse(lane.checkCodecRebootCondition(p))
        // The codec error at 1 s and the player error at 9 s are 8 s apart, more than 5 s, so the
        // older codec time is reset to 0.
        assertEquals(0L, lane.codecErrorTimeMs)
        // Codec at 8 s and player at 9 s are 1 s apart, so the condition holds.
        lane.codecErrorTimeMs = 8_000
        assertTrue(lane.checkCodecRebootCondition(p))
        // A second true check still yields only one Reboot with the video_codec_error trigger.
        assertTrue(lane.checkCodecRebootCondition(p))
        assertEquals(listOf("Reboot"), keeper("video_codec_error"))
    }

    @Test
    fun aVideoStuckPastItsDurationGoesToKeeperThroughPlaybackAnomalyUtil() {
        host.app
        PlaybackAnomalyUtil.clearAll()
        writeDeviceConfig()
        // file.json says one second; the clip runs twenty
        writeFiles(clip(1, "green.mp4", seconds = 1.0))
        writeChannel("A", listOf(1))
        host.speed = 4
        host.launch()
        // watched from the clip's first repeat: 20 s, then one second and ten more
        assertTrue(host.runUntil(45_000) { keeper("playback_anomaly").isNotEmpty() })
        // Restart is the first step, as in the step sequence tested below.
        assertEquals(listOf("Restart"), keeper("playback_anomaly"))
    }

    @Test
    fun anomalyStepsRestartTwiceThenRebootWithCooldowns() {
        host.app
        PlaybackAnomalyUtil.clearAll()
        val min = 60_000L
        // For lane Q: at 0 it restarts; at 4 min nothing happens; at 5 min it restarts again; at
        // 14 min nothing; at 15 min it reboots; and at 60 min there is still nothing.
        assertEquals(
            listOf(RESTART, NONE, RESTART, NONE, REBOOT, NONE),
            listOf(0L, 4 * min, 5 * min, 14 * min, 15 * min, 60 * min).map { PlaybackAnomalyUtil.handleAnomaly("Q", it) }
        )
        // clearAll resets Q's steps, so the next anomaly starts over with RESTART.
        PlaybackAnomalyUtil.clearAll()
        assertEquals(RESTART, PlaybackAnomalyUtil.handleAnomaly("Q", 0L))
    }

    @Test
    fun monitorWritesAlivePerLaneAndTellsKeeperOnceAllLanesAreAlive() {
        writeDeviceConfig(lanes = """{"layouts":[
            {"lane":"A","type":"chan","value":"7","left":0,"top":0,"width":640,"height":360},
            {"lane":"C","type":"chan","value":"9","left":640,"top":0,"width":640,"height":360}]}""")
        writeFiles(clip(1, "red.mp4"))
        writeChannel("A", listOf(1))
        writeChannel("C", listOf(1))
        host.speed = 8
        host.launch()
        // Two chan lanes, A and C, are configured. The wait runs until the ALIVE_READY broadcast,
        // and then alive.json must name both lanes.
        assertTrue(host.runUntil(130_000) { broadcasts().any { it.action == "kr.galrirel.player.ALIVE_READY" } })
        val alive = File(space, "data/alive.json").readText()
        assertTrue(alive.contains("\"A\"") && alive.contains("\"C\""))
        // Another 8 s must not produce a second ALIVE_READY.
        host.run(8_000)
        assertEquals(1, broadcasts().count { it.action == "kr.galrirel.player.ALIVE_READY" })
    }

    @Test
    fun playerMonitorAsksKeeperOnlyForAStuckLaneWithTrackingOn() {
        host.app
        App.ensureFolderStructure()
        // A player pointed at a missing file with playWhenReady set never advances, so each check
        // sees a stuck lane that is neither in a gap nor showing weather.
        val stuck = ExoPlayer.Builder(host.app).build().apply {
            setMediaItem(MediaItem.fromUri("file:///nothing.mp4"))
            playWhenReady = true
        }
        fun checkThrice(lane: String) = repeat(3) {
            PlayerMonitor.check(lane = lane, player = stuck, blockKey = null, inGap = false, isWeatherActive = false)
        }
        // Without keeper.json turning monitoring on, three checks send nothing.
        checkThrice("Y")
        assertTrue(keeper().isEmpty())

        // With monitoringMode on, lane Z's three checks produce one Restart.
        File(space, "data/keeper.json").writeText("""{"monitoringMode":"on"}""")
        checkThrice("Z")
        assertEquals(listOf("Restart"), keeper())
        // Removes both lanes from PlayerMonitor and releases the player, since PlayerTestBase does
        // not reset them.
        PlayerMonitor.removeLane("Y")
        PlayerMonitor.removeLane("Z")
        stuck.release()
    }
}
