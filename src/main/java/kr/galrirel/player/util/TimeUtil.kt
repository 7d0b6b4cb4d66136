/*
 * Reads the current clock as epoch seconds or as local-time strings, and formats a given epoch
 * millisecond value down to milliseconds.
 */
package kr.galrirel.player.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object TimeUtil {
    /**
     * Integer division truncates, so 12345 ms gives 12.
     */
    fun createTimestamp(): Long = System.currentTimeMillis() / 1000

    fun createTime(): String = SimpleDateFormat("yyyyMMdd HHmmss", Locale.getDefault()).format(Date())

    fun createFileTime(): String = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())

    fun formatMillis(timeMillis: Long): String {
        val formatter = SimpleDateFormat("yyyyMMdd HH:mm:ss.SSS", Locale.getDefault())
        return formatter.format(Date(timeMillis))
    }
}
