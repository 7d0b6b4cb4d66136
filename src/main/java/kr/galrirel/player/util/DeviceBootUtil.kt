package kr.galrirel.player.util

import android.os.SystemClock
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kr.galrirel.player.App

object DeviceBootUtil {

    /**
     * Boot timestamp 계산 후 App 글로벌 변수 갱신
     * @return boot timestamp (ms)
     */
    fun updateDeviceBootTime(): Long {
        // 현재 시간 - 부팅 후 경과 시간 = 부팅 시각 (endTime)
        val endTime = System.currentTimeMillis() - SystemClock.elapsedRealtime()

        // App 글로벌 변수에 할당
        App.deviceBootTimeMs = endTime
        return endTime
    }

    /**
     * SimpleDateFormat을 사용해 문자열 반환
     */
    fun getDeviceBootTimeString(): String {
        // Also overwrites App.deviceBootTimeMs as a side effect.
        val endTime = updateDeviceBootTime()
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        return sdf.format(Date(endTime))
    }

    /**
     * 부팅 후 경과 시간이 24시간 이상인지 확인
     */
    fun isBootElapsed24Hours(): Boolean {
        // 24 * 60 * 60 * 1000 = 86,400,000 ms; the L keeps the product a Long.
        val twentyFourHoursMs = 24 * 60 * 60 * 1000L
        return SystemClock.elapsedRealtime() >= twentyFourHoursMs
    }

    /**
     * 기기재부팅 여부 판단
     */
    fun isDeviceRebooted(): Boolean {
        // Wall clock minus uptime, e.g. 1,000,000 - 400,000 = 600,000 ms. A wall-clock change
        // shifts this value, hence the tolerance below.
        val currentBootTime = System.currentTimeMillis() - SystemClock.elapsedRealtime()
        val pref = App.playbackAnomalyPref
        val savedBootTime = pref.getLong("device_boot_time_ms", 0L)

        // The first call has nothing to compare against, so it only records the boot time and
        // reports no reboot.
        if (savedBootTime == 0L) {
            pref.edit().putLong("device_boot_time_ms", currentBootTime).apply()
            return false
        }

        // 5초 이내의 차이는 시계 오차로 보고 재부팅으로 판단하지 않음
        val diff = abs(currentBootTime - savedBootTime)
        if (diff <= 5000) {
            return false
        }
        // Store the new boot time so the next call compares against this boot, not the previous
        // one.
        pref.edit().putLong("device_boot_time_ms", currentBootTime).apply()
        return true
    }
}
