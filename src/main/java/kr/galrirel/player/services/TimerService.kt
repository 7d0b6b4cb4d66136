/*
 * A foreground Android service that subscribes to a message-queue consumer and runs three periodic
 * coroutine loops: a file request every ten minutes while a file-request window is open, a status
 * report every 10 seconds and a touch report every 50 seconds. Each payload is parsed to a base
 * type, then dropped if the same type arrived under 5 seconds earlier, if it is older than 30
 * minutes or if its code is negative, and otherwise dispatched by its lowercased type. State is
 * shared through App flags (the file-request window, the running file task, init readiness) and
 * through companion flags that keep one task from overlapping itself. onDestroy cancels both
 * scopes and disconnects the consumer.
 */
package kr.galrirel.player.services

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.google.gson.Gson
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kr.galrirel.player.App
import kr.galrirel.player.data.receive.MqChanData
import kr.galrirel.player.data.receive.MqCommandReceiveData
import kr.galrirel.player.data.receive.MqInitData
import kr.galrirel.player.data.receive.MqReceiveBaseData
import kr.galrirel.player.data.receive.MqSsUploadData
import kr.galrirel.player.rabbitmq.RabbitMqttConsumer
import kr.galrirel.player.task.performStatusReportTask
import kr.galrirel.player.task.performTouchReportTask
import kr.galrirel.player.util.AgentUtil
import kr.galrirel.player.util.LogUtil
import kr.galrirel.player.util.TimeUtil
import kr.galrirel.player.util.keeper.KeeperBroadcastUtil
import kr.galrirel.player.util.mq.MqChannelFileUtil
import kr.galrirel.player.util.mq.MqCommandUtil
import kr.galrirel.player.util.mq.MqFileSyncUtil
import kr.galrirel.player.util.mq.MqReportUtil
import kr.galrirel.player.util.mq.MqSiteChanSyncUtil

class TimerService : Service() {

    private val tag = "TimerService"
    private val channelId = "timer_service_channel"

    /**
     * Runs the periodic loops on the IO dispatcher; the SupervisorJob keeps a failing child from
     * cancelling its siblings.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Parent of the three loops started in onCreate; ten-minute loops launched later by site-chan
     * run directly in scope, so scope.cancel is what stops those.
     */
    private var job: Job? = null
    /**
     * Blocks a second consumer and loop set from starting; onDestroy resets it.
     */
    @Volatile
    private var initialized = false

    /**
     * A separate scope for the consumer and the file syncs it starts, so these are cancelled apart
     * from the timer loops.
     */
    private val mqScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    companion object {
        // Companion flags live outside the instance; each is set while its task runs and cleared
        // in finally or on cancellation, so a second loop skips a round instead of overlapping.
        @Volatile
        var isTenMinutesTaskRunning = false

        @Volatile
        var is10SecondsStatusReportRunning = false

        @Volatile
        var is50SecondsTouchReportRunning = false

        // Matched against the trimmed, lowercased message type, so each constant must itself be
        // lowercase.
        const val COMMAND = "command"
        const val FILE = "file"
        const val INIT = "init"
        const val SS = "ss"
        const val CHAN = "chan"
        const val SITE_CHAN = "site-chan"
        const val SIGNAGE_INFO = "signage-info"
    }

    /**
     * Last accepted receive time in milliseconds per normalized type; a type with no entry counts
     * as 0, so its first message always passes.
     */
    private val lastMqReceiveAtMap = mutableMapOf<String, Long>()

    override fun onCreate() {
        super.onCreate()

        LogUtil.writeAppLog("[$tag] onCreate TimerService")

        createNotificationChannel()

        val notification = createNotification()
        // The channel created just above must exist before this notification is posted with id 1.
        startForeground(1, notification)

        if (initialized) return
        initialized = true

        startMqConsumer()

        // Set whether or not the window is renewed below, so a deadline still ahead keeps the
        // ten-minute loop's condition true.
        App.isFileRequestActive = true
        // Zero means no window has been set yet, and a past one has ended: either opens a new
        // window. A deadline still ahead is kept. 25 * 60 * 1000 = 1,500,000 ms, which is 25 minutes.
        if (App.fileRequestActiveUntil <= System.currentTimeMillis()) {
            App.isFileRequestActive = true
            App.fileRequestActiveUntil = System.currentTimeMillis() + (25 * 60 * 1000)
            LogUtil.writeAppLog("[$tag] file request active started until=${App.fileRequestActiveUntil}")
        }

        // The three loops run side by side as children of job and wait between rounds by
        // suspending, not by blocking.
        job = scope.launch {
            launch { manageTenMinutesTask() }
            launch { manageTenSecondsStatusReport() }
            launch { manageFiftySecondsTouchReport() }
        }
    }

    private fun startMqConsumer() {
        mqScope.launch {
            try {
                // Called once per payload; the inner catch confines a bad payload to that one
                // message, so the consumer keeps going.
                RabbitMqttConsumer.startConsumeCommand { payload ->
                    try {
                        val gson = Gson()
                        val base = gson.fromJson(payload, MqReceiveBaseData::class.java)
                        // Example: a type of " Site-Chan " becomes "site-chan" and matches
                        // SITE_CHAN.
                        val type = base.type.trim().lowercase()

                        val now = System.currentTimeMillis()
                        val lastAt = lastMqReceiveAtMap[type] ?: 0L
                        // Example: a message at 12,000 ms after one of the same type at 9,000 ms
                        // gives diff 3,000 and is dropped; a type never seen gives diff equal to
                        // now.
                        val diff = now - lastAt

                        // The same message type arriving again within 5 seconds is treated as a duplicate
                        if (diff < 5_000L) {
                            LogUtil.writeAppLog("[$tag] mq duplicate ignored type=$type diff=${diff}ms")
                            return@startConsumeCommand
                        }

                        // Recorded before the age and code checks, so a message rejected by those
                        // still starts a new 5-second window for its type.
                        lastMqReceiveAtMap[type] = now

                        // The timestamp is compared in seconds, and 30 * 60 = 1,800: a timestamp
                        // of 1,000 is accepted up to 2,800 s and dropped from 2,801 s.
                        val nowTs = System.currentTimeMillis() / 1000
                        if (nowTs - base.timestamp > 30 * 60) {
                            LogUtil.writeAppLog("[$tag] expired message ignored type=$type time=${base.time} timestamp=${base.timestamp}")
                            return@startConsumeCommand
                        }

                        // Only negative codes are dropped; zero and positive codes go on to
                        // dispatch.
                        if (base.code < 0) {
                            LogUtil.writeAppLog("[$tag] code ignored type=$type code=${base.code} message=${base.message}")
                            return@startConsumeCommand
                        }

                        when (type) {
                            SIGNAGE_INFO -> {
                                LogUtil.writeAppLog("[$tag] $SIGNAGE_INFO received")
                                AgentUtil.handleSignageInfo(payload)
                            }

                            SITE_CHAN -> {
                                LogUtil.writeAppLog("[$tag] $SITE_CHAN received")

                                // A fresh reading that shadows the outer now.
                                val now = System.currentTimeMillis()

                                // While a window is open its loop is still running and rereads the
                                // deadline each round, so moving the deadline is enough. Otherwise
                                // the earlier loop has ended and cleared the flag, and a new loop
                                // has to be started.
                                if (App.isFileRequestActive) {
                                    App.fileRequestActiveUntil = now + (25 * 60 * 1000)

                                    LogUtil.writeAppLog(
                                        "[$tag] file request active extended by site-chan until=${TimeUtil.formatMillis(App.fileRequestActiveUntil)} (${App.fileRequestActiveUntil})"
                                    )
                                } else {
                                    App.isFileRequestActive = true
                                    App.fileRequestActiveUntil = now + (25 * 60 * 1000)

                                    LogUtil.writeAppLog(
                                        "[$tag] file request active started by site-chan until=${TimeUtil.formatMillis(App.fileRequestActiveUntil)} (${App.fileRequestActiveUntil})"
                                    )

                                    // Launched in scope rather than under job, so it runs until
                                    // its own window closes or scope is cancelled.
                                    scope.launch {
                                        manageTenMinutesTask()
                                    }
                                }

                                // Runs after the window update, in the consumer callback itself.
                                MqSiteChanSyncUtil.syncFromMqJson(payload)
                            }

                            SS -> {
                                // Parsed a second time into its own type for the upload fields.
                                val data = gson.fromJson(payload, MqSsUploadData::class.java)

                                if (data.upload) {
                                    LogUtil.writeAppLog("[$tag] ss upload enable until=${data.untilTime}")
                                } else {
                                    LogUtil.writeAppLog("[$tag] ss upload disable")
                                }

                                KeeperBroadcastUtil.sendKeeperSsUploadBroadcast(data)
                            }

                            CHAN -> {
                                val data = gson.fromJson(payload, MqChanData::class.java)

                                // A blank channel returns before anything is saved.
                                if (data.chan.isBlank()) {
                                    LogUtil.writeAppLog("[$tag] chan received but chan is blank")
                                    return@startConsumeCommand
                                }

                                LogUtil.writeAppLog("[$tag] chan received chan=${data.chan}")
                                MqChannelFileUtil.saveMqChanJson(data.chan, payload)
                            }

                            FILE -> {
                                // Every file message releases the mismatch wait, including one
                                // dropped below because a file task is running.
                                if (App.isFileMismatchRequestWaiting) {
                                    App.isFileMismatchRequestWaiting = false
                                    LogUtil.writeAppLog("[$tag] file mismatch response received → release waiting")
                                }

                                if (App.isFileTaskProcessing) {
                                    LogUtil.writeAppLog("[$tag] file ignored: file task already running")
                                    return@startConsumeCommand
                                }

                                LogUtil.writeAppLog("[$tag] file received")
                                // Launched so the callback returns without waiting for the sync to
                                // finish.
                                mqScope.launch { MqFileSyncUtil.syncFromMqJson(payload) }
                            }

                            INIT -> {
                                LogUtil.writeAppLog("[$tag] init received")
                                val data = gson.fromJson(payload, MqInitData::class.java)

                                // Init readiness needs both flags, and each part sets its own flag
                                // once it is done.
                                val signageInfo = data.signageInfo
                                if (signageInfo != null) {
                                    LogUtil.writeAppLog("[$tag] init signage-info received")
                                    // The nested object is turned back into JSON so it takes the
                                    // same path as a standalone signage-info payload.
                                    AgentUtil.handleSignageInfo(gson.toJson(signageInfo), true)
                                    App.initSignageReady = true
                                    checkInitReadyAndBroadcast()
                                }

                                val ssData = data.ss
                                if (ssData != null) {
                                    if (ssData.upload) {
                                        LogUtil.writeAppLog("[$tag] init ss upload enable until=${ssData.untilTime}")
                                    } else {
                                        LogUtil.writeAppLog("[$tag] init ss upload disable")
                                    }

                                    KeeperBroadcastUtil.sendKeeperSsUploadBroadcast(ssData)
                                }

                                val fileRaw = data.file
                                if (fileRaw != null) {
                                    if (App.isFileTaskProcessing) {
                                        LogUtil.writeAppLog("[$tag] init file ignored: file task already running")
                                        // the running sync brings the files: ready once it ends
                                        mqScope.launch {
                                            // Polls once a second until the running file task
                                            // clears its flag.
                                            while (App.isFileTaskProcessing) delay(1_000)
                                            App.initFileReady = true
                                            checkInitReadyAndBroadcast()
                                        }
                                    } else {
                                        LogUtil.writeAppLog("[$tag] init file received")
                                        mqScope.launch {
                                            // The file part is turned back into JSON and synced;
                                            // readiness is marked only after this call returns.
                                            MqFileSyncUtil.syncFromMqJson(gson.toJson(fileRaw))
                                            App.initFileReady = true
                                            checkInitReadyAndBroadcast()
                                        }
                                    }
                                } else {
                                    // an init without a file part has no files to wait for
                                    App.initFileReady = true
                                    checkInitReadyAndBroadcast()
                                }
                            }

                            COMMAND -> {
                                val data = gson.fromJson(payload, MqCommandReceiveData::class.java)
                                // The handler gets both the parsed command and the raw payload.
                                MqCommandUtil.handleCommand(data, payload)
                            }

                            else -> {
                                // Logs the type as received, before trimming and lowercasing.
                                LogUtil.writeAppLog("[$tag] unknown type: ${base.type}")
                            }
                        }
                    } catch (e: Exception) {
                        LogUtil.writeAppLog("[$tag] mq message handle skipped: ${e.message}")
                    }
                }
            } catch (e: Exception) {
                // Catches failures while starting consumption; this code makes no second attempt.
                LogUtil.writeAppLog("[$tag] mq consumer start skipped: ${e.message}")
            }
        }
    }

    /**
     * Called from the consumer callback and from mqScope coroutines. It sends ACTION_INIT_READY
     * when signage and file readiness are both true, and App.initReadySent then stops any further
     * sends.
     */
    private fun checkInitReadyAndBroadcast() {
        LogUtil.writeAppLog(
            "[$tag] init ready check " +
                    "signage=${App.initSignageReady}, file=${App.initFileReady}, sent=${App.initReadySent}"
        )

        if (App.initReadySent) return

        if (App.initSignageReady && App.initFileReady) {
            App.initReadySent = true
            LogUtil.writeAppLog("[$tag] init ready broadcast")
            val intent = Intent(App.ACTION_INIT_READY)
            sendBroadcast(intent)
        }
    }

    /**
     * Sends a file request report each round while the window is open. The condition is read again
     * after every 10-minute wait, so extensions take effect. Example: a window opened at minute 0
     * ends at minute 25, so requests go out at 0, 10 and 20, and the check at 30 ends the loop.
     */
    private suspend fun manageTenMinutesTask() {
        while (App.isFileRequestActive &&
            System.currentTimeMillis() <= App.fileRequestActiveUntil
        ) {
            try {
                // Throws CancellationException once the coroutine is cancelled, which the catch
                // below handles.
                coroutineContext.ensureActive()
                // Skips the request while another instance of this loop is sending, for example
                // one started by site-chan.
                if (!isTenMinutesTaskRunning) {
                    isTenMinutesTaskRunning = true
                    try {
                        // Clears any pending mismatch wait before each new request.
                        App.isFileMismatchRequestWaiting = false
                        LogUtil.writeAppLog("[$tag] request file")
                        MqReportUtil.sendRequestReport(FILE)
                    } catch (e: Exception) {
                        LogUtil.writeAppLog("[$tag] request file error: ${e.message}")
                    } finally {
                        isTenMinutesTaskRunning = false
                    }
                }
            } catch (e: CancellationException) {
                // After the break, the delay in finally throws again because the coroutine is
                // cancelled, so the coroutine leaves by that exception.
                isTenMinutesTaskRunning = false
                LogUtil.writeAppLog("[$tag] 10m file request stopped: ${e.message}")
                break
            } finally {
                // Waits before the next round, also when the round failed or was cancelled
                delay(10 * 60 * 1000)
            }
        }
        // Reached when the window lapses; clearing the flag lets the next site-chan message start
        // a new loop.
        App.isFileRequestActive = false
        LogUtil.writeAppLog("[$tag] file request active ended until=${App.fileRequestActiveUntil}")
    }

    /**
     * Runs until cancelled. The wait starts after the task ends, so rounds come every task time
     * plus 10 seconds.
     */
    private suspend fun manageTenSecondsStatusReport() {
        while (true) {
            try {
                coroutineContext.ensureActive()
                if (!is10SecondsStatusReportRunning) {
                    is10SecondsStatusReportRunning = true
                    try {
                        performStatusReportTask()
                    } catch (e: Exception) {
                        LogUtil.writeAppLog("[$tag] Task 10s status report error: ${e.message}")
                    } finally {
                        is10SecondsStatusReportRunning = false
                    }
                }
            } catch (e: CancellationException) {
                is10SecondsStatusReportRunning = false
                LogUtil.writeAppLog("[$tag] 10s status report stopped: ${e.message}")
                break
            } finally {
                delay(10_000)
            }
        }
    }

    /**
     * Same structure as the status loop, with a 50-second wait after each task.
     */
    private suspend fun manageFiftySecondsTouchReport() {
        while (true) {
            try {
                coroutineContext.ensureActive()
                if (!is50SecondsTouchReportRunning) {
                    is50SecondsTouchReportRunning = true
                    try {
                        performTouchReportTask()
                    } catch (e: Exception) {
                        LogUtil.writeAppLog("[$tag] Task 50s touch report error: ${e.message}")
                    } finally {
                        is50SecondsTouchReportRunning = false
                    }
                }
            } catch (e: CancellationException) {
                is50SecondsTouchReportRunning = false
                LogUtil.writeAppLog("[$tag] 50s touch report stopped: ${e.message}")
                break
            } finally {
                delay(50_000)
            }
        }
    }

    /**
     * IMPORTANCE_MIN keeps the required foreground notification unobtrusive; creating a channel
     * whose id already exists leaves that channel as it is.
     */
    private fun createNotificationChannel() {
        val serviceChannel = NotificationChannel(
            channelId,
            "Timer Service Channel",
            NotificationManager.IMPORTANCE_MIN
        )
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(serviceChannel)
    }

    /**
     * Minimal-priority notification that startForeground needs in onCreate.
     */
    private fun createNotification(): Notification {
        return NotificationCompat.Builder(this, channelId)
            .setContentTitle("Timer Service")
            .setContentText("Running periodic tasks in the background")
            .setSmallIcon(android.R.drawable.ic_menu_info_details)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .build()
    }

    /**
     * Binding is not supported; the service is only started.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The system does not recreate the service after killing it, so onCreate runs again only
        // when the service is next started.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the timer loops, including site-chan loops in scope, then the consumer work, then
        // the consumer connection, and resets initialized so a later onCreate sets everything up
        // again.
        job?.cancel()
        scope.cancel()
        mqScope.cancel()
        RabbitMqttConsumer.disconnect()
        initialized = false
    }
}
