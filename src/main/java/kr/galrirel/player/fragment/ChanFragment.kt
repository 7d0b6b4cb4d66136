package kr.galrirel.player.fragment

import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.google.gson.Gson
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kr.galrirel.player.App
import kr.galrirel.player.MainActivity
import kr.galrirel.player.R
import kr.galrirel.player.data.LayoutData
import kr.galrirel.player.data.receive.MediaFile
import kr.galrirel.player.data.receive.MqFileData
import kr.galrirel.player.data.receive.MqWelcomeData
import kr.galrirel.player.monitor.PlaybackAnomalyUtil
import kr.galrirel.player.monitor.PlayerMonitor
import kr.galrirel.player.util.DeviceBootUtil
import kr.galrirel.player.util.LogUtil
import kr.galrirel.player.util.keeper.KeeperBroadcastUtil
import kr.galrirel.player.util.mq.MqReportUtil

/**
 * [ChanFragment]
 *
 * 단일 채널(Lane)에 대한 미디어 재생과 상태 관리를 담당하는 Fragment .
 *
 * ■ 책임 범위
 * - 스케줄/콘텐츠 정보로 ExoPlayer 재생 리스트를 구성
 * - 시간표 기반으로 playlist를 동적으로 갱신
 * - 콘텐츠 오류, 전체 실패 상황 처리
 * - 웨더 웹뷰 요청/복귀
 *
 * ■ 실행 구조
 * - [initializePlayer]에서 ExoPlayer 초기화 및 Event Listener 등록
 * - [playScheduledPlaylist]로 플레이리스트 갱신
 * - 재생할 콘텐츠가 없으면 [enterIdleState]로 전환
 *
 * ■ 장애 대응
 * - 콘텐츠 에러 시 복구 처리
 *
 * ■ Lifecycle 관련
 * - onViewCreated에서 STARTED 상태 동안 수집 시작
 * - onDestroyView에서 플레이어 해제
 *
 * ■ 채널별 독립
 * - 각 Lane(채널)은 하나의 ChanFragment로 표현됨
 * - 채널 간 Playlist, 스케줄, 상태는 독립적으로 관리됨
 *
 */

class ChanFragment : Fragment() {

    // ExoPlayer 인스턴스. 해당 보드 레인에서 전담하여 재생
    internal var player: ExoPlayer? = null

    // 현재 레인 식별자 (예: "A", "B")
    var lane: String = ""
        private set

    // 콘텐츠 ID 기준의 미디어 파일 정보 맵 — 로컬 파일 경로 및 재생 시간 등 메타데이터 포함
    internal var mediaFileMap: Map<Int, MediaFile> = emptyMap()

    // 마지막으로 읽은 file.json의 수정 시각(lastModified).
    // 수정 시각이 바뀐 경우에만 파일 재로딩.
    private var fileJsonLastModified: Long = -1L

    // 현재 레인 정보를 담은 객체
    internal var layoutData: LayoutData? = null

    // 레인 재생 화면
    private lateinit var playerView: PlayerView

    private var downloadOverlayIcon: ImageView? = null

    // 다운로드 오버레이 아이콘 표시 여부
    private var isGrayOverlayVisible = false

    // 현재 큐의 signature. 바뀌면 큐를 다시 적용
    private var currentPlaylistSignature: Int? = null

    // 현재 재생 큐의 ContentId 목록 (순서대로 재생됨)
    internal var currentSelectedIds: List<Int> = emptyList()

    /**
     * ID and wall-clock start of the item currently being timed for the play log.
     */
    private var lastLoggedPlayableId: Int? = null
    private var currentItemStartAtMs: Long? = null

    // 웨더 웹뷰용 사이클/요청 상태 추적
    private var completedQueueDurationMs: Long = 0L
    private var currentQueueDurationMs: Long = 0L
    internal var weatherRequestLocked: Boolean = false

    internal var currentShowBlock: String? = null

    internal var inGap = false // idle(재생할 콘텐츠 없음) 상태 여부

    private var weatherEndHandledForCurrentItem = false

    // 이 플레이어에서 코덱 에러가 발생한 시각
    internal var codecErrorTimeMs: Long = 0L

    // 이 플레이어에서 일반 플레이어 에러가 발생한 시각
    internal var playerErrorTimeMs: Long = 0L

    // 현재 코덱/플레이어 에러 시점을 추적 중인 플레이어 인스턴스
    // 플레이어 재생성, 콘텐츠 갱신이 발생하면 에러 시각을 리셋하기 위한 기준
    internal var errorTrackingPlayer: ExoPlayer? = null

    // 전체 재생 실패 후 쿨다운 상태
    internal var inCooldown = false
    private val playlistUpdateMutex = Mutex()
    // 재생 에러가 발생한 콘텐츠 ID 목록
    internal val failedIds = HashSet<Int>()

    private var isCurrentWelcomeQueue: Boolean = false
    private var playbackAnomalyWatchdogJob: Job? = null
    internal var playbackAnomalyWatchdogContentId: Int? = null

    companion object {
        /**
         * ChanFragment 인스턴스를 생성하고 레이아웃 정보를 전달
         * @param layout LayoutData 객체 (레인 정보 포함)
         */
        fun newInstance(layout: LayoutData): ChanFragment {
            return ChanFragment().apply {
                arguments = Bundle().apply {
                    // The "layout" key must match the one read in onCreate.
                    putSerializable("layout", layout) // LayoutData는 Serializable 구현 필요
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 전달받은 레이아웃 객체 파싱
        layoutData = arguments?.getSerializable("layout") as? LayoutData
        // Without arguments the lane is an empty string.
        lane = layoutData?.lane.orEmpty()

        // This initial read leaves fileJsonLastModified at -1, so the first
        // reloadMediaFileMapIfNeeded call parses the file again.
        val fileJson = File(App.SPACE_DATA_FOLDER, "file.json")
        if (fileJson.exists()) {
            val jsonText = fileJson.readText()
            runCatching {
                val fileData = Gson().fromJson(jsonText, MqFileData::class.java)
                mediaFileMap = fileData.files.associateBy { it.contentId }
            }.onFailure { e ->
                LogUtil.writeAppLog("[PLAYER] file.json parse error: ${e.message}")
                mediaFileMap = emptyMap()
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.view_player_lane, container, false)

        playerView = view.findViewById(R.id.playerView)
        // resize 값 기반으로 스케일 설정
        val scaleMode = when (layoutData?.resize) {
            "FL" -> AspectRatioFrameLayout.RESIZE_MODE_FILL   // 화면 채움, 비율 무시
            "FT" -> AspectRatioFrameLayout.RESIZE_MODE_FIT    // 비율 유지, 전체 표시
            "ZM" -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM   // 화면 채움 (ZOOM)
            else -> AspectRatioFrameLayout.RESIZE_MODE_FILL   // 기본값: FILL 처리
        }

        playerView.resizeMode = scaleMode
        playerView.clipChildren = true
        playerView.clipToPadding = true
        applyLaneElevation()

        return view
    }

    /**
     * View가 생성된 후, STARTED 상태 동안 수집 작업 시작
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Lifecycle 인식하여 STARTED 상태 동안만 데이터 감지 처리
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                launchViewLoops(this@ChanFragment)
            }
        }
    }

    // ============================================================
    // ✅ Lane 단위 재생 여부 관리 (재사용 Helper)
    // ============================================================
    private fun updateLanePlayingState(
        lane: String,
        isPlayerPlaying: Boolean
    ) {
        // A lane paused for weather still counts as showing content.
        val canShowContent =
            isPlayerPlaying || weatherRequestLocked

        App.lanePlayingMap[lane] = canShowContent
        // App.playing is true while any lane shows content.
        App.playing = App.lanePlayingMap.values.any { it }

        LogUtil.writeAppLog(
            "[PLAYER][$lane] isPlaying = $isPlayerPlaying contentShowing=$canShowContent"
        )
    }

    /**
     * ExoPlayer를 초기화하고 재생 리스트, 상태 핸들러, 에러 핸들러 등을 설정합니다.
     *
     * @param mediaItems 재생할 미디어아이템 리스트
     * @param lane 현재 레인 식별자 (예: "A", "B")
     */
    internal fun initializePlayer(mediaItems: List<MediaItem>, lane: String) {
        // 기존 플레이어가 있다면 해제 후 새로 생성
        player?.release()
        val exoPlayer = ExoPlayer.Builder(requireContext()).build()

        playerView.player = exoPlayer
        exoPlayer.setMediaItems(mediaItems)  // ✅ 1. 먼저 MediaItem 세팅
        exoPlayer.repeatMode = Player.REPEAT_MODE_ALL

        // ✅ 2. 아이템이 있는 상태에서 스케일 모드 적용
        applyScalingForResizeMode(exoPlayer, layoutData?.resize)

        // ✅ 3. prepare는 마지막
        exoPlayer.prepare()
        exoPlayer.playWhenReady = true

        // 플레이어 상태 및 에러 이벤트 리스너 설정
        exoPlayer.addListener(object : Player.Listener {

            // ──────────────────────────────────────────────
            // ▶️ 재생 상태 변경 처리
            // ──────────────────────────────────────────────
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                updateLanePlayingState(lane, isPlaying)

                // ✅ weather 요청으로 정지했다가 다시 돌아온 경우
                if (isPlaying && weatherRequestLocked) {
                    val activity = activity as? MainActivity
                    activity?.hideWeatherWebviewForLane(lane)

                    weatherRequestLocked = false

                    LogUtil.writeAppLog(
                        "[PLAYER][$lane] weather restart playback confirmed"
                    )
                }
            }


            override fun onPlaybackStateChanged(playbackState: Int) {
                val stateStr = when (playbackState) {
                    Player.STATE_IDLE -> "IDLE"
                    Player.STATE_BUFFERING -> "BUFFERING"
                    Player.STATE_READY -> "READY"
                    Player.STATE_ENDED -> "ENDED"
                    else -> "UNKNOWN"
                }

                LogUtil.writeAppLog("[PLAYER][$lane] playbackState = $stateStr")

                // 재생이 끝날 경우 repeatMode가 OFF가 아닌 경우 처음으로 되돌림
                if (playbackState == Player.STATE_ENDED && exoPlayer.repeatMode != Player.REPEAT_MODE_OFF) {
                    exoPlayer.seekTo(0)
                    exoPlayer.playWhenReady = true
                }

                if (playbackState == Player.STATE_READY) {
                    logCurrentPlayableItemIfNeeded(lane)
                }
            }

            // ──────────────────────────────────────────────
            // ⏯️ playWhenReady 값 변경 처리
            // ──────────────────────────────────────────────
            override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
                LogUtil.writeAppLog("[PLAYER][$lane] playWhenReady = $playWhenReady (reason=$reason)")
                // 실제 재생 여부는 onIsPlayingChanged에서 판단
            }

            // ──────────────────────────────────────────────
            //  ▶️ 미디어 항목 전환 시 처리 (재생 아이템 변경)
            // ──────────────────────────────────────────────
            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                weatherEndHandledForCurrentItem = false
                logCurrentPlayableItemIfNeeded(lane)
                startPlaybackAnomalyWatchdog()
            }

            // ──────────────────────────────────────────────
            // ➡️ 같은 아이템이 처음으로 되돌아간 경우 감지 (position discontinuity 발생 시 실행)
            // ──────────────────────────────────────────────
            override fun onPositionDiscontinuity(
                oldPosition: Player.PositionInfo,
                newPosition: Player.PositionInfo,
                reason: Int
            ) {
                val p = player ?: return

                val idxNow = p.currentMediaItemIndex
                val idNow = currentSelectedIds.getOrNull(idxNow) ?: return
                val dur = p.duration

                if (dur <= 0L) return

                // 조건: 같은 아이템 내에서 순간 점프 (new는 0에 가깝고 old는 끝 2초 이내였을 때)
                val jumpedBack = (newPosition.positionMs < 2_000L) && (oldPosition.positionMs > (dur - 2_000))
                val sameItem = (oldPosition.mediaItemIndex == newPosition.mediaItemIndex)

                // Only the player's own repeat is a finished pass; a seek back, such as the
                // restart after the weather, is none.
                if (sameItem && jumpedBack && reason == Player.DISCONTINUITY_REASON_AUTO_TRANSITION) {
                    finalizePrevItemIfAny(layoutData?.lane.orEmpty())

                    // 한 바퀴 재생이 끝난 시점에 웨더 요청 조건 확인

                    if (!weatherEndHandledForCurrentItem) {
                        weatherEndHandledForCurrentItem = true
                        requestWeatherWebviewIfNeeded(lane)
                    }

                    weatherEndHandledForCurrentItem = false

                    currentItemStartAtMs = System.currentTimeMillis()
                    lastLoggedPlayableId = idNow
                    startPlaybackAnomalyWatchdog()
                }
            }

            // ──────────────────────────────────────────────
            // ❗ 에러 발생 시 처리 (쿨다운 및 코덱 오류 핸들링 포함)
            // ──────────────────────────────────────────────
            override fun onPlayerError(error: PlaybackException) {
                val currentPlayer = exoPlayer  // 이 콜백이 붙어있는 플레이어 인스턴스
                val index = currentPlayer.currentMediaItemIndex
                val id = currentSelectedIds.getOrNull(index) ?: -1
                val tag = "[PLAYER][$lane][$id]"

                LogUtil.writeAppLog("$tag error : ${error.message} ${error.errorCodeName}")

                // 현재 활성 플레이어가 아닌 경우 (stale player) 에러 무시
                if (player != currentPlayer) {
                    return
                }

                // 새 플레이어로 교체된 경우, 에러 기준 초기화
                if (errorTrackingPlayer != currentPlayer) {
                    codecErrorTimeMs = 0L
                    playerErrorTimeMs = 0L
                    errorTrackingPlayer = currentPlayer
                }

                // ### 중요: 시간 기록은 조건 전에 먼저 수행
                playerErrorTimeMs = SystemClock.elapsedRealtime()

                // ### 조건 적용은 시간 기록 뒤에서 수행
                val shouldReboot = checkCodecRebootCondition(currentPlayer)
                if (shouldReboot) return // 재부팅 감지 시에는 복구 로직 진입하지 않음

                // 복구 로직
                if (id > 0) failedIds.add(id)

                // Cooldown starts once failedIds has as many entries as the queue. It returns
                // early so the per-item recovery does not also run.
                if (!inCooldown &&
                    failedIds.size == currentSelectedIds.size &&
                    currentSelectedIds.isNotEmpty()
                ) {
                    inCooldown = true
                    LogUtil.writeAppLog("[PLAYER][$lane] ALL error → 10 min COOLDOWN")
                    viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
                        recoverAfterPlayerErrorDelay(this@ChanFragment, currentPlayer)
                    }
                    return
                }

                viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
                    recoverPlayerIfCurrent(this@ChanFragment, currentPlayer)
                }
            }
        })

        // 분석 이벤트(디코더 불안정, 포맷 전환 등) 감지용 AnalyticsListener
        exoPlayer.addAnalyticsListener(CodecErrorListener(exoPlayer, this, lane))
        player = exoPlayer
    }

    // ──────────────────────────────────────────────────────────────
    // [ 영상 화면 비율 조정 함수 ]
    // resize = "ZM" 인 경우 화면 꽉 차게 (Crop), 그 외는 비율 유지
    // ──────────────────────────────────────────────────────────────
    internal fun applyScalingForResizeMode(p: ExoPlayer, resize: String?) {
        p.videoScalingMode =
            if (resize == "ZM")
                C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING   // 꽉 채움 (Crop)
            else
                C.VIDEO_SCALING_MODE_SCALE_TO_FIT                  // 비율 유지
    }

    private fun calculateQueueDurationMs(selectedIds: List<Int>): Long {
        // durationMillis is scaled by 1000 here, as it is for the watchdog, so items of 15 and 30
        // sum to 45_000 ms. Unknown IDs add 0.
        return selectedIds.sumOf {
            (mediaFileMap[it]?.properties?.durationMillis?.toLong() ?: 0L) * 1000L
        }
    }

    // ──────────────────────────────────────────────────────────────
    // [ 웹뷰 Weather 신호 처리 함수 ]
    // 현재 큐의 마지막 아이템을 재생하는 동안 남은 시간이 threshold 이하이면 웨더 요청
    // ──────────────────────────────────────────────────────────────
    private val weatherEndThresholdMs: Long = 500L

    /**
     * Polls every 200 ms for as long as the calling coroutine lives; the loop only stops when that
     * coroutine is cancelled at delay. It requests weather only on the last queue index with at
     * most 500 ms left. The flag stops repeated requests within the same item and is cleared on
     * the next media item transition.
     */
    internal suspend fun runWeatherEndWatcher() {
        while (true) {
            delay(200L)
            val p = player
            if (p != null) {
                if (p.isPlaying && !weatherRequestLocked) {
                    if (!weatherEndHandledForCurrentItem && currentSelectedIds.isNotEmpty()) {
                        if (currentQueueDurationMs > 0L) {
                            if (!isCurrentWelcomeQueue) {
                                val idx = p.currentMediaItemIndex
                                if (idx == currentSelectedIds.lastIndex) {
                                    val duration = p.duration
                                    val cur = p.currentPosition

                                    if (duration > 0) {
                                        val remaining = duration - cur
                                        if (remaining <= weatherEndThresholdMs) {
                                            weatherEndHandledForCurrentItem = true
                                            requestWeatherWebviewIfNeeded(lane)
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private fun requestWeatherWebviewIfNeeded(lane: String) {
        // A blank channel value falls back to the lane ID when matching weather entries.
        val chanId = layoutData?.value?.trim()
            ?.takeIf { it.isNotBlank() }
            ?: lane

        val weatherCustom = App.weatherCustomList.firstOrNull {
            // Entries with cycleMins below 1 never trigger weather.
            it.type.equals("weather", ignoreCase = true) &&
                    it.chan.trim() == chanId &&
                    it.cycleMins >= 1
        } ?: return

        // A welcome queue never triggers weather and adds nothing to the completed total.
        if (isCurrentWelcomeQueue) return

        if (currentQueueDurationMs <= 0L) return

        // Every completed queue pass adds its full duration. With cycleMins 5 (300_000 ms) and a
        // 120_000 ms queue, the third pass reaches 360_000 and triggers. The sum resets to 0 on
        // restart after weather and on every new queue.
        completedQueueDurationMs += currentQueueDurationMs

        val intervalMs = weatherCustom.cycleMins.toLong() * 60 * 1000L

        if (completedQueueDurationMs < intervalMs) {
            LogUtil.writeAppLog(
                "[PLAYER][$lane] weather waiting " +
                        "chan=$chanId completed=$completedQueueDurationMs " +
                        "interval=$intervalMs queue=$currentQueueDurationMs"
            )
            return
        }

        val p = player ?: return

        // The lock is set before pausing. The pause then fires onIsPlayingChanged(false), and
        // because the lock is already set the lane still counts as showing content.
        weatherRequestLocked = true
        updateLanePlayingState(lane, true)
        p.playWhenReady = false

        LogUtil.writeAppLog(
            "[PLAYER][$lane] weather request chan=$chanId " +
                    "cycleMins=${weatherCustom.cycleMins} completed=$completedQueueDurationMs"
        )

        val activity = activity as? MainActivity
        activity?.showWeatherWebviewForLane(lane)
    }

    // ──────────────────────────────────────────────────────────────
    // [ 웹뷰 Weather 신호 이후 재시작 ]
    // ──────────────────────────────────────────────────────────────
    fun restartQueueAfterWeather() {
        // Restarts from item 0 at position 0 and clears the accumulated cycle time, so the next
        // weather request needs a full interval again.
        completedQueueDurationMs = 0L
        weatherEndHandledForCurrentItem = false

        player?.apply {
            seekTo(0, 0L)
            prepare()
            playWhenReady = true
        }

        LogUtil.writeAppLog(
            "[PLAYER][$lane] weather end → restart queue requested"
        )
    }

    /**
     * Reads the player on the main thread. Without a player it returns index -1, position 0 and
     * playWhenReady true.
     */
    private suspend fun snapshotPlayerOnMain(): Triple<Int, Long, Boolean> =
        withContext(Dispatchers.Main) {
            val oldPlayer = player
            val oldIndex  = oldPlayer?.currentMediaItemIndex ?: -1
            val oldPos    = oldPlayer?.currentPosition ?: 0L
            val wasPlay   = oldPlayer?.playWhenReady ?: true
            Triple(oldIndex, oldPos, wasPlay)
        }

    internal fun computeResumeIndex(
        oldIds: List<Int>,
        newIds: List<Int>,
        oldIndex: Int
    ): Int {
        // Resumes on the same content ID if it survived the queue change. Otherwise it walks
        // forward from the old position, wrapping around, and takes the first old ID still
        // present. Example: old [5,7,9] at index 1 (7), new [9,5]: 7 is gone, the next old ID is
        // 9, so the result is 0. An invalid oldIndex, or no shared IDs, also gives 0.
        val prevId = oldIds.getOrNull(oldIndex) ?: return 0
        val sameIdx = newIds.indexOf(prevId)
        if (sameIdx != -1) return sameIdx

        // 폴백: 최근 이웃(앞→뒤 순환)에서 가장 가까운 항목 찾기
        if (oldIndex >= 0 && oldIds.isNotEmpty()) {
            for (off in 1..oldIds.size) {
                val candId = oldIds[(oldIndex + off) % oldIds.size]
                val pos = newIds.indexOf(candId)
                if (pos != -1) return pos
            }
        }
        return 0
    }

    // ──────────────────────────────────────────────────────────────
    // [ 코덱 오류 및 플레이어 오류 감지 ]
    // 5초 이내에 두 에러가 발생한 경우 재부팅 조건으로 판단
    // ──────────────────────────────────────────────────────────────
    internal fun checkCodecRebootCondition(
        currentPlayer: ExoPlayer
    ): Boolean {
        // Two errors count as a reboot trigger only if a codec error and a player error land
        // within 5 s of each other on the active, tracked player.
        val errorWindowMs = 5_000L
        if (App.isCodecRebootRequested) return true
        if (player != currentPlayer || errorTrackingPlayer != currentPlayer) return false
        if (codecErrorTimeMs == 0L || playerErrorTimeMs == 0L) return false
        val diff = abs(codecErrorTimeMs - playerErrorTimeMs)

        // Too far apart: the older timestamp is cleared so only the newer one can pair with a
        // later error. For example, codec at 1_000 and player at 9_000 clears the codec time.
        if (diff > errorWindowMs) {
            if (codecErrorTimeMs < playerErrorTimeMs) codecErrorTimeMs = 0L else playerErrorTimeMs = 0L
            return false
        }

        val isOver24h = DeviceBootUtil.isBootElapsed24Hours()
        if (!isOver24h) {
            LogUtil.writeAppLog("[PLAYER][$lane] CODEC REBOOT SKIPPED reason=boot_elapsed_under_24h errorDiff=${diff}ms")
            return false
        }

        // App is the shared lock, so across all lanes only the first caller sets the flag and
        // sends the broadcast. Later callers return true without sending again.
        synchronized(App) {
            if (App.isCodecRebootRequested) return true
            App.isCodecRebootRequested = true
        }
        LogUtil.writeAppLog("[PLAYER][$lane] CODEC REBOOT REQUEST errorDiff=${diff}ms")
        return try {
            KeeperBroadcastUtil.sendKeeperCodecRebootBroadcast()
            true
        } catch (e: Exception) {
            // The flag is cleared on broadcast failure so a later error pair can try again.
            synchronized(App) { App.isCodecRebootRequested = false }
            LogUtil.writeAppLog("[PLAYER][$lane] CODEC REBOOT BROADCAST ERROR ${e.message}")
            false
        }
    }

    private fun toMinutesOfDay(t: String): Int {
        val (h, m) = t.split(":").map { it.toInt() }
        // Expects "HH:mm" with integer parts, so "13:30" gives 810. "24:00" maps to 1440 so it can
        // act as an end-of-day bound. Malformed input throws from toInt or from the destructuring.
        return if (h == 24 && m == 0) 1440 else h*60 + m
    }

    /**
     * Minutes are compared on a 0..1440 scale. If start < end, the range is half-open: 09:00–18:00
     * covers 540..1079, so 18:00 itself is outside. Otherwise the range wraps past midnight:
     * 22:00–02:00 matches n >= 1320 or n < 120. Equal start and end therefore match every minute.
     */
    internal fun isInRangeNow(start: String, end: String, now: String): Boolean {
        val s = toMinutesOfDay(start)
        val e = toMinutesOfDay(end)
        val n = toMinutesOfDay(now)

        // 00:00~24:00 는 항상 재생
        if (s == 0 && e == 1440) return true

        return when {
            s < e ->  (n in s until e) //s 이상이고 e 미만
            else -> (n >= s || n < e)
        }
    }

    private fun logQueueTableIfChanged(lane: String, blockKey: String, rows: List<LogUtil.QueueRow>,
        selectedIds: List<Int>, signatureChanged: Boolean, blockChanged: Boolean) {
        if (signatureChanged || blockChanged) {
            LogUtil.logQueueTable(
                lane = lane,
                blockKey = blockKey,
                deviceTags = App.deviceTags,
                rows = rows,
                selectedIds = selectedIds
            )
        }
    }

    /**
     * 다운로드 중이고, 재생 대상 스케줄이 있지만(validScheduleCount > 0)
     * 재생 가능한 콘텐츠가 없을 때(playableCount == 0) 회색 아이콘을 표시해야 하는지 반환합니다.
     */
    internal fun shouldShowDownloadOverlay(
        validScheduleCount: Int,
        playableCount: Int,
        missingCount: Int
    ): Boolean {
        val downloading = App.isDownloading
        if (!downloading) return false
        if (validScheduleCount <= 0) return false
        return playableCount == 0
    }

    private fun applyDownloadOverlay(shouldShow: Boolean) {
        val icon = ensureDownloadOverlayIcon()
        if (shouldShow) {
            // Both branches return early when the icon is already in the requested state, so
            // repeated calls do nothing.
            if (isGrayOverlayVisible) return
            icon.visibility = View.VISIBLE
            icon.bringToFront()
            isGrayOverlayVisible = true
        } else {
            if (!isGrayOverlayVisible) return
            icon.visibility = View.GONE
            isGrayOverlayVisible = false
        }
    }

    /**
     * Created once on first use, then reused. It is added to playerView as a 50 dp square at the
     * top-start corner.
     */
    private fun ensureDownloadOverlayIcon(): ImageView {
        downloadOverlayIcon?.let { return it }
        val sizePx = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            50f,
            resources.displayMetrics
        ).toInt()
        val icon = ImageView(requireContext()).apply {
            setImageResource(R.drawable.lite_1)
            adjustViewBounds = true
            scaleType = ImageView.ScaleType.FIT_CENTER
            visibility = View.GONE
        }
        val lp = FrameLayout.LayoutParams(sizePx, sizePx).apply {
            gravity = Gravity.START or Gravity.TOP
        }
        playerView.addView(icon, lp)
        downloadOverlayIcon = icon
        return icon
    }

    // ──────────────────────────────────────────────────────────────
    // [ file.json 수정 시각 기반 재로딩 ]
    // file.json의 마지막 수정 시각(lastModified)이 바뀐 경우에만 파일 재로딩.
    // ──────────────────────────────────────────────────────────────
    internal fun reloadMediaFileMapIfNeeded(lane: String) {
        val fileJson = File(App.SPACE_DATA_FOLDER, "file.json")
        if (!fileJson.exists()) return

        val lm = fileJson.lastModified()
        if (lm == fileJsonLastModified) return

        // The timestamp is stored before parsing, so a file that fails to parse is not re-read
        // until its lastModified changes.
        fileJsonLastModified = lm
        runCatching {
            val fileData = Gson().fromJson(fileJson.readText(), MqFileData::class.java)
            mediaFileMap = fileData.files.associateBy { it.contentId }
        }.onFailure { e ->
            LogUtil.writeAppLog("[PLAYER][$lane] file.json reload parse error: ${e.message}")
            mediaFileMap = emptyMap()
        }

        LogUtil.writeAppLog(
            "[PLAYER][$lane] file.json reloaded " +
                    "(items=${mediaFileMap.size}, lm=$lm)"
        )
    }

    /** ---------------------------------------------------------------------------------------
     *
     *                    파일 불일치 시 MQ로 file 요청
     *  -------------------------------------------------------------------------------------- **/
    internal fun requestFileSync(lane: String) {
        if (App.isFileTaskProcessing) {
            LogUtil.writeAppLog(
                "[PLAYER][$lane] file task running → skip file request " +
                        "(isFileTaskProcessing=${App.isFileTaskProcessing})"
            )
            return
        }

        // At most one file request is sent until isFileMismatchRequestWaiting is cleared.
        if (App.isFileMismatchRequestWaiting) {
            LogUtil.writeAppLog(
                "[PLAYER][$lane] file mismatch request already sent in this interval → skip file request"
            )
            return
        }

        LogUtil.writeAppLog("[PLAYER][$lane] file mismatch detected → request file")
        MqReportUtil.sendRequestReport("file")
        App.isFileMismatchRequestWaiting = true
    }

    /**
     * 스케줄 정보를 확인하고 조건에 맞는 시간표를 기반으로 플레이리스트를 재생합니다.
     * 시간표를 선택하고 적용 가능한 콘텐츠가 있을 경우에만 ExoPlayer에 설정합니다.
     */
    internal suspend fun playScheduledPlaylist(lane: String) {
        // Serializes queue rebuilds for this fragment. A return inside withLock still releases the
        // mutex.
        playlistUpdateMutex.withLock {
            // fileApiMap이 비어있으면 이번 주기는 진행하지 않음
            if (App.fileApiMap.isEmpty()) {
                LogUtil.writeAppLog("[PLAYER][$lane] fileApiMap empty → waiting for file API (skip this cycle)")
                return
            }

            // 1) IO에서 파싱/필터링/큐 생성
            val result = withContext(Dispatchers.IO) { buildScheduledQueue(lane) } ?: run {
                // 재생할 스케줄이 없으면: 다운로드 오버레이만 끄고 idle로
                applyDownloadOverlay(false)
                enterIdleState(lane)
                return
            }

            // 2) 재생할 게 있다면 idle 종료
            exitIdleIfNeeded(lane)

            // 3) 블록 변경 여부
            val blockChanged = (currentShowBlock != result.blockKey).also {
                if (it) {
                    currentShowBlock = result.blockKey
                    LogUtil.writeAppLog("[PLAYER][${result.lane}] show block changed: ${result.blockKey}")
                }
            }
            // 4) signature 변경 여부
            val signatureChanged = (currentPlaylistSignature == null || result.newSignature != currentPlaylistSignature)

            // 5) 큐 로그: 변경 시에만
            logQueueTableIfChanged(
                lane = result.lane,
                blockKey = result.blockKey,
                rows = result.rows,
                selectedIds = result.selectedIds,
                signatureChanged = signatureChanged,
                blockChanged = blockChanged
            )

            // 6) 다운로드 회색 아이콘 표시 여부 반영
            applyDownloadOverlay(result.shouldShowDownloadOverlay)

            // 7) 재생 가능한 미디어가 하나도 없으면 idle
            if (result.selectedMediaItems.isEmpty()) {
                LogUtil.writeAppLog("[PLAYER][${result.lane}] no valid media items → idle")
                enterIdleState(result.lane)
                return
            }

            // 8) 아무 변화도 없으면 재초기화 안 함
            if (!blockChanged && !signatureChanged) return

            // 9) 현재 플레이어 상태 스냅샷 (메인)
            val (oldIndex, oldPositionMs, wasPlaying) = snapshotPlayerOnMain()

            // 10) 큐 반영
            val prevIds = currentSelectedIds.toList()
            currentSelectedIds = result.selectedIds.toList()
            currentPlaylistSignature = result.newSignature
            currentQueueDurationMs = calculateQueueDurationMs(currentSelectedIds)
            completedQueueDurationMs = 0L
            isCurrentWelcomeQueue = result.isWelcomeQueue

            // A new queue drops any pending weather lock and end-of-item marker.
            weatherRequestLocked = false
            weatherEndHandledForCurrentItem = false

            LogUtil.writeAppLog(
                "[PLAYER][${result.lane}] queue duration=" +
                        "$currentQueueDurationMs welcome=$isCurrentWelcomeQueue"
            )

            // 11) 메인에서 MediaItems 적용 + prepare 반영
            withContext(Dispatchers.Main) {
                resumePlaylist(
                    fragment = this@ChanFragment,
                    oldIdsSnapshot = prevIds,
                    ioResult = result,
                    oldIndex = oldIndex,
                    oldPos = oldPositionMs,
                    oldPwr = wasPlaying
                )
            }
        }
    }

    internal fun buildWelcomeQueueIfNeeded(
        lane: String,
        chanId: String
    ): QueueBuildResult? {

        // -------------------------------------------------
        // 1) welcome 파일 존재 여부
        // -------------------------------------------------
        val welcomeFile = File(App.SPACE_CHANNEL_FOLDER, "channel_welcome.json")
        // Every call also refreshes App.hasWelcomeContent and App.welcomeChanSet for all lanes,
        // not only this one.
        if (!welcomeFile.exists()) {
            App.hasWelcomeContent = false
            App.welcomeChanSet = emptySet()
            return null
        }

        // -------------------------------------------------
        // 2) welcome 파싱
        // -------------------------------------------------
        val welcomeList = runCatching {
            Gson().fromJson(
                welcomeFile.readText(),
                Array<MqWelcomeData>::class.java
            ).toList()
        }.getOrElse {
            App.hasWelcomeContent = false
            App.welcomeChanSet = emptySet()
            LogUtil.writeAppLog(
                "[PLAYER][$lane] welcome parse error: ${it.message}"
            )
            return null
        }

        val welcomeForCurrentDevice =
            welcomeList.filter { it.signage == App.deviceID }

        val welcomeChanSet =
            welcomeForCurrentDevice.map { it.chan.trim() }
                .filter { it.isNotBlank() }
                .toSet()

        App.hasWelcomeContent = welcomeChanSet.isNotEmpty()
        App.welcomeChanSet = welcomeChanSet

        if (!welcomeChanSet.contains(chanId)) return null

        val welcome = welcomeForCurrentDevice.firstOrNull {
            it.chan.trim() == chanId
        } ?: return null

        val welcomeShows = welcome.shows.flatMap { it.list }
        if (welcomeShows.isEmpty()) {
            LogUtil.writeAppLog("[PLAYER][$lane] empty welcome content list")
            return null
        }

        // -------------------------------------------------
        // 3) welcome → QueueRow
        // -------------------------------------------------
        val rows = ArrayList<LogUtil.QueueRow>()
        val mediaItems = ArrayList<MediaItem>()
        val selectedIds = ArrayList<Int>()

        for (data in welcomeShows) {
            val media = mediaFileMap[data.contentId]

            val contentName =
                media?.properties?.contentName
                    ?: data.contentName.ifBlank { "(unknown)" }

            val file =
                media?.let { File(App.SPACE_RESOURCE_FOLDER, it.localFilename) }

            // The byte length must equal fileSize exactly, so a partially written file is skipped.
            val existsOk =
                file?.exists() == true &&
                        media != null &&
                        file.length() == media.fileSize

            rows += LogUtil.QueueRow(
                id = data.contentId,
                name = contentName,
                pauseMark = if (data.paused) "P" else "-",
                tagMark = "O",
                dateMark = "O",
                timeMark = "O",
                resultMark = if (existsOk) "PICK" else "SKIP(missing)",
                hoursDesc = "welcome"
            )

            // Paused items still appear in the logged rows but are never queued.
            if (!data.paused && file != null && existsOk) {
                mediaItems.add(
                    MediaItem.Builder()
                        .setUri(Uri.fromFile(file))
                        .setMediaId(data.contentId.toString())
                        .setMediaMetadata(
                            MediaMetadata.Builder()
                                .setTitle(contentName)
                                .build()
                        )
                        .build()
                )
                selectedIds.add(data.contentId)
            }
        }

        if (mediaItems.isEmpty()) {
            LogUtil.writeAppLog(
                "[PLAYER][$lane] welcome queue empty → keep normal queue"
            )
            return null
        }

        val blockKey = "WELCOME"

        // The signature depends only on the selected IDs and their order: IDs 3 and 8 hash the
        // string "welcome:3,8".
        val signature = ("welcome:" + selectedIds.joinToString(","))
                .hashCode()

        return QueueBuildResult(
            lane = lane,
            blockKey = blockKey,
            rows = rows,
            selectedIds = selectedIds,
            selectedMediaItems = mediaItems,
            newSignature = signature,
            shouldShowDownloadOverlay = false,
            isWelcomeQueue = true
        )
    }

    /**
     * 직전 재생 항목의 재생 로그를 남깁니다.
     * @param lane 레인 식별자
     * @param endAtMs 재생 종료 시각
     */
    private fun finalizePrevItemIfAny(lane: String, endAtMs: Long = System.currentTimeMillis()) {
        val prevId = lastLoggedPlayableId ?: return
        val start = currentItemStartAtMs ?: return
        val media = mediaFileMap[prevId] ?: return

        // Clamped to 0 so a backward clock change cannot log a negative duration.
        val durationMs = (endAtMs - start).coerceAtLeast(0L)
        val startHhMmSsSss = SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault())
            .format(Date(start))

        val contentName = media.properties?.contentName ?: (media.localFilename ?: "unknown")
        val filename = media.localFilename ?: "unknown"

        LogUtil.writePlayLog(
            "$lane $startHhMmSsSss $durationMs $contentName $filename"
        )
    }

    // 현재 재생 항목이 바뀌면 직전 항목 재생 로그를 마무리하고 새 항목 시작 시각을 기록
    private fun logCurrentPlayableItemIfNeeded(lane: String) {
        val p = player ?: return
        val idx = p.currentMediaItemIndex
        val id = currentSelectedIds.getOrNull(idx) ?: return
        val media = mediaFileMap[id] ?: return // 유효한 파일 필요
        // 직전 항목 종료 시점을 "지금"으로 찍는다. (전환 신호가 가장 정확)
        if (lastLoggedPlayableId != null && lastLoggedPlayableId != id) {
            finalizePrevItemIfAny(lane)
        }

        // 새 항목 시작 시각 기록
        if (lastLoggedPlayableId != id) {
            currentItemStartAtMs = System.currentTimeMillis()
            lastLoggedPlayableId = id
        }

        val fileName = media.localFilename ?: media.properties?.contentName ?: "unknown"
        val contentId = media.contentId

        LogUtil.writeAppLog(
            "[PLAYER][$lane] media item changed: $contentId ($fileName)"
        )
    }

    // ──────────────────────────────────────────────────────────────
    // [ 콘텐츠 없을 시 idle 처리 ]
    // 재생할 콘텐츠가 없을 때 idle 상태로 전환
    // ──────────────────────────────────────────────────────────────
    private suspend fun enterIdleState(lane: String) {
        withContext(Dispatchers.Main) {
            // 직전 항목 재생 기록 마무리
            finalizePrevItemIfAny(lane)
            cancelPlaybackAnomalyWatchdog()

            // The play log and watchdog are handled on every call, but the state reset runs only
            // on the first entry into idle.
            if (inGap) return@withContext
            inGap = true

            // 상태 초기화
            currentShowBlock = null
            currentPlaylistSignature = null
            currentSelectedIds = emptyList()
            lastLoggedPlayableId = null
            currentItemStartAtMs = null
            currentQueueDurationMs = 0L
            completedQueueDurationMs = 0L
            isCurrentWelcomeQueue = false
            weatherRequestLocked = false
            weatherEndHandledForCurrentItem = false

            // 플레이어 뷰 표시 + 검은 배경 고정
            playerView.visibility = View.VISIBLE
            playerView.setBackgroundColor(Color.BLACK)

            // ExoPlayer 정지 (idle 전용 모드)
            player?.apply {
                // With repeat off, the STATE_ENDED handler no longer seeks back to the start.
                repeatMode = Player.REPEAT_MODE_OFF
                playWhenReady = false
                runCatching { clearVideoSurface() }
            }

            // PlayerView 자체도 detach
            playerView.player = null


            LogUtil.writeAppLog("[PLAYER][$lane] Entered idle state (surface detached)")
        }
    }

    private fun exitIdleIfNeeded(lane: String) {
        if (!inGap) return
        inGap = false

        // surface 다시 연결
        if (playerView.player == null) {
            playerView.player = player
        }

        // 재생 재개
        player?.apply {
            repeatMode = Player.REPEAT_MODE_ALL
            playWhenReady = true
            prepare()
        }

        // 화면 복원
        playerView.visibility = View.VISIBLE
        playerView.setBackgroundColor(Color.TRANSPARENT)

        LogUtil.writeAppLog("[PLAYER][$lane] Exiting idle → preparing to resume playback")
    }

    private fun startPlaybackAnomalyWatchdog() {
        // Any running watchdog is cancelled first, so at most one runs per fragment.
        cancelPlaybackAnomalyWatchdog()

        val p = player ?: return
        val index = p.currentMediaItemIndex
        val contentId = currentSelectedIds.getOrNull(index) ?: return
        val media = mediaFileMap[contentId] ?: return
        // Only items with mediaType "V" and a positive duration are watched.
        if (media.properties.mediaType != "V") return

        val durationSec = media.properties.durationMillis ?: return
        if (durationSec <= 0.0) return

        // Allows 10 s beyond the item length: a duration of 30 gives 40_000 ms.
        val adjustedDurationMs = (durationSec * 1000).toLong() + 10_000L
        playbackAnomalyWatchdogContentId = contentId
        playbackAnomalyWatchdogJob = viewLifecycleOwner.lifecycleScope.launch {
            runPlaybackAnomalyWatchdog(adjustedDurationMs, contentId)
        }
    }

    private fun cancelPlaybackAnomalyWatchdog() {
        playbackAnomalyWatchdogJob?.cancel()
        playbackAnomalyWatchdogJob = null
        playbackAnomalyWatchdogContentId = null
    }

    internal fun handlePlaybackAnomalyDetected(contentId: Int) {
        // The recovery action from PlaybackAnomalyUtil decides whether a restart or reboot
        // broadcast is sent.
        val action = PlaybackAnomalyUtil.handleAnomaly(lane)
        LogUtil.writeAppLog(
            "[PLAYBACK_ANOMALY][$lane] detected | contentId=$contentId | action=$action"
        )

        // 복구 동작에 따라 Keeper에 재시작/재부팅 브로드캐스트 요청
        when (action) {
            PlaybackAnomalyUtil.RecoveryAction.NONE -> Unit
            PlaybackAnomalyUtil.RecoveryAction.RESTART -> {
                KeeperBroadcastUtil.sendKeeperPlaybackAnomalyBroadcast("Restart")
            }
            PlaybackAnomalyUtil.RecoveryAction.REBOOT -> {
                KeeperBroadcastUtil.sendKeeperPlaybackAnomalyBroadcast("Reboot")
            }
        }
    }


    /**
     * Result of one queue build. newSignature is compared against the current one to decide
     * whether the queue is re-applied.
     */
    internal data class QueueBuildResult(
        val lane: String,
        val blockKey: String,
        val rows: List<LogUtil.QueueRow>,
        val selectedIds: List<Int>,
        val selectedMediaItems: List<MediaItem>,
        val newSignature: Int,
        val shouldShowDownloadOverlay: Boolean,
        val isWelcomeQueue: Boolean
    )

    private fun applyLaneElevation() {
        /**
         * Lane A gets the highest z and J the lowest, so earlier lanes draw on top of later ones
         * where they overlap. Any other lane gets 0.
         */
        val elevation = when (layoutData?.lane) {
            "A" -> 10f
            "B" -> 9f
            "C" -> 8f
            "D" -> 7f
            "E" -> 6f
            "F" -> 5f
            "G" -> 4f
            "H" -> 3f
            "I" -> 2f
            "J" -> 1f
            else -> 0f
        }

        playerView.z = elevation
    }

    override fun onDestroyView() {
        val lane = layoutData?.lane.orEmpty()

        // 0) 직전 항목 재생 기록 마무리
        finalizePrevItemIfAny(lane)

        // 1) 재생 상태/모니터 정리 (player 정리보다 먼저)
        PlayerMonitor.removeLane(this.lane)
        cancelPlaybackAnomalyWatchdog()

        super.onDestroyView()

        // 2) Player detach → release
        playerView.player = null
        // The player is released here, but the field keeps the reference until onDestroy.
        player?.release()

        // 3) lanePlayingMap 최종 반영
        App.lanePlayingMap.remove(this.lane)
        App.playing = App.lanePlayingMap.values.any { it }
    }

    // 완전 메모리 정리
    override fun onDestroy() {
        super.onDestroy()
        player = null

        App.lanePlayingMap.remove(lane)
        App.playing = App.lanePlayingMap.values.any { it }
    }
}
