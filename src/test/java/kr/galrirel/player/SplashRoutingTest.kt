/*
 * Checks where the launcher sends the player on start, using the host's screen name and its
 * running services. With no device config it opens SettingActivity with only
 * ForegroundCheckService running, after making the space folders and the server config. A config
 * with a site and a layout opens MainActivity, starts TimerService and sets the device fields.
 */
package kr.galrirel.player

import java.io.File
import kr.galrirel.player.services.ForegroundCheckService
import kr.galrirel.player.services.TimerService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SplashRoutingTest : PlayerTestBase() {
    @Test
    fun noConfigGoesToSetting() {
        host.launch()
        assertEquals("SettingActivity", host.screen)
        assertTrue(host.isRunning(ForegroundCheckService::class.java))
        assertFalse(host.isRunning(TimerService::class.java))
        // the start made the space folders and the default server config
        assertTrue(File(config, "server_config.json").exists())
        assertTrue(listOf("data", "log", "resource", "channel", "apk", "screen", "cache").all { File(space, it).isDirectory })
    }

    @Test
    fun configAndLayoutGoToMainAndStartTimerService() {
        writeDeviceConfig()
        host.launch()
        assertEquals("MainActivity", host.screen)
        assertTrue(host.isRunning(TimerService::class.java))
        assertEquals("dev1", App.deviceID)
        // The key is report.device.space followed by site1 and dev1 from the written config.
        assertEquals("report.device.space.site1.dev1", App.amqpRoutingKey)
    }

    @Test
    fun blankSiteOrNoLayoutGoesToSetting() {
        writeDeviceConfig(site = "")
        host.launch()
        assertEquals("SettingActivity", host.screen)
        assertFalse(host.isRunning(TimerService::class.java))
        // Ending every activity and service means the second launch inherits nothing from the
        // first.
        host.stop()

        writeDeviceConfig()
        File(config, "layout_config.json").delete()
        host.launch()
        assertEquals("SettingActivity", host.screen)
    }
}
