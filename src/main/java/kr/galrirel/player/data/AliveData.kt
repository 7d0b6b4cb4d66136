/*
 * Keeps a last-alive time for each of five lanes, A to E, as an epoch-millisecond string plus a
 * formatted copy, and keeps date and dateTime equal to the earliest lane time. Lanes that have not
 * been updated hold Long.MAX_VALUE, so they never win the minimum.
 */
package kr.galrirel.player.data

import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

data class AliveData(
    var date: String = Long.MAX_VALUE.toString(),
    var dateTime: String = "",
    var dateA: String = Long.MAX_VALUE.toString(),
    var dateTimeA: String = "",
    var dateB: String = Long.MAX_VALUE.toString(),
    var dateTimeB: String = "",
    var dateC: String = Long.MAX_VALUE.toString(),
    var dateTimeC: String = "",
    var dateD: String = Long.MAX_VALUE.toString(),
    var dateTimeD: String = "",
    var dateE: String = Long.MAX_VALUE.toString(),
    var dateTimeE: String = ""
) {
    /**
     * Synchronized so that a lane write and the recomputation of the overall minimum happen
     * together when several threads report lanes.
     */
    @Synchronized
    fun updateAliveTime(lane: String, time: Long) {
        val timeStr = time.toString()

        // Lane matching ignores case, so "a" updates lane A.
        when (lane.uppercase()) {
            "A" -> {
                dateA = timeStr
                dateTimeA = format(time)
            }

            "B" -> {
                dateB = timeStr
                dateTimeB = format(time)
            }

            "C" -> {
                dateC = timeStr
                dateTimeC = format(time)
            }

            "D" -> {
                dateD = timeStr
                dateTimeD = format(time)
            }

            "E" -> {
                dateE = timeStr
                dateTimeE = format(time)
            }

            else -> {
                // An unknown lane returns before the minimum is recomputed, so date and dateTime
                // stay as they were.
                Log.w("AliveData", "Unknown lane: $lane")
                return
            }
        }

        // Overall date is the earliest alive time across all lanes
        val minTime = listOf(dateA, dateB, dateC, dateD, dateE)
            .map { it.toLongOrNull() ?: Long.MAX_VALUE }
            .minOrNull() ?: Long.MAX_VALUE

        // Example: with A=1000, B=500 and the rest MAX, minTime is 500, so date becomes "500". The
        // overall date can also move later when the earliest lane is overwritten. Only when every
        // lane is still MAX does dateTime stay empty.
        if (minTime.toString() != date) {
            date = minTime.toString()
            dateTime = if (minTime == Long.MAX_VALUE) "" else format(minTime)
        }
    }

    private fun format(t: Long): String {
        // A new formatter is built on each call, so no instance is shared between calls. It
        // renders in the device's default time zone.
        val s = SimpleDateFormat("yyyyMMdd HH:mm:ss", Locale.KOREA)
        return s.format(Date(t))
    }
}
