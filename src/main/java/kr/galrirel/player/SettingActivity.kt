/*
 * Runs the settings screen, which shows the stored device ID, API key and site ID, the display
 * size, and a half-scale preview of the layout regions in App.layoutList with a horizontal list of
 * the same layouts. onCreate wires the buttons and fills the credential texts, and each onResume
 * measures the display, sizes the preview frame and redraws the preview and list. Through the
 * overflow menu a security code can be sent to AgentUtil.getServerInfo; a valid reply replaces the
 * credentials and layouts in App and in files, notifies the keeper and redraws. The menu can also
 * ask the keeper to restart or end the whole process.
 */
package kr.galrirel.player

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Point
import android.os.Bundle
import android.text.InputType
import android.text.method.DigitsKeyListener
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlin.system.exitProcess
import kr.galrirel.player.adapter.ItemTouchHelperCallback
import kr.galrirel.player.adapter.LayoutAdapter
import kr.galrirel.player.api.response.ConfigResponse
import kr.galrirel.player.data.LayoutData
import kr.galrirel.player.databinding.ActivitySettingBinding
import kr.galrirel.player.services.ForegroundCheckService
import kr.galrirel.player.services.TimerService
import kr.galrirel.player.util.AgentUtil
import kr.galrirel.player.util.FileUtil
import kr.galrirel.player.util.LaneColor
import kr.galrirel.player.util.LogUtil
import kr.galrirel.player.util.keeper.KeeperBroadcastUtil
import kr.galrirel.player.util.mq.MqReportUtil
import kr.galrirel.player.util.mq.MqStartupReportUtil

class SettingActivity : AppCompatActivity() {

    /**
     * Inflated lazily on first access, which is setContentView in onCreate, so every later binding
     * use sees the same views.
     */
    private val binding by lazy { ActivitySettingBinding.inflate(layoutInflater) }

    private val layoutAdapter by lazy { LayoutAdapter() }
    private var screenWidth: Int = 0
    private var screenHeight: Int = 0

    var deviceID: String = ""
    var apiKey: String = ""

    /**
     * The callback and the helper wrap the same adapter instance; the helper is attached to the
     * RecyclerView in setRv.
     */
    private val itemTouchHelperCallback by lazy { ItemTouchHelperCallback(layoutAdapter) }
    private val itemTouchHelper by lazy { ItemTouchHelper(itemTouchHelperCallback) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(binding.root)

        supportActionBar?.hide()

        // Set here and again in onResume, so the value is restored when returning to this screen.
        App.currentScreen = "setting"

        setTooltip()

        binding.tvVersion.text = App.VERSION_NAME()

        binding.ivMinimize.setOnClickListener {
            // The flag is cleared on both buttons that leave the app, but not on the back button.
            App.doOpenWhenStop = false
            moveToHomeScreen()
        }

        // Keeper 시작 버튼
        binding.ivCallKeeper.setOnClickListener {
            App.doOpenWhenStop = false

            AgentUtil.openKeeperApp()
        }

        binding.ivMore.setOnClickListener {
            showPopupMenu(it)
        }

        binding.ivBack.setOnClickListener {
            // Back starts SplashActivity and finishes this activity so it does not remain in the
            // back stack.
            startActivity(Intent(this, SplashActivity::class.java))
            finish()
        }

        loadInit()
    }

    override fun onResume() {
        super.onResume()
        LogUtil.writeAppLog("[App] Setting")

        App.currentScreen = "setting"
        // The display is measured again on every resume, so the size text and preview follow the
        // current window.
        getScreenSize()
    }

    /**
     * Runs at the end of every drawScreenPreview; ItemTouchHelper ignores a repeated attach to the
     * RecyclerView it already holds.
     */
    private fun setRv() {
        binding.rvLayout.run {
            layoutManager = LinearLayoutManager(this@SettingActivity, RecyclerView.HORIZONTAL, false)
            adapter = layoutAdapter
            itemTouchHelper.attachToRecyclerView(this)
        }
        // The adapter keeps a reference to the same callback used by itemTouchHelper.
        layoutAdapter.mItemTouchHelperCallback = itemTouchHelperCallback
    }

    // 디스플레이 크기 구하기
    private fun getScreenSize() {
        val windowManager = this@SettingActivity.windowManager
        // getSize gives the area available to the app, while getRealSize includes system bars.
        val display = windowManager.defaultDisplay
        val size = Point()
        display.getSize(size)
        val realSize = Point()
        display.getRealSize(realSize)
        val screenWidth = size.x
        val screenHeight = size.y
        // 네비게이션 바가 정보가 보이지 않음에 따른 보정 필요
        val navBarHeight = if (realSize.y > size.y) realSize.y - size.y else 0
        this.screenWidth = screenWidth
        this.screenHeight = screenHeight + navBarHeight

        // The text shows the corrected height, and the preview is built from it as well.
        binding.tvScreenSize.text = "${this.screenWidth} x ${this.screenHeight}"
        // 설정 > 스크린 미리보기 객체
        setScreenPreview(screenWidth, this.screenHeight)
    }

    /**
     * post defers the work until the frame has been laid out and has layout params; e.g. 1920 x
     * 1080 becomes a 960 x 540 pixel frame with DIVIDE 2.
     */
    private fun setScreenPreview(w: Int, h: Int) {
        binding.flScreenPreview.post {
            val layoutSPParams = binding.flScreenPreview.layoutParams as ConstraintLayout.LayoutParams
            layoutSPParams.width = (w / DIVIDE)
            layoutSPParams.height = (h / DIVIDE)
            binding.flScreenPreview.layoutParams = layoutSPParams

            drawScreenPreview()
        }
    }

    /**
     * Both the frame's children and the adapter data are cleared first, so repeated calls rebuild
     * the preview rather than adding duplicates.
     */
    private fun drawScreenPreview(layouts: List<LayoutData> = App.layoutList) {
        binding.flScreenPreview.removeAllViews()
        layoutAdapter.clearData()

        // 미리보기 그리기: layouts를 뒤집어서 앞쪽 항목이 나중에 addView되어 위에 겹치도록 한다
        layouts.asReversed().forEach { data ->
            val tv = TextView(this).apply {
                // The same lane gets the same colour from LaneColor in every redraw.
                setBackgroundColor(LaneColor.of(context, data.lane))
                text = "(${data.lane}) ${data.type}"
            }
            val lp = FrameLayout.LayoutParams(
                (data.width / DIVIDE),
                (data.height / DIVIDE)
            ).apply {
                // Position and size use integer division, so odd values truncate: left 1921
                // becomes a margin of 960.
                leftMargin = (data.left / DIVIDE)
                topMargin = (data.top / DIVIDE)
            }
            tv.layoutParams = lp
            binding.flScreenPreview.addView(tv)
        }

        // RV는 레인 알파벳 순으로
        val resetArray = layouts.sortedBy { laneRank(it.lane) }
        // sortedBy returns a new list and is stable, so layouts with equal rank keep their order
        // and App.layoutList itself is not reordered.
        layoutAdapter.setData(ArrayList(resetArray))
        (binding.rvLayout.layoutManager as? LinearLayoutManager)?.apply {
            // Both flags are reset so the first sorted layout appears at the left end.
            reverseLayout = false
            stackFromEnd = false
        }
        setRv()
    }

    /**
     * Ranks by the first letter: "b2" gives 1 and "A" gives 0, a null or empty lane gives
     * Int.MAX_VALUE and sorts last, and a leading digit such as '1' gives -16, sorting before A.
     */
    private fun laneRank(lane: String?): Int =
        lane?.firstOrNull()?.uppercaseChar()?.code?.minus('A'.code) ?: Int.MAX_VALUE


    private fun setTooltip() {
        // 툴팁 표시 관련 처리
        binding.ivMinimize.run {
            ViewCompat.setTooltipText(this, "앱 내리기")
        }

        binding.ivCallKeeper.run {
            ViewCompat.setTooltipText(this, "Keeper 시작")
        }

        binding.ivMore.run {
            ViewCompat.setTooltipText(this, "더보기")
        }

        binding.ivBack.run {
            ViewCompat.setTooltipText(this, "뒤로가기")
        }
    }

    /**
     * True when the layout config JSON read through AgentUtil is blank.
     */
    private fun checkNeedSave(): Boolean {
        val layoutConfigJson = AgentUtil.readLayoutConfigJsonFile()
        return layoutConfigJson.isBlank()
    }

    /**
     * Reads the layout config string through AgentUtil and writes that same string through
     * FileUtil.
     */
    private fun saveLayoutConfig() {
        // 레이아웃 설정 json 파일 생성
        val data = AgentUtil.readLayoutConfigJsonFile()
        FileUtil.writeLayoutConfigFile(data)
    }

    private fun showPopupMenu(view: View) {
        val popupMenu = PopupMenu(this, view)
        val inflater = popupMenu.menuInflater
        // Items from R.menu.popup_menu are matched by id; unknown ids return false so the event is
        // not consumed.
        inflater.inflate(R.menu.popup_menu, popupMenu.menu)

        popupMenu.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.itemLoadSiteInfo -> {
                    showServerInfoDialog()
                    true
                }

                R.id.itemRestart -> {
                    // The restart is requested from the keeper by broadcast, with an empty second
                    // argument.
                    KeeperBroadcastUtil.sendKeeperCommandBroadcast("Restart", "")
                    true
                }

                R.id.itemQuit -> {
                    exitApp()
                    true
                }

                else -> false
            }
        }

        popupMenu.show()
    }

    private fun showServerInfoDialog() {
        val input = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_TEXT
            // Only digits and hyphens can be typed, and the hyphens are removed on confirm:
            // "123-456" is sent as "123456".
            keyListener = DigitsKeyListener.getInstance("0123456789-")
            hint = "보안 코드"
            backgroundTintList =
                ColorStateList.valueOf(
                    ContextCompat.getColor(
                        context,
                        R.color.purple_500
                    )
                )
        }

        AlertDialog.Builder(this).apply {
            setTitle("보안 코드 등록")
            setView(input)
            setPositiveButton("확인") { _, _ ->
                val raw = input.text.toString().trim()
                val code = raw.replace("-", "")

                // Input made only of hyphens or spaces ends up empty, so it is rejected with a
                // toast and no request is made.
                if (code.isBlank()) {
                    Toast.makeText(
                        this@SettingActivity,
                        "보안 코드를 입력해주세요.",
                        Toast.LENGTH_SHORT
                    ).show()
                    return@setPositiveButton
                }

                callSecurityEasterEgg(code)
            }
            setNegativeButton("취소") { _, _ ->
            }
            show()
        }
    }

    /**
     * Validation runs in two steps: a present device whose type is not "device" is rejected first,
     * and then the reply needs code 0 and non-blank device_id, api_key and site_id. Returned
     * layouts drop nulls and are sorted by lane as plain strings, unlike laneRank.
     */
    private fun callSecurityEasterEgg(code: String) {
        // On success the App fields are set before FileUtil.writeConfig and writeSiteShortName,
        // which read them. App.layoutList is changed in place before drawScreenPreview, which
        // draws it by default. The whole reply is saved as layout config JSON, TimerService is
        // stopped, startup reports are saved and the keeper is told the config is ready.
        AgentUtil.getServerInfo(
            scope = lifecycleScope,
            code = code,
            onSuccess = { rsp: ConfigResponse ->

                // 기기 타입 체크 (device만 지원)
                val dev = rsp.device
                if (dev != null && !dev.type.equals("device", ignoreCase = true)) {
                    LogUtil.writeAppLog("[SERVER_INFO] unsupported device type=${dev.type}")
                    Toast.makeText(
                        this@SettingActivity,
                        "등록 가능한 기기 정보가 아닙니다.",
                        Toast.LENGTH_SHORT
                    ).show()
                    return@getServerInfo
                }

                if (rsp.code != 0 || dev == null || dev.device_id.isNullOrBlank() || dev.api_key.isNullOrBlank() || dev.site_id.isNullOrBlank()) {
                    // The log line includes code, message and the device object for diagnosis.
                    LogUtil.writeAppLog("[SERVER_INFO] invalid response code=${rsp.code}, msg=${rsp.message}, device=$dev")
                    Toast.makeText(
                        this@SettingActivity,
                        "서버 정보가 올바르지 않습니다.",
                        Toast.LENGTH_SHORT
                    ).show()
                    return@getServerInfo
                }

                val layouts = rsp.layouts?.filterNotNull()?.sortedBy { it.lane } ?: emptyList()

                // 1) 현재 실행중인 App 의 메모리 값 변경 및 파일 저장
                App.deviceID = dev.device_id ?: ""
                App.apiKey = dev.api_key ?: ""
                // rabbitmq shortname
                App.rabbitMqSiteShortName = dev.site_id ?: ""

                FileUtil.writeConfig(App.deviceID, App.apiKey)
                // MQ 용 사이트 ID 저장
                FileUtil.writeSiteShortName(App.rabbitMqSiteShortName)

                // 2) 실시간 실행되고 있는 App의 변수 및 리사이클러 뷰 반영된 레이아웃 데이터 반영
                App.layoutList.clear()
                App.layoutList.addAll(layouts)

                val json = com.google.gson.Gson().toJson(rsp)
                FileUtil.writeLayoutConfigFile(json)

                stopService(Intent(this@SettingActivity, TimerService::class.java))

                MqStartupReportUtil.saveStartupReports()

                // Keeper 설정 갱신 완료 알림 전송
                KeeperBroadcastUtil.sendKeeperConfigReadyBroadcast()

                refreshServerInfoViews()
                drawScreenPreview()

                LogUtil.writeAppLog(
                    "[SERVER_INFO] success: type=${dev.type}, device_id=${App.deviceID}, " +
                            "site_id=${App.rabbitMqSiteShortName}, apiKeyLen=${App.apiKey.length}, layoutCount=${layouts.size}"
                )

                Toast.makeText(
                    this@SettingActivity,
                    "서버 정보를 가져왔습니다.",
                    Toast.LENGTH_LONG
                ).show()
            },
            onFailure = { e: Throwable ->
                LogUtil.writeAppLog("[SERVER_INFO] error: ${e.message}")
                Toast.makeText(
                    this@SettingActivity,
                    "서버 정보 요청 중 오류가 발생했습니다.",
                    Toast.LENGTH_SHORT
                ).show()
            }
        )
    }

    /**
     * Copies the App values into the public fields, then fills the three credential texts.
     */
    private fun loadInit() {
        deviceID = App.deviceID
        apiKey = App.apiKey

        refreshServerInfoViews()
    }

    private fun refreshServerInfoViews() {
        setServerText(binding.etDeviceID, App.deviceID)
        setServerText(binding.etAPIKey, App.apiKey)
        setServerText(binding.etSiteID, App.rabbitMqSiteShortName)
    }

    /**
     * Null, empty or whitespace-only values show a gray prompt; otherwise the trimmed value is
     * shown in white.
     */
    private fun setServerText(target: TextView, value: String?) {
        val text = value.orEmpty().trim()
        if (text.isBlank()) {
            target.text = "보안 코드를 등록해주세요"
            target.setTextColor(Color.GRAY)
        } else {
            target.text = text
            target.setTextColor(Color.WHITE)
        }
    }

    private fun moveToHomeScreen() {
        val intent = Intent(Intent.ACTION_MAIN)
        intent.addCategory(Intent.CATEGORY_HOME)
        // Starting the home screen in a new task puts the app in the background without finishing
        // this activity.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    }

    /**
     * The lifecycle report and flag changes happen before the activities close; exitProcess(0)
     * then ends the process, so nothing after it runs.
     */
    private fun exitApp() {
        // 앱 종료시 MQ를 통해 라이프사이클 리포트 전송
        MqReportUtil.sendLifeCycleReport( "player", "end", "U" )

        // Player 종료 토글 항목 false 및 Foreground 항목 중지 처리
        App.monitorEnabled = false
        App.isForegroundWorking = false
        stopService(Intent(this@SettingActivity, ForegroundCheckService::class.java))

        finishAffinity()
        finishAndRemoveTask()
        exitProcess(0)
    }

    companion object {
        /**
         * Scale factor for the preview: every layout size and offset is integer-divided by 2.
         */
        private const val DIVIDE = 2
    }
}
