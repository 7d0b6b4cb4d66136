/*
 * Maps a lane's first letter, case-insensitively, to a color from the layout_color_code array,
 * with A at index 0.
 */
package kr.galrirel.player.util

import android.content.Context
import android.graphics.Color

import kr.galrirel.player.R

object LaneColor {
    fun of(context: Context, lane: String?): Int {
        val colors = context.resources.getStringArray(R.array.layout_color_code)
        val idx = lane?.firstOrNull()?.uppercaseChar()?.minus('A') ?: 0
        // Wraps any index, including negative ones, into the array.
        val safe = ((idx % colors.size) + colors.size) % colors.size // 음수 방지
        return Color.parseColor(colors[safe])
    }
}
