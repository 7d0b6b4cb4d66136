package kr.galrirel.player.ui

import android.content.Context
import android.graphics.Color
import android.view.View

/**
 * 라이프 레인의 바탕 띠: 트랙 전체를 검정으로 칠한다.
 */
class BlackStripView(context: Context) : View(context) {
    init {
        setBackgroundColor(Color.BLACK)
    }
}
