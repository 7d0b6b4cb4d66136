package kr.galrirel.player.host

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication

/**
 * The player's start under Robolectric (not a test: surefire runs it only when named):
 *   mvn -q test -Dtest=PlayerLauncher -Dplayer.seconds=60 -Dplayer.storage=/path/to/storage
 * The space folder is then /path/to/storage/Download/space.
 */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class PlayerLauncher {
    @Test
    fun start() {
        val host = PlayerHost(File(System.getProperty("player.storage", "target/storage")).absoluteFile)
        val seconds = System.getProperty("player.seconds", "30").toLong()
        host.prepareStorage()
        println("[HOST] space folder: ${File(host.storage, "Download/space")}")
        host.launch()
        host.run(seconds * 1000)
        println("[HOST] after ${seconds}s the screen is ${host.screen}")
        host.stop()
    }
}
