package com.dalvodex.kimchi

import android.widget.HorizontalScrollView

/**
 * 가로 스크롤 셀에 커버플로우 효과를 준다: 화면 중심에서 멀수록 작고 흐리고 기울어진다.
 */
class MapShape(private val sc: HorizontalScrollView, private val activity: ChongmuActivity, private val cellW: Int) : () -> Unit {
    override fun invoke() {
        val center = sc.scrollX + sc.width / 2f
        for (g in activity.cells) {
            // Offset of the cell's center from the viewport center, in pixels; negative means left
            // of center.
            val i = g.left + g.width / 2f - center
            val half = cellW.toFloat()
            // Rotation and shift use this, clamped to ±1.4 widths; scale and alpha use falloff,
            // which stops at 1. At one cell width: scale 0.66, alpha 0.5, rotation -42°.
            val wave = (i / half).coerceIn(-1.4f, 1.4f)
            val falloff = kotlin.math.abs(i / half).coerceAtMost(1f)
            // 안쪽(중심 쪽)이 커 보이게: 가까울수록 크고 또렷, 멀수록 → 작고 투명
            g.scaleX = 1f - 0.34f * falloff
            g.scaleY = 1f - 0.34f * falloff
            g.alpha = 1f - 0.5f * falloff
            // 안쪽으로 모임: 커버플로우처럼 옆 카드가 안쪽(중심) 으로 겹쳐 보이게
            g.translationX = -wave * half * 0.3f
            g.translationZ = -falloff * 10f   // 안쪽 카드가 위로
            // 마주 바라봄(끝으로 갈수록 더 회전)
            g.rotationY = -wave * 42f
        }
    }
}
