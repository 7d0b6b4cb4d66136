/*
 * Connects the app to an MQTT broker through the Paho client and hands each command message from
 * two topics to a caller-supplied handler. startConsumeCommand starts a coroutine on an IO scope.
 * That coroutine calls connectIfNeeded every 10 seconds until the shared client reports connected,
 * and from then on Paho's automatic reconnect takes over. Each completed connect or reconnect
 * fires connectComplete, which subscribes to the device topic and the site-wide all topic.
 * Incoming payloads are logged under a name taken from their type field and then passed to the
 * handler. disconnect cancels the retry loop and closes the client held in the volatile singleton
 * fields.
 */
package kr.galrirel.player.rabbitmq

import android.util.Log
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.SupervisorJob
import kr.galrirel.player.App
import kr.galrirel.player.data.receive.MqReceiveBaseData
import kr.galrirel.player.util.LogUtil
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttException
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import kotlin.text.Charsets
import kotlin.text.isBlank

object RabbitMqttConsumer {

    private const val tag = "RabbitMqttConsumer"

    /**
     * Read and replaced from the retry coroutine, Paho callback threads and disconnect callers. It
     * stays null until the first connect attempt and again after disconnect.
     */
    @Volatile
    private var mqttClient: MqttClient? = null
    /**
     * Non-null while a first-connect loop runs, so startConsumeCommand can refuse to launch a
     * second loop.
     */
    @Volatile
    private var reconnectJob: Job? = null

    /**
     * SupervisorJob keeps one failed child from cancelling the scope, and Dispatchers.IO suits the
     * blocking connect call.
     */
    private val mqttScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private fun baseRoutingKey(): String {
        // With project p and site s this gives device.p.s, so the topics become
        // device.p.s.<deviceID> and device.p.s.all.
        return "device.${App.rabbitMqProjectName}.${App.rabbitMqSiteShortName}"
    }

    private fun deviceTopic(): String {
        return "${baseRoutingKey()}.${App.deviceID}"
    }

    private fun allTopic(): String {
        return "${baseRoutingKey()}.all"
    }

    fun startConsumeCommand(
        onCommandMessage: (String) -> Unit
    ) {
        // Either guard makes repeated calls return at once; the handler is captured only when a
        // new client is built.
        if (mqttClient?.isConnected == true) return
        if (reconnectJob?.isActive == true) return

        // Keeps trying to connect every 10 seconds until the client is connected
        reconnectJob = mqttScope.launch {
            // A single pass can block for up to the 10 second connection timeout before the 10
            // second delay.
            while (!(mqttClient?.isConnected == true)) {
                try {
                    connectIfNeeded(onCommandMessage)

                    if (mqttClient?.isConnected == true) {
                        LogUtil.writeAppLog("[$tag] mqtt initial connect success")
                        break
                    }
                } catch (e: Exception) {
                    Log.e(tag, "consume error", e)

                    // Only MqttException carries a reason code, so other exceptions log null here.
                    val reason = (e as? MqttException)?.reasonCode
                    val log = "mqtt consume error: ${e.javaClass.simpleName}, reason=${reason}, msg=${e.message}, cause=${e.cause?.message}"

                    Log.d(tag, "$log -> retry after 10s")
                    LogUtil.writeAppLog("[$tag] $log -> retry after 10s")
                }

                // The delay also follows a skipped attempt, so the loop keeps polling until device
                // and site values are set.
                delay(10_000)
            }

            // Clearing the job lets startConsumeCommand start a fresh loop later.
            reconnectJob = null
        }
    }

    private fun connectIfNeeded(
        onCommandMessage: (String) -> Unit
    ) {
        if (mqttClient?.isConnected == true) return

        // Returning without an exception leaves the client unconnected, which makes the caller
        // loop retry.
        if (App.deviceID.isBlank() || App.rabbitMqSiteShortName.isBlank()) {
            LogUtil.writeAppLog(
                "[$tag] mqtt connect skipped | empty device/site | " +
                        "device=${App.deviceID}, site=${App.rabbitMqSiteShortName}"
            )
            return
        }

        val scheme = if (App.rabbitMqUseSsl) "ssl" else "tcp"
        val brokerUri = "$scheme://${App.rabbitMqHost}:${App.rabbitMqttPort}"

        val deviceRoutingKey = deviceTopic()
        val allRoutingKey = allTopic()

        val clientId = "${App.rabbitMqProjectName}-${App.rabbitMqSiteShortName}-${App.deviceID}-"

        // The client of an earlier failed or dropped connect is closed before it is replaced.
        runCatching { mqttClient?.close() }
        mqttClient = MqttClient(
            brokerUri,
            clientId,
            MemoryPersistence()
        ).apply {
            // The callback is set before connect, so connectComplete also runs for the first
            // connection and subscribes then.
            setCallback(object : MqttCallbackExtended {
                override fun connectComplete(reconnect: Boolean, serverURI: String?) {
                    Log.d(tag, "mqtt connected reconnect=$reconnect uri=$serverURI")
                    LogUtil.writeAppLog("[$tag] mqtt connected reconnect=$reconnect uri=$serverURI")

                    subscribeCommandTopic()
                }

                override fun connectionLost(cause: Throwable?) {
                    Log.d(tag, "mqtt connection lost: ${cause?.message}")
                    LogUtil.writeAppLog("[$tag] mqtt connection lost: ${cause?.message}")
                }

                override fun messageArrived(topic: String?, message: MqttMessage?) {
                    // A missing message or payload becomes an empty string that still reaches the
                    // handler.
                    val payload = message?.payload?.toString(Charsets.UTF_8) ?: ""
                    val mqttUrl = "$brokerUri topic=$topic"

                    // Uses the parsed type trimmed and lowercased, so " Play " becomes play; a
                    // null, blank or unparsable value falls back to tag.
                    val apiName = try {
                        Gson().fromJson(payload, MqReceiveBaseData::class.java)
                            ?.type
                            ?.trim()
                            ?.lowercase()
                            ?.takeIf { it.isNotBlank() }
                            ?: tag
                    } catch (e: Exception) {
                        tag
                    }
                    // Handler exceptions are caught so a failing command is logged with status N
                    // instead of leaving the callback.
                    try {
                        LogUtil.writeApiLog("Y", apiName, mqttUrl)
                        LogUtil.writeApiLog("", apiName, payload)
                        onCommandMessage(payload)
                    } catch (e: Exception) {
                        val errMsg = e.message ?: "unknown"
                        LogUtil.writeApiLog("N", apiName, mqttUrl)
                        LogUtil.writeApiLog("", apiName, errMsg)

                        Log.e(tag, mqttUrl)
                        Log.e(tag, "error=$errMsg")
                        LogUtil.writeAppLog("[$tag] $mqttUrl : error=$errMsg")
                    }
                }

                override fun deliveryComplete(token: IMqttDeliveryToken?) {}
            })
        }

        val options = MqttConnectOptions().apply {
            // RabbitMQ's MQTT plugin reads a vhost:username pair from the user name.
            userName = "${App.rabbitMqVhost}:${App.rabbitMqUsername}"
            password = App.rabbitMqPassword.toCharArray()
            // Without a clean session the broker keeps this client id's subscriptions and queued
            // QoS 1 messages while it is offline.
            isCleanSession = false
            // Paho reconnects on its own after a lost connection, so the retry loop only has to
            // cover the first connect.
            isAutomaticReconnect = true
            connectionTimeout = 10
            keepAliveInterval = 30
        }

        Log.d(
            tag,
            "mqtt connect try uri=$brokerUri topic=$deviceRoutingKey, $allRoutingKey ssl=${App.rabbitMqUseSsl}"
        )
        LogUtil.writeAppLog(
            "[$tag] mqtt connect try uri=$brokerUri topic=$deviceRoutingKey, $allRoutingKey ssl=${App.rabbitMqUseSsl}"
        )

        // Blocks until connected or throws MqttException, which the retry loop catches and logs.
        mqttClient?.connect(options)

        Log.d(
            tag,
            "mqtt connect uri=$brokerUri topic=$deviceRoutingKey, $allRoutingKey ssl=${App.rabbitMqUseSsl}"
        )
        LogUtil.writeAppLog(
            "[$tag] mqtt connect uri=$brokerUri topic=$deviceRoutingKey, $allRoutingKey ssl=${App.rabbitMqUseSsl}"
        )
    }

    private fun subscribeCommandTopic() {
        val client = mqttClient ?: return
        if (!client.isConnected) return

        val deviceRoutingKey = deviceTopic()
        val allRoutingKey = allTopic()

        val topics = arrayOf(
            deviceRoutingKey,
            allRoutingKey
        )

        // QoS 1 means at-least-once delivery, so the handler may see a command more than once.
        val qos = intArrayOf(
            1,
            1
        )

        // Because this runs on every connectComplete, subscriptions are renewed after each
        // automatic reconnect.
        client.subscribe(topics, qos)

        Log.d(tag, "mqtt subscribe topic=$deviceRoutingKey, $allRoutingKey qos=1")
        LogUtil.writeAppLog("[$tag] mqtt subscribe topic=$deviceRoutingKey, $allRoutingKey qos=1")
    }

    fun disconnect() {
        // A first-connect loop still retrying ends here too; startConsumeCommand starts a new one.
        reconnectJob?.cancel()
        reconnectJob = null
        try {
            // disconnect is called only on a live connection, while close runs whenever a client
            // exists.
            if (mqttClient?.isConnected == true) {
                mqttClient?.disconnect()
            }

            mqttClient?.close()
            mqttClient = null

            Log.d(tag, "mqtt disconnected")
            LogUtil.writeAppLog("[$tag] mqtt disconnected")
        } catch (e: Exception) {
            Log.d(tag, "mqtt disconnect error: ${e.message}")
            LogUtil.writeAppLog("[$tag] mqtt disconnect error: ${e.message}")
        }
    }

    fun release() {
        disconnect()
    }
}
