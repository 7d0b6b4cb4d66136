/*
 * Installs a click listener that drops any click arriving less than interval milliseconds after
 * the last accepted one.
 */
package kr.galrirel.player.util.custom

import android.os.SystemClock
import android.view.View

fun View.setSingleClickListener(interval: Long = 1000L, onClick: (View) -> Unit) {
    var lastClickTime = 0L
    setOnClickListener {
        val now = SystemClock.elapsedRealtime() // 부팅 이후 흐른 시간 (sleep 제외 없음)
        if (now - lastClickTime < interval) return@setOnClickListener
        lastClickTime = now
        onClick(it)
    }
}
