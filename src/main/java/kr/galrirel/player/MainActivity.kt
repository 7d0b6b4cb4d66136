/*
 * Builds the full broadcast screen from App.layoutList and keeps it in step with layout changes.
 * loadLayout refreshes the layout data, hands the chan lanes to AliveReadyManager, then gives
 * every layout item a positioned frame holding a ChanFragment or LifeFragment. A chan lane with a
 * matching weather entry also gets a hidden WebView frame. Three lane-keyed maps let
 * addWeatherFrame, the show/hide methods and clearAllWeatherWebviews share weather state. A
 * layout-changed broadcast, listened for only between onResume and onPause, tears everything down
 * and runs loadLayout again, and Back returns to ProgressActivity.
 */
package kr.galrirel.player

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import kr.galrirel.player.data.LayoutData
import kr.galrirel.player.databinding.ActivityMainBinding
import kr.galrirel.player.fragment.ChanFragment
import kr.galrirel.player.fragment.LifeFragment
import kr.galrirel.player.fragment.WebviewFragment
import kr.galrirel.player.monitor.AliveReadyManager
import kr.galrirel.player.util.AgentUtil
import kr.galrirel.player.util.LogUtil

/**
 * 실제 채널/라이프/날씨 화면이 표시되는 MAIN 단계 Activity이다.
 * layout 정보를 기준으로 프레임을 만들고,
 * 그 위에 chan/life Fragment와 weather Webview를 얹어 전체 방송면을 구성한다.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Lazy, so it is first inflated when setContentView reads binding.root in onCreate.
     */
    private val binding: ActivityMainBinding by lazy {
        ActivityMainBinding.inflate(layoutInflater)
    }

    /** 레인별 날씨 WebView가 들어갈 컨테이너와 Fragment, 현재 표시 상태를 관리한다. */
    private val weatherContainerMap = mutableMapOf<String, FrameLayout>()
    /**
     * addWeatherFrame writes this map and the other two weather maps under the same lane key, and
     * reloadLayout clears all three together.
     */
    private val weatherFragmentMap = mutableMapOf<String, WebviewFragment>()
    /**
     * Holds false from preparation until showWeatherWebviewForLane sets true, which is how a
     * second show for the same lane is refused.
     */
    private val weatherShowingMap = mutableMapOf<String, Boolean>()

    override fun onCreate(savedInstanceState: Bundle?) {
        // No saved fragment is restored: their frames had generated ids that a new layout does not
        // have, and loadLayout adds every lane's fragment again.
        super.onCreate(null)
        setContentView(binding.root)

        supportActionBar?.hide()
        // The bars are hidden again in onResume because they can come back while the activity is
        // away.
        hideSystemUI()
        LogUtil.writeAppLog("[MAIN] onCreate MainActivity")

        // The flags are set before loadLayout so that code running during the build already sees
        // the main screen as current.
        App.inMain = true
        App.currentScreen = "main"

        loadLayout()
        /** 메인에서 Back이 들어오면 ProgressActivity로 되돌린다. */
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                // finish() removes MainActivity so that Back does not stack another copy on top of
                // ProgressActivity.
                override fun handleOnBackPressed() {
                    val intent = Intent(this@MainActivity, ProgressActivity::class.java)
                    startActivity(intent)
                    finish()
                }
            }
        )
    }

    /** layout/weather 프레임을 구성한다. */
    private fun loadLayout() {
        /** layout 데이터를 설정하고 그 개수를 받는다. */
        val layoutSize = AgentUtil.setLayoutData()

        /** alive alarm은 현재 레이아웃에 존재하는 chan 레인만 대상으로 한다. */
        val aliveTargetLanes = App.layoutList
            .filter { it.type == "chan" }
            .map { it.lane.trim() }
            .filter { it.isNotBlank() }

        // This runs before any frame is built. For example, chan lanes " A " and "  " plus a life
        // lane "B" give prepare(["A"]).
        AliveReadyManager.prepare(aliveTargetLanes)

        /** layoutList를 역순으로 순회하며 프레임을 동적으로 생성한다. */
        App.layoutList.asReversed().forEach { item ->
            addLayoutFrame(item)

            // In a FrameLayout, later children draw on top, so the reversed pass puts earlier list
            // items above later ones. A weather frame is added right after its chan frame, so it
            // covers only that frame.
            if (item.type == "chan") {
                // The trimmed value is used, or the lane if the value is null or blank. For
                // example, value " 12 " gives "12", and value null on lane "L1" gives "L1".
                val targetChan = item.value?.trim().orEmpty().ifBlank { item.lane }
                // The type is matched ignoring case and the chan is matched after trimming. An
                // entry with cycleMins 0 does not enable weather.
                val weatherEnabled = App.weatherCustomList.any {
                    it.type.equals("weather", true) &&
                        it.chan.trim() == targetChan &&
                        it.cycleMins >= 1
                }

                if (weatherEnabled) {
                    addWeatherFrame(item)
                }
            }
        }

        // layoutSize is whatever setLayoutData returned. It is not a count of the frames or
        // fragments added here.
        LogUtil.writeAppLog("[MAIN] layout loaded count=$layoutSize")
    }

    /** layout 변경 브로드캐스트가 들어오면 기존 프레임과 weather를 정리 후 재구성한다. */
    private fun reloadLayout() {
        // Weather is hidden while the weather fragments are still reachable through the map,
        // before they are removed below.
        clearAllWeatherWebviews()

        /** fragment 먼저 제거 */
        val transaction = supportFragmentManager.beginTransaction()
        // Every fragment in the manager is removed: chan, life and weather alike.
        supportFragmentManager.fragments.forEach { fragment ->
            transaction.remove(fragment)
        }
        // The removals are committed before loadLayout commits its adds, so the old fragments go
        // out before the new ones come in.
        transaction.commit()

        /** 실제 화면 frame 제거 */
        binding.rootLayout.removeAllViews()

        /** weather 맵 초기화 */
        weatherContainerMap.clear()
        weatherFragmentMap.clear()
        weatherShowingMap.clear()

        // The maps were cleared above, so addWeatherFrame's per-lane duplicate check starts empty
        // again.
        loadLayout()

        LogUtil.writeAppLog("[MAIN] layout reloaded")
    }

    /**
     * Registered without a handler, so onReceive and the rebuild run on the main thread.
     */
    private val layoutChangedReceiver = object : BroadcastReceiver() {
        override fun onReceive(
            context: Context?,
            intent: Intent?
        ) {
            LogUtil.writeAppLog("[MAIN] layout changed received")

            reloadLayout()
        }
    }

    /**
     * Every layout item gets a transparent frame at its own size and margins. Types other than
     * chan and life keep an empty frame. Fragments are tagged "<lane>_fragment".
     */
    private fun addLayoutFrame(item: LayoutData) {
        val frame = FrameLayout(this).apply {
            // A fresh id is needed because fragment transactions find their container by view id,
            // and each frame must be told apart.
            id = View.generateViewId()

            layoutParams = FrameLayout.LayoutParams(
                item.width,
                item.height
            ).apply {
                leftMargin = item.left
                topMargin = item.top
            }

            setBackgroundColor(Color.TRANSPARENT)
        }

        binding.rootLayout.addView(frame)

        val fragment = when (item.type) {
            "chan" -> ChanFragment.newInstance(item)
            "life" -> LifeFragment.newInstance(item)
            else -> null
        }

        if (fragment != null) {
            supportFragmentManager.beginTransaction()
                .add(
                    frame.id,
                    fragment,
                    "${item.lane}_fragment"
                )
                .commit()
        }
    }

    /**
     * 날씨 WebView 프레임을 미리 깔아두고 필요할 때만 표시한다.
     */
    private fun addWeatherFrame(item: LayoutData) {
        val lane = item.lane
        // the same chan as loadLayout matched: trimmed value, else the lane
        val chan = item.value?.trim().orEmpty().ifBlank { item.lane }

        // The lane is the key of all three weather maps, so a blank lane gets no weather frame.
        if (lane.isBlank()) return

        if (chan.isBlank()) {
            LogUtil.writeAppLog("[MAIN][$lane] weather frame ignored empty chan")
            return
        }

        // Only one weather frame is made per lane. A later item with the same lane is skipped.
        if (weatherContainerMap.containsKey(lane)) return

        val weatherUrl = getString(R.string.base_url_meet) +
                "webview/weather/${App.deviceID}?apiKey=${App.apiKey}&site=${App.rabbitMqSiteShortName}&chan=$chan"

        val container = FrameLayout(this).apply {
            id = View.generateViewId()
            // The container stays GONE until showWeatherWebviewForLane. The fragment is still
            // added to it below.
            visibility = View.GONE
            setBackgroundColor(Color.BLACK)

            layoutParams = FrameLayout.LayoutParams(
                item.width,
                item.height
            ).apply {
                leftMargin = item.left
                topMargin = item.top
            }
        }

        val weatherFragment = WebviewFragment.newInstance(
            weatherUrl,
            item.width,
            item.height
        )

        // The maps are filled before the view and the transaction, so show and hide can find the
        // lane right away.
        weatherContainerMap[lane] = container
        weatherFragmentMap[lane] = weatherFragment
        weatherShowingMap[lane] = false

        binding.rootLayout.addView(container)

        supportFragmentManager.beginTransaction()
            .add(
                container.id,
                weatherFragment,
                "${lane}_weather_fragment"
            )
            .commit()

        LogUtil.writeAppLog("[MAIN][$lane] weather frame prepared chan=$chan")
    }

    /** 해당 레인의 weather WebView를 표시한다. */
    fun showWeatherWebviewForLane(lane: String) {
        val container = weatherContainerMap[lane] ?: run {
            LogUtil.writeAppLog("[MAIN][$lane] weather ignored container not found")
            return
        }

        val weatherFragment = weatherFragmentMap[lane] ?: run {
            LogUtil.writeAppLog("[MAIN][$lane] weather ignored fragment not found")
            return
        }

        // If the lane is already showing, the call is ignored, so the 20-second restart below is
        // not scheduled a second time.
        if (weatherShowingMap[lane] == true) {
            LogUtil.writeAppLog("[MAIN][$lane] weather ignored already showing")
            return
        }

        weatherShowingMap[lane] = true

        container.visibility = View.VISIBLE
        weatherFragment.showWeather()

        LogUtil.writeAppLog("[MAIN][$lane] weather shown")

        /** 20초 후 해당 레인의 ChanFragment 큐를 다시 시작한다. */
        container.postDelayed({
            // After 20 seconds, the ChanFragment whose lane matches is looked up. If none matches,
            // nothing happens. This only restarts the queue and leaves the weather container as it
            // is.
            supportFragmentManager.fragments
                .filterIsInstance<ChanFragment>()
                .firstOrNull { it.lane == lane }
                ?.restartQueueAfterWeather()
        }, 20_000L)
    }
    /** 지정 레인의 날씨 WebView를 숨긴다. */
    fun hideWeatherWebviewForLane(lane: String) {
        // Safe calls make this a no-op for lanes without weather. Even so, such a lane still gets
        // a false entry in weatherShowingMap.
        weatherFragmentMap[lane]?.hideWeather()
        weatherContainerMap[lane]?.visibility = View.GONE
        weatherShowingMap[lane] = false

        LogUtil.writeAppLog("[MAIN][$lane] weather hidden")
    }

    /** 화면 전환이나 재로딩 시 모든 weather WebView를 내린다. */
    private fun clearAllWeatherWebviews() {
        // Every prepared lane is reset to hidden and not showing. The entries stay, so show can be
        // called again later.
        weatherFragmentMap.forEach { (lane, fragment) ->
            fragment.hideWeather()
            weatherContainerMap[lane]?.visibility = View.GONE
            weatherShowingMap[lane] = false
        }

        LogUtil.writeAppLog("[MAIN] all weather webviews hidden")
    }

    override fun onResume() {
        super.onResume()

        supportActionBar?.hide()
        hideSystemUI()
        LogUtil.writeAppLog("[MAIN] onResume MainActivity")

        App.inMain = true
        App.currentScreen = "main"

        // The receiver is registered on each resume and unregistered on each pause, so layout
        // changes that arrive while paused are not received here.
        val filter = IntentFilter(App.ACTION_LAYOUT_CHANGED)

        registerReceiver(
            layoutChangedReceiver,
            filter
        )
    }

    override fun onPause() {
        // Weather is hidden before the activity leaves the foreground.
        clearAllWeatherWebviews()
        super.onPause()
        App.inMain = false
        LogUtil.writeAppLog("[MAIN] onPause MainActivity")

        // unregisterReceiver throws IllegalArgumentException if the receiver is not registered,
        // and runCatching absorbs it.
        runCatching {
            unregisterReceiver(layoutChangedReceiver)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        App.inMain = false
        LogUtil.writeAppLog("[MAIN] onDestroy MainActivity")
    }

    private fun hideSystemUI() {
        // Content is drawn edge to edge, the system bars are hidden, and a swipe shows them only
        // briefly.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        controller.hide(WindowInsetsCompat.Type.systemBars())
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }
}
