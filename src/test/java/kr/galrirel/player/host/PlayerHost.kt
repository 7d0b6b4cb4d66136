package kr.galrirel.player.host

import android.app.Activity
import android.app.Application
import android.app.Service
import android.content.ContentProvider
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import java.io.File
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowEnvironment

/**
 * The host that plays Android's part for the player under Robolectric: the manifest's providers,
 * the launcher activity, each activity the app starts (closed again when it finishes), each service
 * it starts or stops, and the main looper run in step with real time.
 *
 * The app's external storage is [storage], so the space folder is storage/Download/space.
 */
class PlayerHost(val storage: File) {

    private val activities = ArrayList<ActivityController<out Activity>>()
    private val services = LinkedHashMap<String, ServiceController<out Service>>()
    var screen: String = "none"
        private set

    /** How much faster than real time Android's clock runs (1 for the start). */
    var speed = 1L

    /** Call before the Application is first touched (the test class is @LazyApplication). */
    fun prepareStorage() {
        storage.mkdirs()
        ShadowEnvironment.setExternalStoragePublicDirectory(storage.toPath())
    }

    val app: Application get() = RuntimeEnvironment.getApplication()

    /** Installs the manifest's content providers, then opens the launcher activity. */
    fun launch(): Activity {
        DeviceCodecs.register()
        val pm = app.packageManager
        // A signage device is set up with the permissions the player asks for
        shadowOf(app).grantPermissions(*pm.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions!!)
        pm.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers?.forEach { info ->
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildContentProvider(Class.forName(info.name) as Class<ContentProvider>).create(info.authority)
        }
        val main = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val launcher = pm.queryIntentActivities(main, 0).first().activityInfo
        open(Intent(main).setClassName(app.packageName, launcher.name))
        follow()
        return top()!!
    }

    fun top(): Activity? = activities.lastOrNull()?.get()

    @Suppress("UNCHECKED_CAST")
    private fun open(intent: Intent) {
        val name = intent.component?.className
        if (name == null) {
            // The home screen or another app: the player leaves the foreground.
            activities.lastOrNull()?.pause()?.stop()
            screen = "home"
            println("[HOST] screen: home (${intent.action})")
            return
        }
        val existing = activities.firstOrNull { it.get().javaClass.name == name }
        if (existing != null && intent.flags and (Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            activities.remove(existing)
            activities.lastOrNull()?.pause()?.stop()
            activities += existing
            existing.newIntent(intent).restart().resume()
        } else {
            activities.lastOrNull()?.pause()?.stop()
            val cls = Class.forName(name) as Class<Activity>
            activities += Robolectric.buildActivity(cls, intent).setup()
        }
        screen = name.substringAfterLast('.')
        println("[HOST] screen: $screen")
    }

    /** Another app comes to the front, as the home screen would. */
    fun goHome() = open(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME))

    /** Carries out what the app asked of Android since the last call. */
    fun follow() {
        val shadow = shadowOf(app)
        var more = true
        while (more) {
            more = false
            shadow.nextStartedService?.let { intent ->
                val name = intent.component!!.className
                val controller = services[name] ?: run {
                    @Suppress("UNCHECKED_CAST")
                    val cls = Class.forName(name) as Class<Service>
                    Robolectric.buildService(cls, intent).create().also { services[name] = it }
                }
                controller.startCommand(0, 1)
                println("[HOST] service started: ${name.substringAfterLast('.')}")
                more = true
            }
            shadow.nextStoppedService?.let { intent ->
                services.remove(intent.component!!.className)?.destroy()
                println("[HOST] service stopped: ${intent.component!!.className.substringAfterLast('.')}")
                more = true
            }
            shadow.nextStartedActivity?.let { open(it); more = true }
            activities.filter { it.get().isFinishing }.forEach { finished ->
                val wasTop = activities.last() === finished
                activities.remove(finished)
                finished.pause().stop().destroy()
                if (activities.isNotEmpty() && wasTop) activities.last().restart().resume()
                more = true
            }
            if (activities.isEmpty() && screen != "home" && screen != "none") screen = "none"
        }
    }

    fun isRunning(service: Class<out Service>): Boolean = services.containsKey(service.name)

    fun service(service: Class<out Service>): Service? = services[service.name]?.get()

    /**
     * Runs the main looper and the host for [millis] of real time at least, Android's clock moving
     * [speed] times that in steps of [stepMs].
     */
    fun run(millis: Long, stepMs: Long = 50) {
        repeat((millis / stepMs).toInt().coerceAtLeast(1)) {
            Thread.sleep(stepMs)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs * speed))
            follow()
        }
    }

    /** Runs until [done] holds or [millis] of Android's time pass; returns whether it held. */
    fun runUntil(millis: Long, done: () -> Boolean): Boolean {
        var elapsed = 0L
        while (elapsed < millis) {
            if (done()) return true
            run(100)
            elapsed += 100 * speed
        }
        return done()
    }

    /** Ends every activity and service, as the process ends. */
    fun stop() {
        activities.reversed().forEach { runCatching { it.pause().stop().destroy() } }
        activities.clear()
        services.values.forEach { runCatching { it.destroy() } }
        services.clear()
    }
}
