package kr.galrirel.player

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson
import com.gun0912.tedpermission.PermissionListener
import com.gun0912.tedpermission.normal.TedPermission
import java.io.File
import kr.galrirel.player.data.receive.MqChanData
import kr.galrirel.player.data.receive.MqFileData
import kr.galrirel.player.databinding.ActivitySplashBinding
import kr.galrirel.player.services.ForegroundCheckService
import kr.galrirel.player.services.TimerService
import kr.galrirel.player.util.AgentUtil
import kr.galrirel.player.util.FileUtil
import kr.galrirel.player.util.LogUtil

class SplashActivity : AppCompatActivity() {

    // viewBinding: splash 화면 뷰 바인딩
    private val binding: ActivitySplashBinding by lazy {
        ActivitySplashBinding.inflate(layoutInflater)
    }

    // infoStarted : 앱 시작 판단 함수가 이미 실행되었는지 확인하는 상태입니다.
    // 스플래시에서는 config / layout 유무를 한 번만 판단해야 하기 때문입니다.
    @Volatile
    private var infoStarted = false

    // nextStarted : 메인 또는 설정 화면 이동 로직이 이미 실행되었는지 확인하는 상태입니다.
    // 이동은 단 한 번만 실행되어야 합니다.
    @Volatile
    private var nextStarted = false


    // permissionListener : TedPermission 결과를 스플래시 한 곳에서만 처리합니다.
    // 승인/거부와 상관없이 config 를 다시 읽고 TimerService 기동을 시도합니다.
    private val permissionListener = object : PermissionListener {
        // Both results run the same steps, so a denied permission still allows the service to
        // start if config is valid.
        override fun onPermissionGranted() {
            LogUtil.writeAppLog("[SPLASH] permission granted")
            readConfigIntoApp()
            startTimerIfPossible()
        }

        override fun onPermissionDenied(deniedPermissions: List<String>) {
            LogUtil.writeAppLog("[SPLASH] permission denied: $deniedPermissions")
            readConfigIntoApp()
            startTimerIfPossible()
        }
    }

    // initReadyReceiver : INIT_READY 신호를 받으면 메인/설정 이동 판단을 합니다.
    private val initReadyReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action != App.ACTION_INIT_READY) return
            LogUtil.writeAppLog("[SPLASH] init ready received")
            safeGotoNextOnce()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)

        // 스플래시 타이틀바 숨기기
        supportActionBar?.hide()

        // 버전 노출
        binding.tvVersion.text = App.VERSION_NAME()

        LogUtil.writeAppLog("[SPLASH] onCreate SplashActivity")
        App.currentScreen = "splash"

        // 새로 실행되는 스플래시는 항상 새 INIT_READY 를 기다려야 하므로
        // 이전 실행의 INIT_READY 상태를 먼저 지웁니다.
        App.resetInitReadyFlags()

        // INIT_READY 신호 수신 등록
        registerReceiver(initReadyReceiver, IntentFilter(App.ACTION_INIT_READY))
        LogUtil.writeAppLog("[SPLASH] init receiver registered")

        // ID, APIKey 세팅
        readConfigIntoApp()

        // 서버 설정 초기화
        App.initServerConfig()

        // config.json / layout_config.json 존재 여부로 1차 판단합니다.
        tryStartInfo()

        // FILE NAME: ForegroundCheckService
        // - 현재 시작된 앱의 화면이 splash 인지 main 인지 감지
        val forgroundIntent = Intent(this, ForegroundCheckService::class.java)
        startForegroundService(forgroundIntent)

        // 저장소 퍼미션 요청
        TedPermission.create()
            .setPermissionListener(permissionListener)
            .setDeniedMessage("If you reject permission,you can not use this service\n\nPlease turn on permissions at [Setting] > [Permission]")
            .setPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
            )
            .check()
    }

    override fun onResume() {
        super.onResume()

        // 스플래시 복귀 시점마다 config 값을 최신화합니다.
        readConfigIntoApp()

        // 현재 화면이 스플래시라는 것을 알리기 위해 화면 정보 전달
        App.currentScreen = "splash"
    }

    // readConfigIntoApp : config.json을 파싱해서 App 전역 변수에 최신 값 반영
    private fun readConfigIntoApp() {
        val cfg = FileUtil.readConfig()
        App.deviceID = cfg?.deviceID ?: ""
        App.apiKey = cfg?.apiKey ?: ""

        // site short name
        App.rabbitMqSiteShortName = cfg?.siteShortName ?: ""

        // MQTT 수신 topic(Device 전용)
        // device.project.shortname.devicesn
        val routing = "device.${App.rabbitMqProjectName}.${App.rabbitMqSiteShortName}"
        // For example, project "p", site "s" and device "d" give amqp "report.device.p.s.d" and
        // mqtt "device.p.s.d". An empty deviceID leaves a trailing dot.
        App.amqpRoutingKey = "report.$routing.${App.deviceID}"
        App.mqttRoutingKey  = "$routing.${App.deviceID}"

        // 스플래시에서 읽은 최신값을 로그로 남겨, 어떤 config 가 적용됐는지 추적합니다.
        Log.d("[SPLASH]", "config read - deviceID='${App.deviceID}', apiKeyLen=${App.apiKey.length}, site='${App.rabbitMqSiteShortName}', mqtt='${App.mqttRoutingKey}', amqp='${App.amqpRoutingKey}'")

    }

    // 앱 시작 판단 함수
    private fun tryStartInfo() {
        if (infoStarted) return
        infoStarted = true

        val configFile = File(App.SPACE_CONFIG_FOLDER, "config.json")
        if(!configFile.exists()) {
            LogUtil.writeAppLog("[SPLASH] config missing -> goto setting")
            safeGotoNextOnce()
            return
        }

        val id = App.deviceID.trim()
        val key = App.apiKey.trim()
        if (id.isEmpty() || key.isEmpty()) {
            LogUtil.writeAppLog("[SPLASH] empty id/key -> goto setting")
            safeGotoNextOnce()
            return
        }
        val layoutFile = File(App.SPACE_CONFIG_FOLDER, "layout_config.json")
        if (!layoutFile.exists() || layoutFile.length() <= 0L) {
            LogUtil.writeAppLog("[SPLASH] layout_config missing -> goto setting")
            safeGotoNextOnce()
            return
        }

        // 로컬 파일만으로 재생 가능한 데이터가 있으면 initReadySent 를 true 로 올린다.
        val hasPlayableLocalData = hasLocalPlayableData()
        // initReadySent is set here, after resetInitReadyFlags() in onCreate, so this local result
        // is not cleared by that reset.
        if (hasPlayableLocalData) {
            App.initReadySent = true
            LogUtil.writeAppLog("[SPLASH] local playable data exists -> goto main")
        } else {
            LogUtil.writeAppLog("[SPLASH] layout exists -> goto main")
        }

        // 최종 이동 대상은 gotoNext() 에서 판단한다.
        safeGotoNextOnce()
    }

    // hasLocalPlayableData : 메인 진입 가능 여부를 로컬 파일만으로 판정합니다.
    //
    // 다음을 모두 만족하는지 직접 확인한다.
    // - layout 데이터가 비어 있지 않은지
    // - file.json 이 존재하고 파싱 가능한지
    // - channel_{lane}.json 이 존재하고 파싱 가능한지
    // - 일시정지되지 않은 항목 중 로컬 파일 크기가 file.json 기준과 일치하는 항목이 최소 1개 있는지
    private fun hasLocalPlayableData(): Boolean {
        // 1) layout 이 있는지 확인
        val layoutSize = AgentUtil.setLayoutData()
        // Both the returned size and App.layoutList must be non-empty before files are checked.
        if (App.layoutList.isEmpty() || layoutSize == 0) {
            LogUtil.writeAppLog("[SPLASH] local skip: empty layout")
            return false
        }

        // 2) file.json 이 있는지 확인
        val fileJson = File(App.SPACE_DATA_FOLDER, "file.json")
        if(!fileJson.exists() || fileJson.length() <= 0L) {
            LogUtil.writeAppLog("[SPLASH] local skip: file.json missing")
            return false
        }

        // 3) file.json 파싱
        val fileData = runCatching {
            Gson().fromJson(fileJson.readText(), MqFileData::class.java)
        }.getOrElse {
            LogUtil.writeAppLog("[SPLASH] local skip: file.json parse error=${it.message}")
            return false
        }
        // App.fileApiMap is replaced here even when this function later returns false. If a
        // contentId repeats, the last entry wins in both maps.
        App.fileApiMap = fileData.files.associate { it.contentId to it.localFilename }
        val fileMap = fileData.files.associateBy { it.contentId }

        // 4) 채널 레인 중 하나라도 play 가능한 파일이 있으면 true
        val channelLanes = App.layoutList.filter { it.type == "chan" }

        // If there are no "chan" lanes, the loop does nothing and the function returns false.
        for (lane in channelLanes) {
            val channelFile = File(App.SPACE_CHANNEL_FOLDER, "channel_${lane.lane}.json")
            if (!channelFile.exists() || channelFile.length() <= 0L) {
                LogUtil.writeAppLog("[SPLASH] local skip: channel_${lane.lane}.json missing")
                // A missing or empty channel file only skips this lane. The other lanes are still
                // checked.
                continue
            }
            val channelData = runCatching {
                Gson().fromJson(channelFile.readText(), MqChanData::class.java)
            }.getOrElse {
                LogUtil.writeAppLog("[SPLASH] local skip: channel parse error=${it.message}")
                // A parse failure also skips only this lane.
                continue
            }
            val hasPlayable = channelData.shows.any{ show ->
                show.list.any { item ->
                    if (item.paused == true) {
                        return@any false
                    }
                    val fileInfo = fileMap[item.contentId] ?: return@any false
                    val localFile = File(App.SPACE_RESOURCE_FOLDER, fileInfo.localFilename)
                    // The byte count must match fileSize exactly, so a partly downloaded file does
                    // not count as playable.
                    localFile.exists() && localFile.length() == fileInfo.fileSize
                }
            }
            if (hasPlayable) {
                return true
            }
        }
        LogUtil.writeAppLog("[SPLASH] local skip: no playable content")
        return false
    }

    // safeGotoNextOnce : 중복 이동을 막기 위해 nextStarted 로 한 번만 실행되게 묶은 이동 함수입니다.
    private fun safeGotoNextOnce() {
        // The flag is checked and set before gotoNext(), so a second caller returns here instead
        // of starting another activity.
        if (nextStarted) return
        nextStarted = true
        gotoNext()
    }

    // 퍼미션 결과 처리 후 기본 조건이 맞으면 TimerService 를 시작합니다.
    private fun startTimerIfPossible() {
        // config.json 없는 최초 실행 상태면 서비스 시작 생략
        val cfgFile = File(App.SPACE_CONFIG_FOLDER, "config.json")
        if(!cfgFile.exists()) {
            LogUtil.writeAppLog("[SPLASH] config.json not found, service not started")
            return
        }

        // 최신 config 값을 다시 읽어
        // id/apiKey/siteShortName이 비어 있는 상태로 TimerService가 시작되지 않게 한다.
        val cfg = FileUtil.readConfig()
        // These values overwrite the App fields set by readConfigIntoApp. A null config clears
        // them to empty strings.
        App.deviceID = cfg?.deviceID ?: ""
        App.apiKey = cfg?.apiKey ?: ""
        App.rabbitMqSiteShortName = cfg?.siteShortName ?: ""

        // 필수값이 비어 있으면 서비스 기동을 시도하지 않는다.
        if (App.deviceID.isBlank() || App.apiKey.isBlank() || App.rabbitMqSiteShortName.isBlank()) {
            LogUtil.writeAppLog("[SPLASH] skip service: empty id/apiKey/siteId")
            return
        }
        // 타이머 서비스 기동
        startTimerService()
        LogUtil.writeAppLog("[SPLASH] TimerService started")

    }

    // gotoNext : 현재 config / layout_config 와 유효 설정값을 다시 검사한 뒤
    // MainActivity 또는 SettingActivity 로 이동합니다.
    private fun gotoNext() {
        val hasConfig = File(App.SPACE_CONFIG_FOLDER, "config.json").exists()
        // Only existence is checked here. A zero-length layout_config.json was already sent to
        // settings earlier in tryStartInfo.
        val hasLayout = File(App.SPACE_CONFIG_FOLDER, "layout_config.json").exists()

        // Unlike tryStartInfo, this also requires siteShortName, so an empty site leads to
        // SettingActivity.
        val hasValidDeviceConfig =
            App.deviceID.isNotBlank() &&
                    App.apiKey.isNotBlank() &&
                    App.rabbitMqSiteShortName.isNotBlank()

        // 파일은 남아 있어도 deviceID / apiKey / siteShortName 이 비어 있으면
        // 정상적인 장치 설정 상태가 아니므로 MainActivity 로 보내지 않고 SettingActivity 로 유도한다.
        val next = if(hasConfig && hasLayout && hasValidDeviceConfig) {
            Intent(this, MainActivity::class.java)
        } else {
            Intent(this, SettingActivity::class.java)
        }
        startActivity(next)
        // finish() removes the splash from the back stack, so Back does not return to it.
        finish()
    }

    // startTimerService : TimerService 를 포그라운드 서비스로 시작합니다.
    private fun startTimerService() {
        val intent = Intent(this, TimerService::class.java)
        startForegroundService(intent)
    }

    override fun onDestroy() {
        // 등록하지 않은 상태에서 나가거나 이미 해제된 경우를 대비해 안전하게 감싼다.
        runCatching { unregisterReceiver(initReadyReceiver) }
        super.onDestroy()
    }
}
