package kr.galrirel.player

import org.junit.Assert.assertEquals
import org.junit.Test

class SplashRoutingTest : PlayerTestBase() {
    @Test
    fun noConfigGoesToSetting() {
        host.launch()
        assertEquals("SettingActivity", host.screen)
    }
}
