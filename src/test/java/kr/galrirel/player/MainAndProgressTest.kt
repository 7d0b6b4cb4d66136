package kr.galrirel.player

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.FrameLayout
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import java.io.File
import kr.galrirel.player.fragment.ChanFragment
import kr.galrirel.player.fragment.LifeFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class MainAndProgressTest : PlayerTestBase() {

    private fun openMain(): MainActivity {
        writeDeviceConfig()
        host.launch()
        host.run(300)
        return host.top() as MainActivity
    }

    private fun frames(main: MainActivity) =
        main.findViewById<FrameLayout>(R.id.rootLayout).let { root -> (0 until root.childCount).map { root.getChildAt(it) } }

    @Test
    fun oneFramePerLaneWithItsFragment() {
        val main = openMain()
        // the list is walked in reverse, so lane B's frame comes first
        val (b, a) = frames(main)
        val lpA = a.layoutParams as FrameLayout.LayoutParams
        val lpB = b.layoutParams as FrameLayout.LayoutParams
        assertEquals(listOf(0, 0, 1280, 640), listOf(lpA.leftMargin, lpA.topMargin, lpA.width, lpA.height))
        assertEquals(listOf(0, 640, 1280, 80), listOf(lpB.leftMargin, lpB.topMargin, lpB.width, lpB.height))
        val fragments = main.supportFragmentManager.fragments
        assertTrue(fragments.single { it.tag == "A_fragment" } is ChanFragment)
        assertTrue(fragments.single { it.tag == "B_fragment" } is LifeFragment)
        assertTrue(App.inMain)
    }

    @Test
    fun aRecreatedMainScreenHasEachLanesFragmentOnce() {
        writeDeviceConfig()
        host.app
        // as after a configuration change: the activity is made again from its saved state
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup().recreate()
        assertEquals(listOf("A_fragment", "B_fragment"), controller.get().supportFragmentManager.fragments.mapNotNull { it.tag }.sorted())
        assertEquals(2, frames(controller.get()).size)
        controller.pause().stop().destroy()
    }

    @Test
    fun layoutChangedRebuildsTheFrames() {
        val main = openMain()
        File(config, "layout_config.json").writeText(
            """{"layouts":[{"lane":"A","type":"chan","value":"7","left":10,"top":20,"width":300,"height":200}]}"""
        )
        main.sendBroadcast(Intent(App.ACTION_LAYOUT_CHANGED))
        host.run(300)
        val only = frames(main).single().layoutParams as FrameLayout.LayoutParams
        assertEquals(listOf(10, 20, 300, 200), listOf(only.leftMargin, only.topMargin, only.width, only.height))
        assertEquals(listOf("A_fragment"), main.supportFragmentManager.fragments.map { it.tag })
    }

    @Test
    fun backOpensProgressWhichFillsItsBarsThenMain() {
        val main = openMain()
        main.onBackPressedDispatcher.onBackPressed()
        host.follow()
        assertEquals("ProgressActivity", host.screen)
        val progress = host.top() as ProgressActivity
        val bars = listOf(R.id.viewProgress1, R.id.viewProgress2, R.id.viewProgress3, R.id.viewProgress4,
            R.id.viewProgress5, R.id.viewProgress6).map { progress.findViewById<View>(it) }
        fun white() = bars.count { (it.background as ColorDrawable).color == progress.getColor(R.color.white) }
        host.run(2_500)
        assertTrue(white() in 2..4)
        // the logo clip loops on the progress screen
        val logo = progress.findViewById<PlayerView>(R.id.playerView).player!!
        assertEquals(Player.REPEAT_MODE_ONE, logo.repeatMode)
        assertEquals(Player.STATE_READY, logo.playbackState)
        assertTrue(logo.currentMediaItem!!.localConfiguration!!.uri.toString().endsWith("/${R.raw.logo}"))
        assertTrue(host.runUntil(6_000) { host.screen == "MainActivity" })
    }

    @Test
    fun progressSettingButtonOpensSetting() {
        val main = openMain()
        main.onBackPressedDispatcher.onBackPressed()
        host.follow()
        // the button drops clicks within its first second of uptime
        host.run(1_000)
        host.top()!!.findViewById<View>(R.id.viewSetting).performClick()
        host.follow()
        assertEquals("SettingActivity", host.screen)
    }
}
