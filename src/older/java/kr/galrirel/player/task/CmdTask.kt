package kr.galrirel.player.task

import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kr.galrirel.player.App
import kr.galrirel.player.api.CallApi
import kr.galrirel.player.api.RcvReporter
import kr.galrirel.player.api.response.CommandResponse
import kr.galrirel.player.util.LogUtil

/**
 * getCmd 서버 폴링. device.command 가 있으면 onCommand 로 넘기고, 실행은 호출부에 맡긴다.
 *
 * command 가 비어 있고 device.event 가 있으면 cmd_result 로 "Y" 를 보고한다.
 *
 * 반환값은 command 또는 event 를 처리했는지 여부다.
 */
suspend fun performCmdTask(
    onCommand: (CommandResponse) -> Unit,
    gson: Gson = Gson()
): Boolean = withContext(Dispatchers.IO) {
    // Without a device ID and API key, nothing is fetched or reported.
    if (App.deviceID.isBlank() || App.apiKey.isBlank()) return@withContext false

    val cmdRes = CallApi().getCmd()
    // A failure is logged and reported with the message cut to 200 characters, then the next line
    // returns false.
    cmdRes.exceptionOrNull()?.let { e ->
        LogUtil.writeAppLog("[CMD] getCmd Failed : ${e.message ?: "unknown"}")
        RcvReporter.event("CmdApiError", "TimerService", (e.message ?: "unknown").take(200))
    }

    val cmdJson = cmdRes.getOrNull() ?: return@withContext false

    // getCmd 응답을 CommandResponse 로 파싱
    val parseRes = runCatching { gson.fromJson(cmdJson, CommandResponse::class.java) }
    parseRes.exceptionOrNull()?.let { e ->
        RcvReporter.event("CmdParseError", "TimerService", (e.message ?: "parse error").take(200))
        return@withContext false
    }
    val response = parseRes.getOrNull() ?: return@withContext false

    // Null and whitespace-only values both become empty, meaning absent.
    val command = response.device.command?.trim().orEmpty()
    val event = response.device.event?.trim().orEmpty()
    // command 가 있으면 onCommand 로 넘기고 이벤트는 건드리지 않는다.
    if (command.isNotEmpty()) {
        LogUtil.writeAppLog("[CMD] received: $command (event='$event')")
        // Runs on the IO dispatcher; the event is left unreported.
        onCommand(response)
        return@withContext true
    }

    // command 가 없으면 이벤트를 완료("Y")로 보고한다.
    if (event.isEmpty()) return@withContext false
    // Reached only with no command and a non-empty event.
    RcvReporter.cmdResult(event, "Y")
    return@withContext true
}
