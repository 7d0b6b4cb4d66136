package kr.galrirel.player

import java.io.File
import java.net.ServerSocket
import java.security.MessageDigest
import kotlin.concurrent.thread
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Jobs 15 to 18: file, init, ss and command messages, against the broker and the content server. */
class MqFileAndCommandTest : BrokerTestBase() {

    private val resource get() = File(space, "resource")

    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /** Puts a file on the content server and gives its entry for a file message. */
    private fun served(id: Int, name: String, size: Int, method: String, fill: Char = 'x'): String {
        val bytes = ByteArray(size) { fill.code.toByte() }
        File(content, "files").mkdirs()
        File(content, "files/$name").writeBytes(bytes)
        return """{"content-id":$id,"valid-method":"$method","url":"http://127.0.0.1:8080/files/$name",
            "hash":"${sha256(bytes)}","file-size":$size,"local-filename":"$name"}"""
    }

    private fun downloadsLogged() = File("target/content-server.log").readLines()
        .filter { it.contains("GET /files/") }.map { it.substringAfter("GET /files/").substringBefore(" ") }

    @Test
    fun fileMessageDownloadsChangedFilesInSizeOrderAndDeletesUnlisted() {
        val big = served(1, "big_$device.bin", 3000, "H")
        val small = served(2, "small_$device.bin", 10, "H")
        val sameSize = served(3, "same_$device.bin", 50, "L")
        resource.mkdirs()
        // same size as served, other bytes: a size check keeps it
        File(resource, "same_$device.bin").writeBytes(ByteArray(50) { 'y'.code.toByte() })
        File(resource, "old.bin").writeText("no longer listed")
        startPlayer()

        publish(message("file", """"files":[$big,$small,$sameSize]"""))
        assertTrue(host.runUntil(20_000) { appLog().contains("[CLEANUP] finished") })
        assertEquals(listOf("small_$device.bin", "big_$device.bin"), downloadsLogged().filter { it.endsWith("$device.bin") })
        assertEquals(3000L, File(resource, "big_$device.bin").length())
        assertEquals('y'.code.toByte(), File(resource, "same_$device.bin").readBytes()[0])
        assertFalse(File(resource, "old.bin").exists())
        assertTrue(File(space, "data/file.json").readText().contains("big_$device.bin"))
        assertEquals(setOf(1, 2, 3), App.fileApiMap.keys)
    }

    @Test
    fun aDownloadThatBreaksOffLeavesTheFileItWouldReplace() {
        // a server that promises 1000 bytes, sends 10 and hangs up
        val broken = ServerSocket(0)
        thread {
            broken.accept().use {
                it.getInputStream().read(ByteArray(4096))
                it.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 1000\r\n\r\n0123456789".toByteArray())
            }
        }
        val good = ByteArray(50) { 'g'.code.toByte() }
        resource.mkdirs()
        File(resource, "keep_$device.bin").writeBytes(good)
        startPlayer()
        publish(message("file", """"files":[{"content-id":5,"valid-method":"H","url":"http://127.0.0.1:${broken.localPort}/keep.bin",
            "hash":"${sha256(ByteArray(1000))}","file-size":1000,"local-filename":"keep_$device.bin"}]"""))
        assertTrue(host.runUntil(20_000) { appLog().contains("[CLEANUP] finished") })
        broken.close()
        assertArrayEquals(good, File(resource, "keep_$device.bin").readBytes())
    }

    @Test
    fun initSendsInitReadyOnceSignageInfoAndFileAreDone() {
        val clip = served(4, "init_$device.bin", 20, "H")
        startPlayer()
        publish(message("init", """"signage-info":{"tags":"t","layouts":[{"lane":"A","type":"chan","value":"7","left":1,"top":2,"width":3,"height":4}]},
            "ss":{"upload":true,"until-time":"2359"},"file":{"type":"file","files":[$clip]}"""))
        assertTrue(host.runUntil(20_000) { broadcasts().any { it.action == App.ACTION_INIT_READY } })
        assertEquals(1, broadcasts().count { it.action == App.ACTION_INIT_READY })
        assertTrue(File(resource, "init_$device.bin").exists())
        // the layouts of an init rewrite layout_config.json and tell the main screen and Keeper
        assertTrue(File(config, "layout_config.json").readText().contains("\"width\":3"))
        assertTrue(broadcasts().any { it.action == App.ACTION_LAYOUT_CHANGED })
        assertTrue(broadcasts().any { it.action == "kr.galrirel.player.KEEPER_LAYOUT_CHANGED" })
        assertTrue(keeperCommands().contains("SS_UPLOAD"))
    }

    @Test
    fun initWithoutAFilePartIsReadyWithItsSignageInfo() {
        startPlayer()
        publish(message("init", """"signage-info":{"tags":"t"}"""))
        assertTrue(host.runUntil(10_000) { broadcasts().any { it.action == App.ACTION_INIT_READY } })
    }

    @Test
    fun ssOrderGoesToKeeper() {
        startPlayer()
        publish(message("ss", """"upload":false"""))
        assertTrue(host.runUntil(10_000) { keeperCommands().contains("SS_UPLOAD") })
        assertFalse(broadcasts().last { it.getStringExtra("command") == "SS_UPLOAD" }.getBooleanExtra("ss_upload", true))
    }

    @Test
    fun commandsGoToKeeperOrReportBack() {
        val reports = reportQueue()
        File(content, "apk").mkdirs()
        File(content, "apk/player_9.0.0.apk").writeText("package")
        startPlayer()
        for ((i, command) in listOf("Reboot", "Restart", "Keeper", "Update").withIndex()) {
            // the consumer drops a second message of a type within 5 s
            if (i > 0) host.run(5_200)
            publish(message("command", """"command":"$command","uuid":"u-$command""""))
            assertTrue(command, host.runUntil(10_000) { keeperCommands().contains(command) })
        }
        val update = broadcasts().last { it.getStringExtra("command") == "Update" }
        assertTrue(update.getStringExtra("updateData")!!.contains("player_9.0.0.apk"))

        host.run(5_200)
        publish(message("command", """"command":"SS","uuid":"u-ss","filename":"shot1""""))
        assertTrue(host.runUntil(10_000) { keeperCommands().contains("Screen") })
        assertEquals("shot1", broadcasts().last { it.getStringExtra("command") == "Screen" }.getStringExtra("response"))
        assertNotNull(waitForReport(reports) { it.contains("\"uuid\":\"u-ss\"") && it.contains("\"success\":true") })

        host.run(5_200)
        publish(message("command", """"command":"Dance","uuid":"u-x""""))
        assertNotNull(waitForReport(reports) { it.contains("\"uuid\":\"u-x\"") && it.contains("\"success\":false") })
    }

    @Test
    fun logCommandUploadsTheZippedLogsAndReports() {
        val reports = reportQueue()
        val oldZip = File(space, "log/log_2020.01.01.zip").apply { parentFile.mkdirs(); writeText("old") }
        startPlayer()
        publish(message("command", """"command":"Log","uuid":"u-log""""))
        assertNotNull(waitForReport(reports, 30_000) { it.contains("\"uuid\":\"u-log\"") && it.contains("\"success\":true") })
        val uploaded = File(content, "uploads/$device").listFiles()!!
        assertTrue(uploaded.isNotEmpty() && uploaded.all { it.name.endsWith(".zip") })
        // zips past 14 days go once the upload is done
        assertTrue(host.runUntil(5_000) { !oldZip.exists() })
    }
}
