/*
 * Schedules an app relaunch: a countdown timer calls restartApp when it runs out, which sets a
 * one-shot alarm about one second ahead to open the package's launch activity, finishes the given
 * Activity and exits the process. The timer, alarm manager and pending intent live in this
 * object's shared state, so a new timer or restart replaces the earlier one. cancelRestartTimer
 * stops only the countdown and leaves an alarm already set untouched.
 */
package kr.galrirel.player.util

import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.os.CountDownTimer
import android.os.SystemClock

object RestartUtil {
    /**
     * Fixed request code, so every PendingIntent built here uses the same slot and
     * FLAG_CANCEL_CURRENT replaces the earlier one.
     */
    private const val PENDING_INTENT_ID = 123456
    private var countDownTimer: CountDownTimer? = null
    private var alarmManager: AlarmManager? = null
    private var pendingIntent: PendingIntent? = null

    fun startRestartTimer(context: Context, restartTime: Long) {
        // restartTime is in milliseconds. The per-second ticks do nothing, and only onFinish acts.
        // A timer already counting is replaced, not left running.
        countDownTimer?.cancel()
        countDownTimer = object : CountDownTimer(restartTime, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // 매 초 호출됨
            }

            override fun onFinish() {
                restartApp(context)
            }
        }
        countDownTimer?.start()
    }

    fun cancelRestartTimer() {
        countDownTimer?.cancel()
        countDownTimer = null
    }

    fun restartApp(context: Context) {
        val packageManager = context.packageManager
        // Null when the package has no launch activity, and then nothing happens at all, not even
        // the exit.
        val intent = packageManager.getLaunchIntentForPackage(context.packageName)

        intent?.let {
            cancelPreviousRestart(context)  // 이전 재시작 예약 취소

            pendingIntent = PendingIntent.getActivity(
                context,
                PENDING_INTENT_ID,
                it,
                PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            // The alarm is timed on elapsed time since boot, one second from now.
            alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            pendingIntent?.let { pending ->
                alarmManager?.set(
                    AlarmManager.ELAPSED_REALTIME,
                    SystemClock.elapsedRealtime() + 1000,
                    pending
                )
            }

            if (context is Activity) {
                context.finish()
            }

            // The exit runs only after the alarm is set, so the alarm is what relaunches the app.
            Runtime.getRuntime().exit(0)
        }
    }

    /**
     * Only the PendingIntent held in this object is cancelled, and after a process exit that field
     * starts out null again.
     */
    private fun cancelPreviousRestart(context: Context) {
        pendingIntent?.let { pending ->
            alarmManager?.cancel(pending)
            pending.cancel()
        }
        pendingIntent = null
    }
}
