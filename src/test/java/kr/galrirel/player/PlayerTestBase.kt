package kr.galrirel.player

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import java.io.File
import kr.galrirel.player.host.PlayerHost
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication

/**
 * Each test starts the player through [PlayerHost] on an empty space folder. App keeps its state in
 * a companion object, which outlives a test in Robolectric's sandbox, so it is reset here.
 */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
abstract class PlayerTestBase {
    val host = PlayerHost(File("target/storage").absoluteFile)
    val space = File(host.storage, "Download/space")
    val config = File(space, "config")

    @Before
    fun prepareSpace() {
        space.deleteRecursively()
        host.prepareStorage()
        App.deviceID = ""
        App.apiKey = ""
        App.rabbitMqSiteShortName = ""
        App.deviceTags = ""
        App.layoutList.clear()
        App.weatherCustomList.clear()
        App.fileApiMap = emptyMap()
        App.mediaFileList = emptyList()
        App.currentScreen = "unknown"
        App.inMain = false
        App.isInProgress = false
        App.isDownloading = false
        App.doOpenWhenStop = true
        App.monitorEnabled = true
        App.isForegroundWorking = false
        App.isCodecRebootRequested = false
        App.fileRequestActiveUntil = 0L
        App.isFileRequestActive = false
        App.lanePlayingMap.clear()
        // a new process opens a new broker connection
        kr.galrirel.player.rabbitmq.RabbitAmqpProducer.disconnect()
    }

    @After
    fun stopHost() {
        host.stop()
    }

    fun appLog(): String = File(space, "log").listFiles { f -> f.name.startsWith("log_app") }
        ?.joinToString("\n") { it.readText() }.orEmpty()

    /** Broadcasts the app sent, newest last. */
    fun broadcasts(): List<Intent> = shadowOf(host.app).broadcastIntents.toList()

    /** The views of a type in a view tree, in drawing order. */
    fun <T : View> find(view: View, type: Class<T>): List<T> = when {
        type.isInstance(view) -> listOf(type.cast(view)!!)
        view is ViewGroup -> (0 until view.childCount).flatMap { find(view.getChildAt(it), type) }
        else -> emptyList()
    }

    /** config.json with the ids, and layout_config.json with the given lanes. */
    fun writeDeviceConfig(device: String = "dev1", apiKey: String = "key1", site: String = "site1", lanes: String = CHAN_AND_LIFE) {
        config.mkdirs()
        File(config, "config.json").writeText("""{"deviceID":"$device","apiKey":"$apiKey","siteShortName":"$site"}""")
        File(config, "layout_config.json").writeText(lanes)
        writeServerConfig()
    }

    /** The broker on this machine (no SSL), as the README's broker script sets it up. */
    fun writeServerConfig() {
        config.mkdirs()
        File(config, "server_config.json").writeText("""{"mqHost":"127.0.0.1","amqpPort":5672,"mqttPort":1883,"useSsl":false}""")
    }

    companion object {
        const val CHAN_AND_LIFE = """{"code":0,"layouts":[
            {"lane":"A","type":"chan","value":"7","left":0,"top":0,"width":1280,"height":640,"resize":"FL"},
            {"lane":"B","type":"life","value":"","left":0,"top":640,"width":1280,"height":80}]}"""
    }
}
