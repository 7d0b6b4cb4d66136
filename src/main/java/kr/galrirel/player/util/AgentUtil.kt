/*
 * Loads and refreshes the player's layout configuration, stores incoming signage info, zips and
 * prunes log files, hashes files and launches a companion app. readJsonFile is the shared reader.
 * setLayoutData rebuilds App.layoutList from layout_config.json: it first tries a ConfigResponse
 * object, then a bare array in either the old item format or the new one. handleSignageInfo parses
 * an info payload, saves it, updates App fields and hands its layouts to
 * updateLayoutConfigIfChanged, which rewrites the config and broadcasts only when layouts or
 * weather customs differ. makeZipLog and cleanupOldZipLogs share the log_yyyy.MM.dd.zip naming, so
 * cleanup prunes the files zipping produces by the date part of their names.
 */
package kr.galrirel.player.util

import android.content.Intent
import android.util.Log
import android.widget.Toast

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.gun0912.tedpermission.provider.TedPermissionProvider

import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import kr.galrirel.player.App
import kr.galrirel.player.api.CallApi
import kr.galrirel.player.api.response.ConfigResponse
import kr.galrirel.player.data.LayoutData
import kr.galrirel.player.data.OldLayoutItem
import kr.galrirel.player.data.receive.MqInfoData
import kr.galrirel.player.util.keeper.KeeperBroadcastUtil

object AgentUtil {
    private val gson: Gson by lazy { Gson() }

    /**
     * Holds the raw signage-info payload, overwritten by saveInfoJson on every successful parse in
     * handleSignageInfo.
     */
    private val infoJsonFile: File by lazy {
        File(App.SPACE_DATA_FOLDER, "info.json")
    }

    /**
     * Points at the same layout_config.json that readLayoutConfigJsonFile reads.
     */
    private val cfgJsonFile: File by lazy {
        File(App.SPACE_CONFIG_FOLDER, "layout_config.json")
    }

    /**
     * Returns "" when the file is missing, blank or unreadable, as readJsonFile does.
     */
    fun readLayoutConfigJsonFile(): String {
        return readJsonFile(App.SPACE_CONFIG_FOLDER, "layout_config.json")
    }

    fun readJsonFile(folder: File, fileName: String): String {
        return readJsonFile(File(folder, fileName))
    }

    /**
     * JSON 파일을 읽어 String 형태로 반환
     * @param file 읽을 파일
     * @return 파일 내용을 String 형태로 반환, 실패 시 빈 문자열 반환
     */
    fun readJsonFile(file: File?): String {
        // Null, missing, blank and failed reads all return "", so callers cannot tell these cases
        // apart.
        if (file == null) {
            LogUtil.writeAppLog("[readJsonFile] readJsonFile: file is null")
            Log.e("[readJsonFile]", "readJsonFile: file is null")
            return ""
        }

        if (!file.exists()) {
            LogUtil.writeAppLog("[readJsonFile] readJsonFile: file does not exist - ${file.path}")
            Log.e("[readJsonFile]", "readJsonFile: file does not exist - ${file.path}")
            return ""
        }

        return try {
            // use closes the stream on the early returns and on exceptions; the returns inside the
            // lambda exit readJsonFile itself.
            FileInputStream(file).use { fileInputStream ->
                val reader = BufferedReader(InputStreamReader(fileInputStream))
                val stringBuilder = StringBuilder()
                var line: String? = reader.readLine()
                while (line != null) {
                    // readLine strips line terminators, so "\r\n" endings come back as "\n"; for
                    // lines "a" and "b" the builder holds "a\nb\n" before the trailing newline is
                    // cut.
                    stringBuilder.append(line).append("\n")
                    line = reader.readLine()
                }
                if (stringBuilder.isNotEmpty()) {
                    stringBuilder.setLength(stringBuilder.length - 1) // 마지막 개행 제거
                }
                // trim also drops leading and trailing whitespace, so content of only spaces
                // counts as blank below.
                val fileContent = stringBuilder.toString().trim()

                // This case is written to Logcat only, not to the app log.
                if (fileContent.isBlank()) {
                    Log.e("[readJsonFile]", "readJsonFile: file is empty - ${file.path}")
                    return ""
                }

                return fileContent
            }
        } catch (e: Exception) {
            LogUtil.writeAppLog("[readJsonFile] eadJsonFile: Error reading file - ${e.message}")
            Log.e("[readJsonFile]", "readJsonFile: Error reading file - ${e.message}")
            ""
        }
    }

    /**
     * Clears App.layoutList first, so any failure leaves it empty and returns 0; on success
     * returns the number of layouts loaded.
     */
    fun setLayoutData() : Int {
        LogUtil.writeAppLog("[Util]_SettingActivity setLayoutData")
        App.layoutList.clear()
        val jsonConfig = readLayoutConfigJsonFile()
        LogUtil.writeAppLog("[Util]_SettingActivity setLayoutData ${jsonConfig}")
        val gson = Gson()

        try {
            // A top-level array fails here with a parse exception and falls through to the array
            // attempt; "" parses to null, so config.layouts throws and is caught the same way.
            val config = gson.fromJson(jsonConfig, ConfigResponse::class.java)
            // A config object with null layouts returns 0 here without trying the array formats;
            // null entries are dropped.
            val layouts = config.layouts ?: emptyList()
            App.layoutList.addAll(layouts.filterNotNull())
            LogUtil.writeAppLog("[LayoutData] config.layouts size = ${App.layoutList.size}")
            return App.layoutList.size

        } catch (e: Exception) {
            // ConfigResponse 형식이 아니면 배열 형식으로 다시 시도
        }
        return try {
            // OldLayout 여부를 판단하기 위해 Map으로 먼저 시도
            val jsonArrayType = object : TypeToken<List<Map<String, Any>>>() {}.type
            // Gson returns null for "", and assigning it to this non-null type throws, so an empty
            // file ends in the catch with 0.
            val rawList: List<Map<String, Any>> = gson.fromJson(jsonConfig, jsonArrayType)

            // The format is decided by the first element alone: an empty array takes the
            // new-format branch, adds nothing and returns 0.
            val isOldLayout = rawList.firstOrNull()?.containsKey("positionX") == true

            if (isOldLayout) {
                val oldLayoutType = object : TypeToken<List<OldLayoutItem>>() {}.type
                val oldLayoutList: List<OldLayoutItem> = gson.fromJson(jsonConfig, oldLayoutType)

                // OldLayout을 변환하고 layoutLabel을 순서대로 설정
                val labels = listOf("A", "B", "C", "D", "E", "F", "G", "H", "I", "J")

                // Labels follow position: index 0 gets "A", index 9 gets "J", and index 10 or
                // later falls back to "A".
                val convertedLayoutDataList = oldLayoutList.mapIndexed { index, oldLayoutItem ->
                    oldLayoutItem.toLayoutData(labels.getOrElse(index) { "A" })
                }

                App.layoutList.addAll(convertedLayoutDataList)
                LogUtil.writeAppLog("[LayoutData] convertedLayoutDataList : ${convertedLayoutDataList.size}")
            } else {
                val newFormatType = object : TypeToken<List<LayoutData>>() {}.type
                val layoutDataList: List<LayoutData> = gson.fromJson(jsonConfig, newFormatType)

                App.layoutList.addAll(layoutDataList)
                LogUtil.writeAppLog("[LayoutData] layoutDataList : ${layoutDataList.size}")
            }

            App.layoutList.size // 최종적으로 반환

        } catch (e: Exception) {
            LogUtil.writeAppLog("[LayoutData] setLayoutData error: ${e.message}")
            Log.e("[LayoutData]", "SetLayoutData error: ${e.message}")
            0
        }
    }


    fun isApiTest(): String {
        return if (App.isTesterMode) "Y" else "N"
    }

    /**
     * The old weather customs are captured before App.weatherCustomList is overwritten, so the
     * change check compares them with the incoming ones. A parse failure skips saving and every
     * App update.
     */
    fun handleSignageInfo(json: String, updateLayout: Boolean = false) {
        try {
            val gson = Gson()
            val info = gson.fromJson(json, MqInfoData::class.java)
            val oldCustoms = App.weatherCustomList.toList()
            // Keeps only weather entries with a non-blank chan and a cycle of at least one minute;
            // an entry with cycleMins 0 is dropped.
            val newCustoms = info.customs.filter {
                it.type.equals("weather", ignoreCase = true) &&
                    it.chan.isNotBlank() &&
                    it.cycleMins >= 1
            }
            // Compares serialized JSON, so a change in order or in any serialized field counts as
            // a change.
            val customsChanged = gson.toJson(oldCustoms) != gson.toJson(newCustoms)

            // The raw payload is saved before the App fields change; a save failure is only logged
            // and does not stop the updates.
            saveInfoJson(json)
            App.deviceTags = info.tags
            App.latestSsFolder = info.ssFolder.trim()
            App.latestSsFileName = info.ssFilename.trim()
            App.weatherCustomList.apply {
                clear()
                addAll(newCustoms)
            }
            // The returned flag is not used here.
            updateLayoutConfigIfChanged(info.layouts, customsChanged, updateLayout)

            LogUtil.writeAppLog(
                "[INFO] signage-info updated tags=${info.tags}, ssFolder=${info.ssFolder}, " +
                    "ssFilename=${info.ssFilename}, layouts=${info.layouts.size}, " +
                    "weatherCustoms=${App.weatherCustomList.size}, updateLayout=$updateLayout"
            )
        } catch (e: Exception) {
            LogUtil.writeAppLog("[INFO] signage-info parse error: ${e.message}")
        }
    }

    /**
     * Returns true only when the layout-changed broadcast was sent; any exception yields false.
     */
    private fun updateLayoutConfigIfChanged(
        newLayouts: ArrayList<LayoutData>,
        customsChanged: Boolean,
        shouldUpdateLayout: Boolean
    ): Boolean {
        return try {
            // Layouts count as changed only when the caller asked for a layout update; the
            // comparison uses List equality, which relies on LayoutData's equals.
            val layoutsChanged = shouldUpdateLayout && App.layoutList.toList() != newLayouts
            if (layoutsChanged) {
                LogUtil.writeAppLog("[LAYOUT] layout change detected")

                val json = Gson().toJson(newLayouts)
                // The file is written before memory is updated, so if the write throws,
                // App.layoutList stays as it was and false is returned.
                FileUtil.writeLayoutConfigFile(json)

                App.layoutList.clear()
                App.layoutList.addAll(newLayouts)

                LogUtil.writeAppLog("[LAYOUT] updated count=${newLayouts.size}")
            } else if (shouldUpdateLayout) {
                LogUtil.writeAppLog("[LAYOUT] unchanged")
            }

            if (customsChanged) {
                LogUtil.writeAppLog("[LAYOUT] custom change detected")
            }

            val shouldRefresh = layoutsChanged || customsChanged
            if (!shouldRefresh) return false

            // Sent for a layout change or a customs change alone; the keeper broadcast below is
            // sent only for layout changes.
            App.context().sendBroadcast(Intent(App.ACTION_LAYOUT_CHANGED))
            LogUtil.writeAppLog("[LAYOUT] layout changed broadcast sent")

            if (layoutsChanged) {
                KeeperBroadcastUtil.sendKeeperLayoutChangedBroadcast()
            }

            true
        } catch (e: Exception) {
            LogUtil.writeAppLog("[LAYOUT] update failed: ${e.message}")
            false
        }
    }

    /**
     * Creates the data folder if needed; failures are only logged.
     */
    private fun saveInfoJson(json: String) {
        try {
            if (!App.SPACE_DATA_FOLDER.exists()) App.SPACE_DATA_FOLDER.mkdirs()
            infoJsonFile.writeText(json)
            LogUtil.writeAppLog("[INFO] info.json saved Success: ${infoJsonFile.absolutePath}")
        } catch (e: Exception) {
            LogUtil.writeAppLog("[INFO] info.json saved Failed : ${e.message}")
        }
    }

    private fun saveCfgJson(json: String) {
        try {
            if (!App.SPACE_DATA_FOLDER.exists()) App.SPACE_DATA_FOLDER.mkdirs()
            cfgJsonFile.writeText(json)
            LogUtil.writeAppLog("[API] getConfig Success: ${cfgJsonFile.absolutePath}")
        } catch (e: Exception) {
            LogUtil.writeAppLog("[API] getConfig Failed : ${e.message}")
        }
    }

    /**
     * Sends an int under the "flag" extra; what each value means is set by the receivers.
     */
    fun sendBroadCast(flag: Int){
        val intent = Intent(App.PROGRESS_BROADCAST_ACTION)
        intent.putExtra("flag", flag)
        App.context().sendBroadcast(intent)
    }


    /**
     * alive data 제거
     */
    fun removeAliveData(): Boolean {
        // Returns true only when alive.json existed and was deleted; the folder is created as a
        // side effect even when there is nothing to delete.
        val folder = App.SPACE_DATA_FOLDER

        if (!folder.exists()) folder.mkdirs()

        val file = File(folder, "alive.json")

        return if (file.exists()) {
            file.delete()
        } else{
            false
        }
    }

    /**
     * 이전 버전 json config 제거
     */
    fun deleteOldLayoutFile(): Boolean {
        // Returns true only when jsonConfig.json existed and was deleted.
        val folder = App.SPACE_CONFIG_FOLDER

        if (!folder.exists()) folder.mkdirs()

        val file = File(folder, "jsonConfig.json")

        return if (file.exists()) {
            file.delete()
        } else{
            false
        }
    }

    /**
     * 최근 3일 로그를 zip으로 묶고 zip 경로 목록 반환
     */
    suspend fun makeZipLog(): List<String> = withContext(Dispatchers.IO) {
        // Runs on the IO dispatcher. The date pattern must match the date part of log and zip file
        // names.
        val sdf = SimpleDateFormat("yyyy.MM.dd", Locale.KOREA)
        // One day in milliseconds; at most 2 × 86,400,000 = 172,800,000, which fits in Int before
        // it is subtracted from the Long clock.
        val dayMilsec = 86400000

        val zipFileList = arrayListOf<String>()
        // Today, yesterday and two days ago, formatted as date strings.
        val dates = listOf(
            System.currentTimeMillis() - (dayMilsec * 0),
            System.currentTimeMillis() - (dayMilsec * 1),
            System.currentTimeMillis() - (dayMilsec * 2)
        ).map { sdf.format(it) }

        dates.forEachIndexed { index, date ->
            val zipFile = File(App.SPACE_LOG_FOLDER, "log_$date.zip")

            when {
                // Today's zip is deleted and rebuilt on each call so it picks up logs written
                // since the last call; earlier days reuse an existing zip.
                index == 0 -> {
                    // getFilesWithDate throws when the log folder is missing, and the exception
                    // propagates out of makeZipLog.
                    val files = getFilesWithDate(App.SPACE_LOG_FOLDER, date)
                    if (files.isNotEmpty()) {
                        if (zipFile.exists()) zipFile.delete()
                        val zipUtil = ZipUtil()
                        zipUtil.zipFiles(files, zipFile)
                        zipFileList.add(zipFile.absolutePath)
                    }
                }

                zipFile.exists() -> {
                    zipFileList.add(zipFile.absolutePath)
                }

                else -> {
                    val files = getFilesWithDate(App.SPACE_LOG_FOLDER, date)
                    if (files.isNotEmpty()) {
                        val zipUtil = ZipUtil()
                        zipUtil.zipFiles(files, zipFile)
                        zipFileList.add(zipFile.absolutePath)
                    }
                }
            }
        }

        // Paths run from today back to two days ago and include only dates that have a zip.
        return@withContext zipFileList
    }

    /**
     * zip 로그 정리
     */
    fun cleanupOldZipLogs(days: Int = 14) {
        val folder = App.SPACE_LOG_FOLDER

        if (!folder.exists()) {
            LogUtil.writeAppLog("[LOG CLEANUP] 폴더 없음: ${folder.absolutePath}")
            return
        }

        // A null listing means the folder could not be read; an empty array just deletes nothing.
        val zipFiles = folder.listFiles { file ->
            file.isFile &&
                file.name.startsWith("log_") &&
                file.name.endsWith(".zip")
        } ?: run {
            LogUtil.writeAppLog("[LOG CLEANUP] zip log 파일 없음")
            return
        }

        val sdf = SimpleDateFormat("yyyy.MM.dd", Locale.KOREA)
        val now = System.currentTimeMillis()
        // The Long factors keep this from overflowing; in Int, days = 25 would exceed
        // Int.MAX_VALUE.
        val threshold = now - days * 24L * 60L * 60L * 1000L

        zipFiles.forEach { file ->
            val fileName = file.name
            val datePart = fileName
                .removePrefix("log_")
                .removeSuffix(".zip")

            val fileDate = try {
                // The parsed time is local midnight of that date. With days = 14, a file dated 14
                // days ago is older than the threshold once the current time is past midnight, so
                // it is deleted. A name that fails to parse gives null, and that file is kept.
                sdf.parse(datePart)?.time
            } catch (e: Exception) {
                LogUtil.writeAppLog("[LOG CLEANUP] 날짜 파싱 실패: name=$fileName, error=${e.message}")
                null
            }

            if (fileDate != null && fileDate < threshold) {
                val deleted = file.delete()
                LogUtil.writeAppLog(
                    "[LOG CLEANUP] 오래된 zip 삭제: " +
                        "name=$fileName, fileTime=${sdf.format(Date(fileDate))}, " +
                        "threshold=${sdf.format(Date(threshold))}, deleted=$deleted"
                )
            }
        }
    }

    /**
     * 해당 날짜에 생성된 파일들 리스트 반환
     */
    fun getFilesWithDate(folder: File, date: String): List<File> {
        // Throws instead of returning empty, so callers must handle a missing folder.
        if (!folder.exists() || !folder.isDirectory) {
            throw IllegalArgumentException("유효한 폴더 경로를 제공해야 합니다.")
        }

        // Matches "txt" anywhere in the name, plus the date string, so zip files are excluded
        // unless their names contain "txt".
        return folder.listFiles { file ->
            file.isFile &&
                file.name.contains("txt") &&
                file.name.contains(date)
        }?.toList() ?: emptyList()
    }

    /**
     * sha256 계산
     */
    fun calculateSHA256(file: File): String {
        // Returns 64 lowercase hex characters, or "" if the file cannot be read.
        return try {
            val digest = MessageDigest.getInstance("SHA-256")
            file.inputStream().use { fis ->
                val buffer = ByteArray(1024)
                var bytesRead: Int
                while (fis.read(buffer).also { bytesRead = it } != -1) {
                    digest.update(buffer, 0, bytesRead)
                }
            }
            // Each of the 32 digest bytes becomes two hex digits; the formatter prints negative
            // bytes as unsigned, so -1 becomes "ff".
            digest.digest().joinToString("") { "%02x".format(it) }
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * 키퍼앱 실행
     */
    fun openKeeperApp(){
        openAnotherApp("kr.galrirel.keeper.v2")
    }

    /**
     * keeper 앱 실행
     */
    private fun openAnotherApp(packageName: String) {
        // Uses TedPermissionProvider's context, which is not an Activity, so the new-task flag is
        // needed for startActivity.
        val intent = TedPermissionProvider.context.packageManager.getLaunchIntentForPackage(packageName)
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            TedPermissionProvider.context.startActivity(intent)
        } else {
            // A null launch intent means no launchable app with that package is installed.
            Toast.makeText(TedPermissionProvider.context, "키퍼 앱이 설치되지 않았습니다", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Runs in the caller's scope, so both callbacks run in that scope's context.
     */
    fun getServerInfo(
        scope: CoroutineScope,
        code: String,
        onSuccess: (ConfigResponse) -> Unit,
        onFailure: (Throwable) -> Unit
    ) {
        scope.launch {
            CallApi().getServerInfo(code)
                .onSuccess { json ->
                    try {
                        // The !! turns a null parse, such as an empty body, into an exception that
                        // is routed to onFailure.
                        val parsed = Gson().fromJson(json, ConfigResponse::class.java)!!
                        onSuccess(parsed)
                    } catch (e: Exception) {
                        onFailure(e)
                    }
                }
                .onFailure { onFailure(it) }
        }
    }
}
