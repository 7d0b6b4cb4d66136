/*
 * Drives the player through the host to check the weather overlay, the life strip's web pages, the
 * foreground watch and the daily log files. Each test writes the config it needs and reads
 * host.app so the Application exists before AgentUtil gets signage info. It then launches and
 * advances Android's clock, often faster than real time through host.speed. Results are read from
 * the app log, fragments found by tag, Robolectric's WebView shadows and the host's screen.
 */
package kr.galrirel.player

import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import java.io.File
import java.util.concurrent.TimeUnit
import kr.galrirel.player.fragment.LifeFragment
import kr.galrirel.player.fragment.WebviewFragment
import kr.galrirel.player.util.AgentUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Jobs 10, 11, 20 and 21: weather, the life strip, the foreground watch and the logs. */
class WeatherLifeAndWatchTest : PlaybackTestBase() {

    /**
     * Valid only while MainActivity is on top; with another activity on top the cast fails.
     */
    private fun main() = host.top() as MainActivity

    @Test
    fun weatherShowsWhenThePassesReachItsCycleAndHidesWhenPlayingResumes() {
        writeDeviceConfig()
        writeFiles(clip(1, "red.mp4"), clip(2, "blue.mp4"))
        writeChannel("A", listOf(1, 2))
        host.app
        AgentUtil.handleSignageInfo("""{"type":"signage-info","customs":[{"type":"weather","chan":"7","cycle-mins":1}]}""")
        // runUntil counts Android time, so its 90 s here at speed 4 takes about 22.5 s of real
        // time: each run(100) adds 400 ms.
        host.speed = 4
        host.launch()
        assertTrue(host.runUntil(90_000) { appLog().contains("[MAIN][A] weather shown") })
        val weather = main().supportFragmentManager.findFragmentByTag("A_weather_fragment") as WebviewFragment
        val web = find(weather.requireView(), WebView::class.java).single()
        assertTrue(shadowOf(web).lastLoadedUrl.endsWith("webview/weather/dev1?apiKey=key1&site=site1&chan=7"))
        // The test expects the weather to show and hide through the view holding the fragment, not
        // the WebView.
        assertEquals(View.VISIBLE, (weather.requireView().parent as View).visibility)
        // The lane stays paused while the weather is up.
        assertFalse(lane().player!!.playWhenReady)

        // 20 s later the queue restarts, and the weather hides once it plays
        assertTrue(host.runUntil(30_000) { appLog().contains("[MAIN][A] weather hidden") })
        assertEquals(View.GONE, (weather.requireView().parent as View).visibility)
        assertTrue(lane().player!!.isPlaying)
        // the lane paused for the weather is no stuck video
        assertTrue(broadcasts().none { it.action == "KEEPER_COMMAND" && it.getStringExtra("trigger") == "playback_anomaly" })
    }

    @Test
    fun aSingleClipQueueCountsOnlyItsOwnRepeatsTowardsTheCycle() {
        writeDeviceConfig()
        // A 60 s clip against a 1-minute cycle means one repeat of the clip should reach the
        // cycle.
        writeFiles(clip(2, "yellow.mp4", seconds = 60.0))
        writeChannel("A", listOf(2))
        host.app
        AgentUtil.handleSignageInfo("""{"type":"signage-info","customs":[{"type":"weather","chan":"7","cycle-mins":1}]}""")
        host.speed = 4
        host.launch()
        assertTrue(host.runUntil(120_000) { appLog().contains("[MAIN][A] weather hidden") })
        // At speed 4 this is 2 s of Android time, enough for a second weather request to be logged
        // if one were made.
        host.run(500)
        // the seek back after the weather is no finished pass
        assertEquals(1, Regex("\\[PLAYER]\\[A] weather request").findAll(appLog()).count())
    }

    @Test
    fun aChanValueWithSpacesGetsTheWeatherOfItsTrimmedChan() {
        // The lane's chan " 7 " must still produce chan=7 in the URL, matching the signage info's
        // "7".
        writeDeviceConfig(lanes = CHAN_AND_LIFE.replace(""""value":"7""", """"value":" 7 """))
        host.app
        AgentUtil.handleSignageInfo("""{"type":"signage-info","customs":[{"type":"weather","chan":"7","cycle-mins":1}]}""")
        host.launch()
        host.run(300)
        val weather = main().supportFragmentManager.findFragmentByTag("A_weather_fragment") as WebviewFragment
        // The URL is read from the fragment's arguments rather than from a loaded page.
        assertTrue(weather.requireArguments().getString("url")!!.endsWith("&site=site1&chan=7"))
    }

    @Test
    fun lifeStripLoadsTimeAndNewsAndRetriesAFailedPage() {
        writeDeviceConfig()
        host.launch()
        host.run(300)
        val life = main().supportFragmentManager.findFragmentByTag("B_fragment") as LifeFragment
        val (time, news) = find(life.requireView(), WebView::class.java)
        assertTrue(shadowOf(time).lastLoadedUrl.endsWith("webview/time/dev1?apiKey=key1&size=40&width=200"))
        assertTrue(shadowOf(news).lastLoadedUrl.endsWith("webview/news/dev1?apiKey=key1&size=40&left=0"))

        // a page that fails: the text shows and a reload follows in 10 s
        val timeText = find(life.requireView(), TextView::class.java).first { it.parent === time.parent }
        // A main-frame GET for the time page's URL, passed to onReceivedError with a null error.
        val page = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(shadowOf(time).lastLoadedUrl)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        shadowOf(time).webViewClient.onReceivedError(time, page, null)
        assertEquals(View.VISIBLE, timeText.visibility)
        assertEquals("인터넷 연결을 확인해주세요", timeText.text.toString())
        // Blanking the page first means the next check can only pass on a fresh reload.
        time.loadUrl("about:blank")
        // At speed 1, 10.5 s covers the 10 s retry delay.
        host.run(10_500)
        assertTrue(shadowOf(time).lastLoadedUrl.contains("webview/time/"))
        shadowOf(time).webViewClient.onPageStarted(time, shadowOf(time).lastLoadedUrl, null)
        assertEquals(View.GONE, timeText.visibility)

        // a retry pending when the strip is taken down reloads nothing
        shadowOf(time).webViewClient.onReceivedError(time, page, null)
        main().sendBroadcast(Intent(App.ACTION_LAYOUT_CHANGED))
        // 42 steps of 500 ms give 21 s of Android time, well past the retry delay.
        host.speed = 10
        host.run(2_100)
        // The last load must not be the time page.
        assertEquals("about:blank", shadowOf(time).lastLoadedUrl)
    }

    @Test
    fun theWatchBringsThePlayerBackUnlessMinimised() {
        writeDeviceConfig()
        host.launch()
        host.goHome()
        // At speed 1 the watch must bring MainActivity back within 8 s of Android time.
        assertTrue(host.runUntil(8_000) { host.screen == "MainActivity" })
        assertTrue(App.inMain)

        // minimise and Keeper clear doOpenWhenStop
        App.doOpenWhenStop = false
        host.goHome()
        host.run(8_000)
        assertEquals("home", host.screen)
    }

    @Test
    fun logsByDayAndOldOnesDeleted() {
        val log = File(space, "log").apply { mkdirs() }
        val old = File(log, "log_app_2020.01.01.txt").apply { writeText("old") }
        // 15 days old should be deleted and 13 days old kept, so the cutoff lies between them.
        old.setLastModified(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(15))
        val recent = File(log, "log_app_2020.01.02.txt").apply { writeText("recent") }
        recent.setLastModified(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(13))
        writeDeviceConfig()
        writeFiles(clip(1, "red.mp4"))
        writeChannel("A", listOf(1))
        host.speed = 8
        host.launch()
        // Deletion is expected to have happened during launch, before the looper is run.
        assertFalse(old.exists())
        assertTrue(recent.exists())
        // The date uses the same yyyy.MM.dd pattern as the file names.
        val day = java.text.SimpleDateFormat("yyyy.MM.dd", java.util.Locale.KOREA).format(java.util.Date())
        // At speed 8, 130 s of Android time is about 16 s of real time.
        assertTrue(host.runUntil(130_000) { listOf("app", "api", "play", "alive").all { File(log, "log_${it}_$day.txt").exists() } })
    }
}
