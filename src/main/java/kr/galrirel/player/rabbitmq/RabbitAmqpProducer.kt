/*
 * Reads the JSON files waiting in the app's cache folder and publishes each one, in file-name
 * order, to a RabbitMQ exchange, deleting a file once it has been published. sendPendingMessages
 * runs the work on an IO coroutine, and for each file sendMessageFile opens the shared connection
 * and channel through connectIfNeeded only when they are not already open. The connection,
 * channel, connectedUrl and isSending flag are object-wide state shared by every call. Each file's
 * outcome goes to the app log and, as a pair of lines, to the API log under a tag taken from the
 * file name. release ends the object: it disconnects and cancels the scope.
 */
package kr.galrirel.player.rabbitmq

import android.util.Log
import com.rabbitmq.client.Channel
import com.rabbitmq.client.Connection
import com.rabbitmq.client.ConnectionFactory
import java.io.File
import java.nio.charset.StandardCharsets
import javax.net.ssl.SSLContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kr.galrirel.player.App
import kr.galrirel.player.util.LogUtil

/**
 * 캐시 폴더에 저장된 json 파일들을 읽어서
 * RabbitMQ exchange로 재전송한다.
 */
object RabbitAmqpProducer {

    /**
     * SupervisorJob keeps one failed coroutine from cancelling the whole scope; the scope is
     * cancelled only in release.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private var connection: Connection? = null
    private var channel: Channel? = null

    /**
     * Set before the coroutine is launched and cleared in its finally block, so only one pass over
     * the folder runs at a time.
     */
    @Volatile
    private var isSending = false

    private val exchangeName: String = App.amqpExchangeName

    /**
     * 대기 중인 json 파일들을 이름순으로 전송한다.
     * 전송에 실패하면 나머지 파일은 보내지 않고 중단한다.
     */
    fun sendPendingMessages(
        callback: (Boolean, String) -> Unit = { _, _ -> }
    ) {
        // A call made while a pass is still running gets false through the callback and touches no
        // file.
        if (isSending) {
            val msg = "pending send skipped: already sending"
            LogUtil.writeAppLog("[RabbitAmqpProducer] $msg")
            Log.d("RabbitAmqpProducer", msg)
            callback(false, msg)
            return
        }

        isSending = true

        scope.launch {
            try {
                val list = getPendingMessageFiles()

                // A missing folder or a folder with no JSON files is reported as success.
                if (list.isEmpty()) {
                    val msg = "pending message empty"
                    Log.d("RabbitAmqpProducer", msg)
                    callback(true, msg)
                    return@launch
                }

                // The callback fires once per file, and the loop stops at the first failure. For
                // example, with files a, b and c where b fails, the callback gets true for a and
                // false for b, and b and c stay on disk for the next call.
                list.forEach { file ->
                    val result = sendMessageFile(file)

                    callback(result.first, result.second)

                    if (!result.first) {
                        Log.e("RabbitAmqpProducer", "pending send stopped: ${file.name}")
                        LogUtil.writeAppLog("[RabbitAmqpProducer] pending send stopped: ${file.name}")
                        return@launch
                    }
                }

            } finally {
                // Runs on the early returns and on exceptions too, so the flag cannot stay set
                // after a pass that has started.
                isSending = false
            }
        }
    }

    private fun getPendingMessageFiles(): List<File> {
        // listFiles gives null when the folder cannot be listed, which becomes an empty list; the
        // extension check ignores case.
        return App.SPACE_CACHE_FOLDER
            .listFiles { file ->
                file.isFile && file.extension.lowercase() == "json"
            }
            ?.sortedBy { it.name }
            ?: emptyList()
    }

    /**
     * 하나의 json 파일을 RabbitMQ exchange로 전송한다.
     * 성공하면 파일을 삭제한다.
     */
    private fun sendMessageFile(file: File): Pair<Boolean, String> {

        val routingKey = App.amqpRoutingKey
        val apiLogTag = getApiLogTag(file)

        // Built from App settings first so the catch block has a URL to log even when connecting
        // throws; it is replaced by connectedUrl once the connection succeeds.
        var amqpUrl = buildAmqpUrl()

        return try {

            connectIfNeeded()

            amqpUrl = connectedUrl

            val ch = channel

            // On a missing or closed channel the file is kept and an "N" line pair is written to
            // the API log.
            if (ch == null || !ch.isOpen) {

                val msg = "send failed: channel is null or closed file=${file.name}"

                LogUtil.writeAppLog(
                    "[RabbitAmqpProducer] $msg"
                )

                Log.e(
                    "RabbitAmqpProducer",
                    msg
                )

                LogUtil.writeApiLog(
                    "N",
                    apiLogTag,
                    amqpUrl
                )

                LogUtil.writeApiLog(
                    "",
                    apiLogTag,
                    msg
                )

                return false to msg
            }

            val messageBody = file.readText(Charsets.UTF_8)

            // Blank, "{}" and "null" bodies are deleted without being published and count as
            // success, so they do not hold back the files after them.
            if (
                messageBody.isBlank() ||
                messageBody.trim() == "{}" ||
                messageBody.trim() == "null"
            ) {

                val deleted = file.delete()

                val msg =
                    "empty json ignored file=${file.name} deleted=$deleted"

                Log.d(
                    "RabbitAmqpProducer",
                    msg
                )

                LogUtil.writeAppLog(
                    "[RabbitAmqpProducer] $msg"
                )

                return true to msg
            }

            val body = messageBody
                .toByteArray(StandardCharsets.UTF_8)

            ch.basicPublish(
                exchangeName,
                routingKey,
                null,
                body
            )

            // The file is deleted only after basicPublish has returned without throwing.
            val deleted = file.delete()

            val msg = """
                send success
                $amqpUrl
                file=${file.name}
                deleted=$deleted
                $messageBody
            """.trimIndent()

            // api log 구조 유지
            // Y / tag / url
            LogUtil.writeApiLog(
                "Y",
                apiLogTag,
                amqpUrl
            )

            // 다음 줄:
            // 빈 값 / tag / body
            LogUtil.writeApiLog(
                "",
                apiLogTag,
                messageBody
            )

            Log.d(
                "RabbitAmqpProducer",
                msg
            )

            true to msg

        } catch (e: Exception) {

            // Any exception from connecting, reading or publishing gives a false result and leaves
            // the file on disk.
            val errorMsg = e.message ?: "unknown"

            val msg = """
                send fail
                $amqpUrl
                file=${file.name}
                error=$errorMsg
            """.trimIndent()

            LogUtil.writeApiLog(
                "N",
                apiLogTag,
                amqpUrl
            )

            LogUtil.writeApiLog(
                "",
                apiLogTag,
                errorMsg
            )

            Log.e(
                "RabbitAmqpProducer",
                msg
            )

            LogUtil.writeAppLog(
                "[RabbitAmqpProducer] $msg"
            )

            false to msg
        }
    }

    /**
     * Updated only when a new connection is built, so a reused connection keeps the URL logged at
     * its creation.
     */
    private var connectedUrl: String = ""

    private fun connectIfNeeded() {

        // An open connection and an open channel are reused. Otherwise the old connection is
        // closed and a new connection and channel are created.
        if (
            connection != null &&
            connection?.isOpen == true &&
            channel != null &&
            channel?.isOpen == true
        ) {
            return
        }

        // Every connection setting is read from App each time a new connection is made.
        val factory = ConnectionFactory().apply {

            host = App.rabbitMqHost
            port = App.rabbitMqPort

            virtualHost = App.rabbitMqVhost

            username = App.rabbitMqUsername
            password = App.rabbitMqPassword

            if (App.rabbitMqUseSsl) {
                // 기본 trust store 로 서버 인증서를 검증한다
                useSslProtocol(SSLContext.getDefault())
                // and the certificate must name the host connected to
                enableHostnameVerification()
            }

            // Lets the client reconnect on its own and restore its channels after a network
            // failure.
            isAutomaticRecoveryEnabled = true
            isTopologyRecoveryEnabled = true
        }

        connectedUrl = buildAmqpUrl(factory)

        // A connection left open behind a closed or missing channel is closed before it is
        // replaced, and abort() also ends its automatic recovery.
        connection?.abort()
        connection = factory.newConnection()

        // Stays null if no connection was made, which sendMessageFile checks before publishing.
        channel = connection?.createChannel()

        Log.d(
            "RabbitAmqpProducer",
            "producer connected host=${App.rabbitMqHost} port=${App.rabbitMqPort} ssl=${App.rabbitMqUseSsl}"
        )

        LogUtil.writeAppLog(
            "[RabbitAmqpProducer] producer connected host=${App.rabbitMqHost} port=${App.rabbitMqPort}"
        )
    }

    /**
     * The channel is closed before its connection. The fields are set to null so the next send
     * reconnects, but if a close throws, the nulling is skipped and the stale references remain.
     */
    fun disconnect() {

        try {

            if (
                channel != null &&
                channel?.isOpen == true
            ) {
                channel?.close()
            }

            if (
                connection != null &&
                connection?.isOpen == true
            ) {
                connection?.close()
            }

            channel = null
            connection = null

            Log.e(
                "RabbitAmqpProducer",
                "producer disconnected"
            )

            LogUtil.writeAppLog(
                "[RabbitAmqpProducer] producer disconnected"
            )

        } catch (e: Exception) {

            Log.e(
                "RabbitAmqpProducer",
                "disconnect error: ${e.message}"
            )

            LogUtil.writeAppLog(
                "[RabbitAmqpProducer] disconnect error: ${e.message}"
            )
        }
    }

    fun release() {

        disconnect()

        // Cancelled only here; a cancelled scope does not run any coroutine launched later.
        scope.cancel()
    }

    /**
     * api 로그에 기록할 tag 추출
     *
     * 파일명을 "_" 로 나눠 앞의 두 부분을 뺀 나머지를 tag 로 쓴다.
     * 나머지가 없으면 "status".
     */
    private fun getApiLogTag(file: File): String {

        // For example, "A_1_play_end.json" splits into A, 1, play and end, and drops the first two
        // parts, which gives "play_end"; "A_1.json" gives "status".
        val name = file.nameWithoutExtension

        val parts = name.split("_")

        return if (parts.size <= 2) {
            "status"
        } else {
            parts.drop(2).joinToString("_")
        }
    }

    /**
     * 로그용 AMQP URL을 생성한다.
     */
    private fun buildAmqpUrl(factory: ConnectionFactory? = null): String {

        val protocol = if (App.rabbitMqUseSsl) "amqps" else "amqp"
        val host = factory?.host ?: App.rabbitMqHost
        val port = factory?.port ?: App.rabbitMqPort
        val vhost = factory?.virtualHost ?: App.rabbitMqVhost

        return "$protocol://$host:$port/$vhost"
    }
}
