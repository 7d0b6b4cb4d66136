/*
 * Holds the player's process-wide state as companion-object fields and runs startup work when the
 * application process is created. The init block stores the instance so that context() can hand
 * the application context to code that has no Context of its own. onCreate builds the folder tree
 * under the public Downloads directory, loads broker settings from the server config, and resolves
 * the server base URL. It then saves startup reports, prunes old logs and screen files, and clears
 * saved playback-anomaly state when DeviceBootUtil reports a reboot. Fields marked @Volatile only
 * make a replaced value visible to other threads; the plain vars and collections have no
 * synchronization at all.
 */
package kr.galrirel.player

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.media.MediaCodecInfo
import android.os.Bundle
import android.os.Environment
import android.util.Log
import java.io.File
import kotlin.io.readText
import kotlin.io.writeText
import kr.galrirel.player.data.CustomData
import kr.galrirel.player.data.LayoutData
import kr.galrirel.player.data.receive.MediaFile
import kr.galrirel.player.monitor.PlaybackAnomalyUtil
import kr.galrirel.player.util.DeviceBootUtil
import kr.galrirel.player.util.FileUtil
import kr.galrirel.player.util.LogUtil
import kr.galrirel.player.util.mq.MqStartupReportUtil

class App : Application() {

    init {
        // Runs when the system constructs the Application, before onCreate, so context() and the
        // lazy properties that use it work from then on.
        instance = this
    }

    companion object {
        const val PROGRESS_BROADCAST_ACTION = "kr.galrirel.player.loadingTask"
        const val ACTION_LAYOUT_CHANGED = "kr.galrirel.player.LAYOUT_CHANGED"

        // =====================
        // 전역 상태
        // =====================
        var isForegroundWorking = false
        var isDownloading = false
        var isInProgress = false

        // =====================
        // 단말 기본 정보
        // =====================
        var deviceID: String = ""
        var apiKey: String = ""
        var deviceTags: String = ""

        // =====================
        // RabbitMQ (AMQP)
        // =====================
        var rabbitMqHost: String = "amq.signage-broker.example"
        /**
         * These two ports are the standard TLS ports for AMQP and MQTT; initServerConfig
         * overwrites them and the host when the server config can be read.
         */
        var rabbitMqPort: Int = 5671
        var rabbitMqttPort: Int = 8883
        var rabbitMqUseSsl: Boolean = true

        var rabbitMqVhost: String = "galrirel"
        var rabbitMqProjectName: String = "space"
        var rabbitMqSiteShortName: String = ""

        var rabbitMqUsername: String = "galrirel_stb"
        var rabbitMqPassword: String = "YOUR_MQ_PASSWORD"
        /**
         * Unlike the other broker fields this is a val, so initServerConfig cannot change it.
         */
        val amqpExchangeName: String = "bbmc.topic"

        /**
         * Both routing keys start empty and nothing in this class assigns them.
         */
        var amqpRoutingKey: String = ""
        var mqttRoutingKey: String = ""

        // =====================
        // Layout / Channel
        // =====================
        val layoutList = ArrayList<LayoutData>()
        val weatherCustomList = ArrayList<CustomData>()

        // =====================
        // Base URI (동적, @Volatile)
        // =====================
        @Volatile
        var baseUriDynamic: String = ""
            /**
             * Only initBaseUriFromAdvanced and saveAdvancedBaseUri can assign it, and apiUrl
             * builds every server URL from it.
             */
            private set

        // =====================
        // 파일 다운로드 관련
        // =====================
        var downloadingTargetSet: Set<String> = emptySet()

        @Volatile
        var fileApiMap: Map<Int, String> = emptyMap()

        var mediaFileList: List<MediaFile> = emptyList()

        /**
         * Rebuilt from mediaFileList on every read, so each access costs a pass over the list;
         * when two files share a contentId, associateBy keeps the later one.
         */
        val mediaFileMap: Map<Int, MediaFile>
            get() = mediaFileList.associateBy { it.contentId }

        // =====================
        // 모니터링 / 재생 상태
        // =====================
        var monitorEnabled = true

        @Volatile
        var currentScreen: String = "unknown"

        /**
         * The annotation covers swapping in a new map, not puts into the current one, which is an
         * ordinary non-thread-safe map.
         */
        @Volatile
        var lanePlayingMap: MutableMap<String, Boolean> = mutableMapOf()

        @Volatile
        var welcomeChanSet: Set<String> = emptySet()

        // =====================
        // 파일 요청 / 커맨드 제어
        // =====================
        @Volatile
        var isFileRequestActive = false

        @Volatile
        var isFileMismatchRequestWaiting = false

        @Volatile
        var isFileTaskProcessing = false

        @Volatile
        var playing = false

        // "Y" all lanes, "P" some, "N" none (PlaybackStatusUtil)
        @Volatile
        var allPlayingStatus: String = "N"

        // video decoders of this device (MediaCodecInfoUtil), read by VideoFormatUtil
        @Volatile
        var videoDecoderInfos: List<MediaCodecInfo> = emptyList()

        @Volatile
        var isCodecRebootRequested = false

        @Volatile
        var fileRequestActiveUntil: Long = 0L

        @Volatile
        var hasWelcomeContent = false

        var latelyUpdateCommandCallTime: Long = 0L
        var latelyKeeperCommandCallTime: Long = 0L

        // =====================
        // 로그 / 선택 옵션
        // =====================
        var isTesterMode = false
        var doOpenWhenStop = true

        var latestSsFolder: String? = null
        var latestSsFileName: String? = null

        var inMain: Boolean = false

        // =====================
        // 초기 Ready 상태
        // =====================
        @Volatile
        var initSignageReady = false

        @Volatile
        var initFileReady = false

        @Volatile
        var initReadySent = false

        const val ACTION_INIT_READY = "kr.galrirel.player.INIT_READY"

        /**
         * Clears the three ready flags one after another; another thread can observe them partly
         * reset.
         */
        fun resetInitReadyFlags() {
            initSignageReady = false
            initFileReady = false
            initReadySent = false
        }

        // =====================
        // 부팅 감지
        // =====================
        private const val PLAYBACK_ANOMALY_PREFERENCES_FILE_NAME = "playback_anomaly_preferences"

        /**
         * The lazy block calls context(), so the first access must come after App is constructed
         * or it throws.
         */
        val playbackAnomalyPref by lazy {
            context().getSharedPreferences(PLAYBACK_ANOMALY_PREFERENCES_FILE_NAME, MODE_PRIVATE)
        }

        var deviceBootTimeMs = 0L

        // =====================
        // FCM
        // =====================
        var fcmToken: String? = null

        // 공간 폴더
        private const val SPACE_FOLDER_NAME = "space"
        private const val SPACE_CONFIG_FOLDER_NAME = "config"
        private const val SPACE_DATA_FOLDER_NAME = "data"
        private const val SPACE_LOG_FOLDER_NAME = "log"
        private const val SPACE_RESOURCE_FOLDER_NAME = "resource"
        private const val SPACE_CHANNEL_FOLDER_NAME = "channel"
        private const val SPACE_APK_FOLDER_NAME = "apk"
        private const val SPACE_SCREEN_FOLDER_NAME = "screen"
        private const val SPACE_CACHE_FOLDER_NAME = "cache"

        /**
         * Resolved once, on first access; every SPACE_* subfolder below is a direct child of this
         * folder.
         */
        val SPACE_FOLDER: File by lazy {
            File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), SPACE_FOLDER_NAME)
        }
        val SPACE_CONFIG_FOLDER: File by lazy { File(SPACE_FOLDER, SPACE_CONFIG_FOLDER_NAME) }
        val SPACE_DATA_FOLDER: File by lazy { File(SPACE_FOLDER, SPACE_DATA_FOLDER_NAME) }
        val SPACE_LOG_FOLDER: File by lazy { File(SPACE_FOLDER, SPACE_LOG_FOLDER_NAME) }
        val SPACE_RESOURCE_FOLDER: File by lazy { File(SPACE_FOLDER, SPACE_RESOURCE_FOLDER_NAME) }
        val SPACE_CHANNEL_FOLDER: File by lazy { File(SPACE_FOLDER, SPACE_CHANNEL_FOLDER_NAME) }
        val SPACE_APK_FOLDER: File by lazy { File(SPACE_FOLDER, SPACE_APK_FOLDER_NAME) }
        val SPACE_SCREEN_FOLDER: File by lazy { File(SPACE_FOLDER, SPACE_SCREEN_FOLDER_NAME) }
        val SPACE_CACHE_FOLDER: File by lazy { File(SPACE_FOLDER, SPACE_CACHE_FOLDER_NAME) }


        /**
         * Reads the config file again on every call and returns an empty string when
         * FileUtil.readConfig returns null.
         */
        fun fetchDeviceID(): String {
            return FileUtil.readConfig()?.deviceID ?: ""
        }
        fun fetchApiKey(): String {
            return FileUtil.readConfig()?.apiKey ?: ""
        }

        private var instance: App? = null

        /**
         * The !! throws NullPointerException if called before the App instance exists.
         */
        fun context(): Context { return instance!!.applicationContext }

        // App version
        fun VERSION_NAME(): String {
            // Returns an empty string when the package cannot be found; a null versionName comes
            // back as the text "null" because of the string template.
            try {
                val pInfo = context().packageManager.getPackageInfo(context().packageName, 0)
                return "${pInfo.versionName}"
            } catch (_: PackageManager.NameNotFoundException) {

            }
            return ""
        }

        // 서버 API URL 생성
        fun apiUrl(path: String): String {
            // Joins with exactly one slash: a base of abc/api and a path of /v1/list give
            // abc/api/v1/list, and a base already ending in a slash is used as is.
            val base = if (App.baseUriDynamic.endsWith("/")) App.baseUriDynamic else App.baseUriDynamic + "/"
            val p = path.trimStart('/')
            return base + p
        }


        /**
         * 모든 하위 폴더를 포함한 폴더 구조 생성.
         */
        fun ensureFolderStructure() {
            try {
                // 루트 폴더 확인 및 생성
                if (!SPACE_FOLDER.exists() && SPACE_FOLDER.mkdirs()) {
                    Log.e("[SPACE_FOLDER]", "루트 폴더 생성됨: ${SPACE_FOLDER.absolutePath}")
                }

                // 하위 폴더 확인 및 생성
                if (!SPACE_CONFIG_FOLDER.exists() && SPACE_CONFIG_FOLDER.mkdirs()) {
                    Log.e("[SPACE_CONFIG_FOLDER]", "설정 폴더 생성됨: ${SPACE_CONFIG_FOLDER.absolutePath}")
                }
                if (!SPACE_DATA_FOLDER.exists() && SPACE_DATA_FOLDER.mkdirs()) {
                    Log.e("[SPACE_DATA_FOLDER]", "데이터 폴더 생성됨: ${SPACE_DATA_FOLDER.absolutePath}")
                }
                if (!SPACE_LOG_FOLDER.exists() && SPACE_LOG_FOLDER.mkdirs()) {
                    Log.e("[SPACE_LOG_FOLDER]", "로그 폴더 생성됨: ${SPACE_LOG_FOLDER.absolutePath}")
                }
                if (!SPACE_RESOURCE_FOLDER.exists() && SPACE_RESOURCE_FOLDER.mkdirs()) {
                    Log.e("[SPACE_RESOURCE_FOLDER]", "컨텐츠 폴더 생성됨: ${SPACE_RESOURCE_FOLDER.absolutePath}")
                }
                if (!SPACE_CHANNEL_FOLDER.exists() && SPACE_CHANNEL_FOLDER.mkdirs()) {
                    Log.e("[SPACE_CHANNEL_FOLDER]", "채널 폴더 생성됨: ${SPACE_CHANNEL_FOLDER.absolutePath}")
                }
                if (!SPACE_APK_FOLDER.exists() && SPACE_APK_FOLDER.mkdirs()) {
                    Log.e("[SPACE_APK_FOLDER]", "APK 폴더 생성됨: ${SPACE_APK_FOLDER.absolutePath}")
                }
                if (!SPACE_SCREEN_FOLDER.exists() && SPACE_SCREEN_FOLDER.mkdirs()) {
                    Log.e("[SPACE_SCREEN_FOLDER]", "캡처 폴더 생성됨: ${SPACE_SCREEN_FOLDER.absolutePath}")
                }
                if (!SPACE_CACHE_FOLDER.exists() && SPACE_CACHE_FOLDER.mkdirs()) {
                    Log.e("[SPACE_CACHE_FOLDER]", "캐시 폴더 생성됨: ${SPACE_CACHE_FOLDER.absolutePath}")
                }
            } catch (e: Exception) {
                Log.e("[FOLDER_ERROR]", "폴더 생성 중 오류: ${e.message}")
            }
        }


        /**
         * Same path as jsonFile in initBaseUriFromAdvanced; saveAdvancedBaseUri writes here.
         */
        private fun advancedFile(): File = File(SPACE_CONFIG_FOLDER, "advanced.json")

        /**
         * Picks the base URL in order: non-blank advanced.txt, then a non-blank baseUri in
         * advanced.json, then the base_url string resource, writing the chosen txt or default
         * value back to advanced.json.
         */
        fun initBaseUriFromAdvanced() {
            // string.xml 의 base_url 을 기본값으로 사용
            val defaultBaseUrl = App.context().getString(R.string.base_url).trim()
            // Set before any file access so that every exception path below leaves the default in
            // place.
            baseUriDynamic = defaultBaseUrl
            try {
                val txtFile = File(SPACE_CONFIG_FOLDER, "advanced.txt")
                val jsonFile = File(SPACE_CONFIG_FOLDER, "advanced.json")

                // 1. advanced.txt가 존재하고 내용이 있으면 baseUrl로 사용
                if (txtFile.exists()) {
                    val txtValue = txtFile.readText().trim()
                    if (txtValue.isNotEmpty()) {
                        // The txt file is not deleted, so while it exists it overrides
                        // advanced.json on every start; if the json write fails, baseUriDynamic
                        // keeps the default instead of the txt value.
                        saveAdvancedBaseUri(txtValue)
                        Log.d("[App]", "advanced.txt 읽어서 advanced.json 저장 및 baseUri 적용: $baseUriDynamic")
                        return
                    }
                }
                // 2. 이전에 저장된 advanced.json에서 baseUrl 불러옴
                if (jsonFile.exists()) {
                    // Malformed JSON throws here and lands in the catch, which keeps the default
                    // without rewriting the file.
                    val json = org.json.JSONObject(jsonFile.readText())
                    // A missing key yields the default; a key present but blank falls through to
                    // step 3, which overwrites the file with the default.
                    val jsonBaseUri = json.optString("baseUri", defaultBaseUrl).trim()
                    if (jsonBaseUri.isNotEmpty()) {
                        baseUriDynamic = jsonBaseUri
                        Log.d("[App]", "advanced.json 로드: $baseUriDynamic")
                        return
                    }
                }
                // 3. 둘 다 없으면 기본값 저장
                saveAdvancedBaseUri(defaultBaseUrl)
                Log.d("[App]", "advanced.json 기본값 생성: $baseUriDynamic")
            } catch (e: Exception) {
                baseUriDynamic = defaultBaseUrl
                Log.e("[App]", "advanced 초기화 오류: ${e.message}", e)
            }
        }

        /**
         * Replaces the whole file with a single baseUri entry, so any other keys in advanced.json
         * are lost.
         */
        fun saveAdvancedBaseUri(newUrl: String) {
            try {
                if (!SPACE_CONFIG_FOLDER.exists()) {
                    SPACE_CONFIG_FOLDER.mkdirs()
                }
                val json = org.json.JSONObject()
                json.put("baseUri", newUrl.trim())
                advancedFile().writeText(json.toString())
                // Assigned only after the write succeeds, so a failed write leaves the in-memory
                // URL unchanged.
                baseUriDynamic = newUrl.trim()
                Log.d("[App]", "advanced.json 저장 완료: ${advancedFile().absolutePath} -> $baseUriDynamic")
            } catch (e: Exception) {
                Log.e("[App]", "advanced.json 저장 오류: ${e.message}", e)
            }
        }

        /**
         * Creates a default server config file when none exists, then copies its broker fields
         * into the companion.
         */
        fun initServerConfig() {
            if (!FileUtil.serverConfigFile().exists()) {
                FileUtil.createDefaultServerConfig()
            }
            val cfg = FileUtil.readServerConfig()
            // When the config cannot be read, the hard-coded host, ports and SSL flag stay in use;
            // the log line below is written either way.
            if (cfg != null) {
                rabbitMqHost = cfg.mqHost
                rabbitMqPort = cfg.amqpPort
                rabbitMqttPort = cfg.mqttPort
                rabbitMqUseSsl = cfg.useSsl
            }
            LogUtil.writeAppLog("[SERVER_CONFIG] host=$rabbitMqHost, amqp=$rabbitMqPort, mqtt=$rabbitMqttPort, ssl=$rabbitMqUseSsl")
        }

    }

    override fun onCreate() {
        super.onCreate()
        // 액티비티 생명주기 콜백 등록
        registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })

        System.currentTimeMillis()
        Log.d("[APP]", "onCreate 시작")

        // The folder tree comes first so the config files read next and the log files written
        // after have a place to live.
        ensureFolderStructure()
        initServerConfig()
        // Runs before the baseUrl log line so that line shows the resolved URL rather than an
        // empty string.
        initBaseUriFromAdvanced()

        MqStartupReportUtil.saveStartupReports()

        LogUtil.deleteOldLogs()
        FileUtil.deleteOldScreenFiles()

        LogUtil.writeAppLog("[APP]")
        LogUtil.writeAppLog("[APP]")
        LogUtil.writeAppLog("[APP] start =================== ${VERSION_NAME()}")
        LogUtil.writeAppLog("[APP]")
        LogUtil.writeAppLog("[APP]")
        LogUtil.writeAppLog("[APP] baseUrl=$baseUriDynamic")

        val lastBootTime = DeviceBootUtil.getDeviceBootTimeString()
        LogUtil.writeAppLog("[APP] lastBoot=$lastBootTime")

        // Saved anomaly state is cleared only when DeviceBootUtil.isDeviceRebooted returns true.
        if (DeviceBootUtil.isDeviceRebooted()) {
            LogUtil.writeAppLog("[PLAYBACK_ANOMALY] device reboot detected | clear saved state")
            PlaybackAnomalyUtil.clearAll()
        }

        // Runs after the possible clear, so after a detected reboot it logs the state as it stands
        // once cleared.
        PlaybackAnomalyUtil.writeSavedStateLog()
    }
}
