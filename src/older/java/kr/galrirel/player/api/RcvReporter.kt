/*
 * Builds and posts device status reports (command results, events, app version, test-mode flag) to
 * the receiver endpoint via CallApi. Each suspend method resolves the API key and device ID, wraps
 * its arguments in a payload, and returns the Result of one post unchanged. The Async variants
 * launch the matching suspend method on Dispatchers.IO inside a caller-supplied scope and discard
 * that Result, returning only the Job for cancel or join. The object keeps no state of its own;
 * credentials live in App.
 */
package kr.galrirel.player.api

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kr.galrirel.player.App
import kr.galrirel.player.api.request.CurrentTimeRcvRequest
import kr.galrirel.player.api.request.EventReport
import kr.galrirel.player.api.request.ResultReport
import kr.galrirel.player.api.request.TestModeReport
import kr.galrirel.player.api.request.VersionReport

/**
 * RCV report helper.
 *
 * Each report is sent as a [CurrentTimeRcvRequest] with its own subType:
 *
 *     cmdResult -> subType 1
 *     event     -> subType 2
 *     version   -> subType 4
 *     testPing  -> subType 0
 *
 * The API key and device ID are fetched when the cached values are blank.
 */
object RcvReporter {

    /* ---------- Low-level dispatcher ---------- */

    private suspend fun send(req: CurrentTimeRcvRequest) = CallApi().postRcvCurrent(req)

    /* ---------- Suspend wrappers ---------- */

    suspend fun cmdResult(
        event: String,
        result: String,
    ): Result<String> {
        // The key is resolved before the device ID, so when both are blank the two fetches run one
        // after another in this coroutine.
        val apiKey = App.apiKey.ifBlank { App.fetchApiKey() }
        val deviceId = App.deviceID.ifBlank { App.fetchDeviceID() }
        val req =
            CurrentTimeRcvRequest(
                apiKey = apiKey,
                deviceID = deviceId,
                subType = 1,
                payload = ResultReport(event, result),
            )
        // A fresh CallApi is built for every send; its Result is passed back without inspection.
        return send(req)
    }

    suspend fun event(
        event: String,
        trigger: String,
        desc: String,
    ): Result<String> {
        val apiKey = App.apiKey.ifBlank { App.fetchApiKey() }
        val deviceId = App.deviceID.ifBlank { App.fetchDeviceID() }
        val req =
            CurrentTimeRcvRequest(
                apiKey = apiKey,
                deviceID = deviceId,
                subType = 2,
                payload = EventReport(event, trigger, desc),
            )
        return send(req)
    }

    suspend fun version(ver: String): Result<String> {
        val apiKey = App.apiKey.ifBlank { App.fetchApiKey() }
        val deviceId = App.deviceID.ifBlank { App.fetchDeviceID() }
        val req =
            CurrentTimeRcvRequest(
                apiKey = apiKey,
                deviceID = deviceId,
                subType = 4,
                payload = VersionReport(ver),
            )
        return send(req)
    }

    /**
     * With no argument this reports test mode as switched on.
     */
    suspend fun testPing(enabled: Boolean = true): Result<String> {
        val apiKey = App.apiKey.ifBlank { App.fetchApiKey() }
        val deviceId = App.deviceID.ifBlank { App.fetchDeviceID() }
        val req =
            CurrentTimeRcvRequest(
                apiKey = apiKey,
                deviceID = deviceId,
                subType = 0,
                payload = TestModeReport(enabled),
            )
        return send(req)
    }

    /* ---------- Fire-and-forget wrappers ---------- */

    fun cmdResultAsync(
        scope: CoroutineScope,
        event: String,
        result: String,
    ): Job = scope.launch(Dispatchers.IO) { cmdResult(event, result) }

    /**
     * Inside the lambda, event(...) resolves to the suspend method, since the String parameter of
     * the same name cannot be invoked.
     */
    fun eventAsync(
        scope: CoroutineScope,
        event: String,
        trigger: String,
        desc: String,
    ): Job = scope.launch(Dispatchers.IO) { event(event, trigger, desc) }

    fun versionAsync(
        scope: CoroutineScope,
        ver: String,
    ): Job = scope.launch(Dispatchers.IO) { version(ver) }

    /**
     * The Job finishes once the ping is sent, whether its Result is a success or a failure, since
     * nothing reads it.
     */
    fun testPingAsync(
        scope: CoroutineScope,
        enabled: Boolean = true,
    ): Job = scope.launch(Dispatchers.IO) { testPing(enabled) }
}
