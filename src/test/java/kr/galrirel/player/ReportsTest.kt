/*
 * Checks that the player's reports arrive on the broker queue from BrokerTestBase carrying the
 * device and site ids. It also checks that reports which cannot be sent wait as files in cache/
 * and go out later, ahead of a new report. type() extracts the first "type" value from a report's
 * JSON text.
 */
package kr.galrirel.player

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job 19: the reports reach bbmc.topic with the device's routing key; failed ones wait in cache/. */
class ReportsTest : BrokerTestBase() {

    /**
     * The !! fails the test when a report has no type field.
     */
    private fun type(report: String) = Regex("\"type\":\"([^\"]+)\"").find(report)!!.groupValues[1]

    @Test
    fun startupRequestStatusAndTouchReportsArrive() {
        val reports = reportQueue()
        startPlayer()
        assertNotNull(waitForReport(reports) { it.contains("\"what\":\"file\"") })
        assertNotNull(waitForReport(reports) { type(it) == "touch" })
        // The status report for the main screen gets a longer 15 s wait.
        assertNotNull(waitForReport(reports, 15_000) { type(it) == "status" && it.contains("\"screen\":\"main\"") })
        val types = reports.received.map(::type)
        assertTrue(types.containsAll(listOf("version", "life-cycle", "request")))
        // Every report received carries the device and site ids from BrokerTestBase.
        assertTrue(reports.received.all { it.contains("\"device-ID\":\"$device\"") && it.contains("\"site-ID\":\"$site\"") })
    }

    @Test
    fun failedReportsStayInCacheAndGoOutInNameOrderNextTime() {
        val reports = reportQueue()
        writeDeviceConfig(device = device, site = site)
        // a broker port with nothing behind it
        File(config, "server_config.json").writeText("""{"mqHost":"127.0.0.1","amqpPort":5679,"mqttPort":1883,"useSsl":false}""")
        host.launch()
        // After 3 s with no broker on that port, life-cycle and request_file reports wait in
        // cache/, and the queue has received nothing.
        host.run(3_000)
        val cache = File(space, "cache")
        val waiting = cache.list()!!.sorted()
        assertTrue(waiting.any { it.endsWith("_life-cycle.json") } && waiting.any { it.endsWith("_request_file.json") })
        assertTrue(reports.drain().isEmpty())

        // Switching the port back to 5672 and sending one event report lets the cached files go
        // out. The wait ends when cache/ is empty.
        App.rabbitMqPort = 5672
        kr.galrirel.player.util.mq.MqReportUtil.sendEventReport("test", "ReportsTest")
        assertTrue(host.runUntil(15_000) { cache.list()!!.isEmpty() })
        host.run(500)
        val sent = reports.drain()
        assertEquals(type(sent.last()), "event-report")
        // the files went out in the order of their names
        val firstOf = { suffix: String -> sent.indexOfFirst { type(it) == suffix } }
        assertTrue(firstOf("life-cycle") < firstOf("version"))
        // At least every cached file plus the new event report must have arrived, with the event
        // report last.
        assertTrue(sent.size >= waiting.size + 1)
    }
}
