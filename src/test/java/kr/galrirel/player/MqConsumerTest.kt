package kr.galrirel.player

import android.content.Intent
import java.io.File
import kr.galrirel.player.services.TimerService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job 12: the MQTT consumer and its filters; jobs 13 and 14: signage-info, chan, site-chan. */
class MqConsumerTest : BrokerTestBase() {

    private val channelFolder get() = File(space, "channel")

    private fun chan(chan: String, start: String = "00:00") =
        """"chan":"$chan","shows":[{"start":"$start","end":"24:00","list":[{"content-id":1,"content-name":"one"}]}]"""

    @Test
    fun dropsRepeatsWithin5sExpiredAndNegativeCodes() {
        startPlayer()
        publish(message("signage-info", """"tags":"first""""))
        assertTrue(host.runUntil(10_000) { App.deviceTags == "first" })
        // the same type again within 5 s is a repeat
        publish(message("signage-info", """"tags":"second""""))
        // older than 30 minutes, and a negative code
        publish(message("chan", chan("7"), ageSeconds = 31 * 60))
        publish(message("site-chan", """"chans":[{${chan("9")}}]""", code = -1), topic = "device.space.$site.all")
        host.run(3_000)
        assertEquals("first", App.deviceTags)
        assertFalse(File(channelFolder, "channel_A.json").exists())
        assertFalse(File(channelFolder, "channel_C.json").exists())
        assertTrue(appLog().contains("mq duplicate ignored type=signage-info"))
        assertTrue(appLog().contains("expired message ignored type=chan"))
        assertTrue(appLog().contains("code ignored type=site-chan"))
    }

    @Test
    fun stoppingTheServiceEndsTheConnectRetries() {
        writeDeviceConfig(device = device, site = site)
        // an MQTT port with nothing behind it
        File(config, "server_config.json").writeText("""{"mqHost":"127.0.0.1","amqpPort":5672,"mqttPort":1889,"useSsl":false}""")
        host.launch()
        assertTrue(host.runUntil(5_000) { appLog().contains("mqtt consume error") })
        host.app.stopService(Intent(host.app, TimerService::class.java))
        host.follow()
        val tries = appLog().split("mqtt connect try").size
        // the loop retries every 10 s of real time
        Thread.sleep(11_000)
        assertEquals(tries, appLog().split("mqtt connect try").size)
    }

    @Test
    fun signageInfoSavesInfoTagsAndWeatherCustoms() {
        startPlayer()
        publish(message("signage-info", """"tags":"lobby|hall","ss-folder":"shots","ss-filename":"front",
            "customs":[{"type":"weather","chan":"7","cycle-mins":2},{"type":"weather","chan":"9","cycle-mins":0}]"""))
        assertTrue(host.runUntil(10_000) { broadcasts().any { it.action == App.ACTION_LAYOUT_CHANGED } })
        assertTrue(File(space, "data/info.json").exists())
        assertEquals("lobby|hall", App.deviceTags)
        assertEquals("shots", App.latestSsFolder)
        // only customs with a chan and a cycle of a minute or more are kept
        assertEquals(listOf("7"), App.weatherCustomList.map { it.chan })
        // a change of customs rebuilds the main screen, but sends Keeper no layout change
        assertFalse(broadcasts().any { it.action == "kr.galrirel.player.KEEPER_LAYOUT_CHANGED" })
    }

    @Test
    fun chanAndSiteChanWriteTheLanesChannelFiles() {
        startPlayer()
        publish(message("chan", chan("9")))
        assertTrue(host.runUntil(10_000) { File(channelFolder, "channel_C.json").exists() })
        assertFalse(File(channelFolder, "channel_A.json").exists())

        App.isFileRequestActive = false
        publish(message("site-chan", """"chans":[{${chan("7", "01:00")}},{${chan("5")}}],
            "welcomes":[{"signage":"$device","chan":"7","shows":[]},{"signage":"other","chan":"9","shows":[]}]"""),
            topic = "device.space.$site.all")
        assertTrue(host.runUntil(10_000) { File(channelFolder, "channel_welcome.json").exists() })
        assertTrue(File(channelFolder, "channel_A.json").readText().contains("01:00"))
        // chan 5 is no lane's; the welcome list keeps this device's entries only
        assertEquals(setOf("channel_A.json", "channel_C.json", "channel_welcome.json"), channelFolder.list()!!.toSet())
        assertFalse(File(channelFolder, "channel_welcome.json").readText().contains("other"))
        // site-chan reopens the file-request window for 25 minutes
        assertTrue(App.isFileRequestActive)
        assertTrue(App.fileRequestActiveUntil > System.currentTimeMillis() + 24 * 60 * 1000)
    }
}
