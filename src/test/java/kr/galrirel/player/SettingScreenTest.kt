/*
 * Checks SettingActivity as reached from the splash when config.json has no site id. It covers the
 * ids shown, the lane preview and cards, the overflow menu, and the keeper, minimise and back
 * buttons. openSetting() writes that config, launches, runs the host 300 ms and takes the top
 * activity, so each test starts on the same screen.
 */
package kr.galrirel.player

import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.Color
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import kr.galrirel.player.adapter.LayoutAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

class SettingScreenTest : PlayerTestBase() {

    private fun openSetting(): SettingActivity {
        // no site id: the splash sends the player to the setting screen with its ids loaded
        writeDeviceConfig(site = "")
        host.launch()
        host.run(300)
        return host.top() as SettingActivity
    }

    @Test
    fun showsIdsPlaceholderPreviewAndCards() {
        val setting = openSetting()
        // The device id shows dev1 in white. The empty site id shows the placeholder in grey.
        val deviceId = setting.findViewById<TextView>(R.id.etDeviceID)
        val siteId = setting.findViewById<TextView>(R.id.etSiteID)
        assertEquals("1.0.0", setting.findViewById<TextView>(R.id.tvVersion).text.toString())
        assertEquals("dev1", deviceId.text.toString())
        assertEquals(Color.WHITE, deviceId.currentTextColor)
        assertEquals("보안 코드를 등록해주세요", siteId.text.toString())
        assertEquals(Color.GRAY, siteId.currentTextColor)

        // half-size preview of both lanes in their lane colours, and one card per lane
        val preview = setting.findViewById<FrameLayout>(R.id.flScreenPreview)
        assertEquals(2, preview.childCount)
        // Lane B is child 0 and lane A is child 1 of the preview.
        val laneA = preview.getChildAt(1) as TextView
        assertEquals("(A) chan", laneA.text.toString())
        // The preview is half size: A's 1280 by 640 becomes 640 by 320.
        assertEquals(640, laneA.layoutParams.width)
        assertEquals(320, laneA.layoutParams.height)
        val adapter = setting.findViewById<RecyclerView>(R.id.rvLayout).adapter as LayoutAdapter
        assertEquals(listOf("A", "B"), adapter.data.map { it.lane })

        // a card dragged onto the next one swaps them
        adapter.onItemMove(0, 1)
        assertEquals(listOf("B", "A"), adapter.data.map { it.lane })
    }

    @Test
    fun menuHasItsItemsAndEmptySecurityCodeToasts() {
        val setting = openSetting()
        setting.findViewById<android.view.View>(R.id.ivMore).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        // Menu titles are read in menu order.
        val titles = (0 until popup.menu.size()).map { popup.menu.getItem(it).title.toString() }
        assertEquals(listOf("사이트 정보 불러오기", "재시작", "종료"), titles)

        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(R.id.itemLoadSiteInfo))
        val dialog = ShadowAlertDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        // Confirming with no code typed raises a toast; the host runs 100 ms for it to appear.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        host.run(100)
        assertEquals("보안 코드를 입력해주세요.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun minimiseKeeperAndBack() {
        val setting = openSetting()
        // With no keeper app installed, the button shows a toast and sets doOpenWhenStop to false.
        setting.findViewById<android.view.View>(R.id.ivCallKeeper).performClick()
        assertEquals("키퍼 앱이 설치되지 않았습니다", ShadowToast.getTextOfLatestToast())
        assertFalse(App.doOpenWhenStop)

        // Minimise leaves the app for the home screen.
        setting.findViewById<android.view.View>(R.id.ivMinimize).performClick()
        host.follow()
        assertEquals("home", host.screen)

        setting.findViewById<android.view.View>(R.id.ivBack).performClick()
        host.follow()
        // back opens the splash, which routes again
        assertEquals("SettingActivity", host.screen)
        // Back creates a new SettingActivity instance rather than returning to the old one.
        assertFalse(setting === host.top())
    }
}
