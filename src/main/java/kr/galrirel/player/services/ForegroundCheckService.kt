package kr.galrirel.player.services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import kr.galrirel.player.App
import kr.galrirel.player.MainActivity
import kr.galrirel.player.util.LogUtil

/**
 * Foreground service that watches the screen while the player runs. When the main screen has left
 * the foreground on its own (not by minimise or Keeper, which clear App.doOpenWhenStop, and not by
 * Quit, which clears App.monitorEnabled), the player is brought back to the front.
 */
class ForegroundCheckService : Service() {

    private val tag = "ForegroundCheckService"
    private val channelId = "foreground_check_channel"
    private val handler = Handler(Looper.getMainLooper())

    private val checkRunnable = object : Runnable {
        override fun run() {
            if (!App.isForegroundWorking) return
            checkForeground()
            handler.postDelayed(this, CHECK_INTERVAL_MS)
        }
    }

    companion object {
        const val CHECK_INTERVAL_MS = 5_000L
    }

    override fun onCreate() {
        super.onCreate()
        val channel = NotificationChannel(channelId, "Foreground Check Channel", NotificationManager.IMPORTANCE_MIN)
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
        val notification = NotificationCompat.Builder(this, channelId)
            .setContentTitle("Foreground Check")
            .setContentText("Keeping the player on screen")
            .setSmallIcon(android.R.drawable.ic_menu_info_details)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .build()
        startForeground(2, notification)

        App.isForegroundWorking = true
        LogUtil.writeAppLog("[$tag] onCreate")
        handler.postDelayed(checkRunnable, CHECK_INTERVAL_MS)
    }

    private fun checkForeground() {
        if (!App.monitorEnabled || !App.doOpenWhenStop) return
        // Only the main screen is brought back; progress, setting and splash move on by themselves.
        if (App.currentScreen != "main" || App.inMain || App.isInProgress) return

        LogUtil.writeAppLog("[$tag] main left the screen → bring the player back")
        startActivity(
            Intent(this, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        )
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onDestroy() {
        handler.removeCallbacks(checkRunnable)
        App.isForegroundWorking = false
        LogUtil.writeAppLog("[$tag] onDestroy")
        super.onDestroy()
    }
}
