/*
 * Drives SettingActivity's overflow menu through Robolectric shadows against server answers
 * written under BrokerTestBase's content folder. It then checks the saved config, the layout, the
 * broadcasts, the keeper commands and the reports. register() opens the site-info dialog, types
 * the code, presses OK and waits up to 10 s for a toast, returning its text. The quit test traps
 * the process exit so it can go on to check the state and the end report.
 */
package kr.galrirel.player

import android.content.DialogInterface
import android.widget.EditText
import android.widget.FrameLayout
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

/** Jobs 4 and 5: registration by security code against the content server, Restart and Quit. */
class RegistrationTest : BrokerTestBase() {

    /**
     * Clicks ivMore, then calls the latest popup's click listener with the item, as a user tap
     * would.
     */
    private fun menu(setting: SettingActivity, item: Int) {
        setting.findViewById<android.view.View>(R.id.ivMore).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(item))
    }

    private fun register(setting: SettingActivity, code: String): String {
        // Toasts are reset so the wait only sees a toast raised by this attempt.
        ShadowToast.reset()
        menu(setting, R.id.itemLoadSiteInfo)
        val dialog = ShadowAlertDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        // The code goes into the first EditText in the dialog's view tree.
        find(dialog.window!!.decorView, EditText::class.java).first().setText(code)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        host.runUntil(10_000) { ShadowToast.getTextOfLatestToast() != null }
        return ShadowToast.getTextOfLatestToast()
    }

    /**
     * Writes info/<code>.json as the server's answer. It lists lane B before A, and its api_key is
     * the code with a k- prefix.
     */
    private fun info(code: String, type: String) {
        File(content, "info").mkdirs()
        File(content, "info/$code.json").writeText(
            """{"code":0,"device":{"device_id":"$device","site_id":"$site","api_key":"k-$code","type":"$type"},
            "layouts":[{"lane":"B","type":"life","left":0,"top":600,"width":1280,"height":120},
                       {"lane":"A","type":"chan","value":"7","left":0,"top":0,"width":1280,"height":600}]}""")
    }

    @Test
    fun securityCodeRegistersTheDevice() {
        info("4321", "device")
        info("5555", "kiosk")
        host.launch()
        val setting = host.top() as SettingActivity

        // Code 999 has no answer file, and 5555 is a kiosk, not a device. Each gets its own toast,
        // and neither writes config.json.
        assertEquals("서버 정보가 올바르지 않습니다.", register(setting, "999"))
        assertEquals("등록 가능한 기기 정보가 아닙니다.", register(setting, "5555"))
        assertFalse(File(config, "config.json").exists())

        // "43-21" still registers with the 4321 answer, so the saved api key is k-4321.
        assertEquals("서버 정보를 가져왔습니다.", register(setting, "43-21"))
        val saved = kr.galrirel.player.util.FileUtil.readConfig()!!
        assertEquals(listOf(device, "k-4321", site), listOf(saved.deviceID, saved.apiKey, saved.siteShortName))
        assertTrue(File(config, "layout_config.json").readText().contains("\"width\":1280"))
        // layoutList comes back as A, B even though the answer lists B first.
        assertEquals(listOf("A", "B"), App.layoutList.map { it.lane })
        assertEquals(2, setting.findViewById<FrameLayout>(R.id.flScreenPreview).childCount)
        assertTrue(broadcasts().any { it.action == "kr.galrirel.player.CONFIG_READY" })
        // At least one version or life-cycle report file is left in cache/.
        assertTrue(File(space, "cache").list()!!.any { it.endsWith("_version.json") || it.endsWith("_life-cycle.json") })
    }

    @Test
    fun restartGoesToKeeperAndQuitReportsEndAndStops() {
        val reports = reportQueue()
        // ids but no layout: the splash opens the setting screen
        writeDeviceConfig(device = device, site = site)
        // Without layout_config.json the splash opens the setting screen even though the ids are
        // present.
        File(config, "layout_config.json").delete()
        host.launch()
        val setting = host.top() as SettingActivity
        menu(setting, R.id.itemRestart)
        assertTrue(keeperCommands().contains("Restart"))

        // ExitTrap turns the exit into an exception carrying status 0; finally closes the trap
        // whether or not exit was called.
        val exit = ExitTrap()
        try {
            menu(setting, R.id.itemQuit)
        } catch (e: ExitTrap.Exit) {
            assertEquals(0, e.status)
        } finally {
            exit.close()
        }
        // After quitting, monitoring is off, ForegroundCheckService is stopped, and a life-cycle
        // end report reaches the queue.
        host.follow()
        assertFalse(App.monitorEnabled)
        assertFalse(host.isRunning(kr.galrirel.player.services.ForegroundCheckService::class.java))
        assertNotNull(waitForReport(reports) { it.contains("\"type\":\"life-cycle\"") && it.contains("\"event\":\"end\"") })
    }
}
