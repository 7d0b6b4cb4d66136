package kr.galrirel.player

import com.rabbitmq.client.Channel
import com.rabbitmq.client.Connection
import com.rabbitmq.client.ConnectionFactory
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import kr.galrirel.player.services.TimerService
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertTrue
import org.junit.BeforeClass

/**
 * Tests against the real broker (scripts/broker.sh, started by .ci/run) and the content server
 * replacement in stubs/, which these tests start on port 8080 (the default base_url) over
 * [content].
 */
abstract class BrokerTestBase : PlayerTestBase() {

    /** A device of its own for each test, so the broker keeps no message of one test for another. */
    val device = "dev" + System.nanoTime().toString().takeLast(9)
    val site = "site1"
    private var amqp: Connection? = null

    @After
    fun closeAmqp() {
        runCatching { amqp?.close() }
    }

    /** Starts the player with a chan lane A (chan 7), a chan lane C (chan 9) and a life lane B. */
    fun startPlayer(lanes: String = THREE_LANES) {
        writeDeviceConfig(device = device, site = site, lanes = lanes)
        host.launch()
        assertTrue("TimerService subscribes", host.runUntil(30_000) { appLog().contains("mqtt subscribe topic=device.space.$site.$device") })
    }

    fun message(type: String, fields: String = "", code: Int = 0, ageSeconds: Long = 0): String {
        val ts = System.currentTimeMillis() / 1000 - ageSeconds
        val extra = if (fields.isBlank()) "" else ",$fields"
        return """{"type":"$type","code":$code,"timestamp":$ts,"time":"","site-ID":"$site","device-ID":"$device"$extra}"""
    }

    /** Publishes on MQTT to the device's topic (or the site's "all" topic). */
    fun publish(payload: String, topic: String = "device.space.$site.$device") {
        val client = MqttClient("tcp://127.0.0.1:1883", "test-" + System.nanoTime(), MemoryPersistence())
        client.connect(MqttConnectOptions().apply {
            userName = "galrirel:galrirel_stb"
            password = "YOUR_MQ_PASSWORD".toCharArray()
        })
        client.publish(topic, MqttMessage(payload.toByteArray()).apply { qos = 1 })
        client.disconnect()
        client.close()
    }

    /** A queue bound to bbmc.topic with the device's report routing key. */
    fun reportQueue(): ReportQueue {
        val connection = amqp ?: ConnectionFactory().apply {
            host = "127.0.0.1"
            port = 5672
            virtualHost = "galrirel"
            username = "galrirel_stb"
            password = "YOUR_MQ_PASSWORD"
        }.newConnection().also { amqp = it }
        val channel = connection.createChannel()
        val queue = channel.queueDeclare().queue
        channel.queueBind(queue, "bbmc.topic", "report.device.space.$site.$device")
        return ReportQueue(channel, queue)
    }

    class ReportQueue(private val channel: Channel, private val queue: String) {
        val received = ArrayList<String>()

        fun drain(): List<String> {
            while (true) {
                val got = channel.basicGet(queue, true) ?: return received
                received += String(got.body)
            }
        }
    }

    fun waitForReport(queue: ReportQueue, millis: Long = 20_000, match: (String) -> Boolean): String? {
        var found: String? = null
        host.runUntil(millis) { found = queue.drain().firstOrNull(match); found != null }
        return found
    }

    fun keeperCommands(): List<String> = broadcasts()
        .filter { it.action == "KEEPER_COMMAND" }
        .mapNotNull { it.getStringExtra("command") }

    fun timerRunning() = host.isRunning(TimerService::class.java)

    companion object {
        const val THREE_LANES = """{"code":0,"layouts":[
            {"lane":"A","type":"chan","value":"7","left":0,"top":0,"width":640,"height":640},
            {"lane":"B","type":"life","value":"","left":0,"top":640,"width":1280,"height":80},
            {"lane":"C","type":"chan","value":"9","left":640,"top":0,"width":640,"height":640}]}"""

        val content = File("target/content").absoluteFile
        private var server: Process? = null
        private val users = AtomicInteger()

        @BeforeClass
        @JvmStatic
        fun startContentServer() {
            if (users.getAndIncrement() > 0 && server?.isAlive == true) return
            content.deleteRecursively()
            content.mkdirs()
            server = ProcessBuilder("python3", "stubs/content_server.py", "--data", content.path, "--port", "8080")
                .redirectErrorStream(true)
                .redirectOutput(File("target/content-server.log"))
                .start()
            val deadline = System.currentTimeMillis() + 10_000
            while (System.currentTimeMillis() < deadline) {
                if (runCatching { java.net.Socket("127.0.0.1", 8080).close() }.isSuccess) return
                Thread.sleep(100)
            }
            error("content server did not start: " + File("target/content-server.log").readText())
        }

        @AfterClass
        @JvmStatic
        fun stopContentServer() {
            if (users.decrementAndGet() == 0) {
                server?.destroy()
                server?.waitFor()
                server = null
            }
        }
    }
}
