package com.dalvodex.kimchi.tools.movie

import kotlin.math.abs

object SeatPick {
    data class Seat(val i: Int, val x: Double, val y: Double, val label: String = "")

    fun rows(seats: List<Seat>): List<List<Seat>> {
        val out = ArrayList<MutableList<Seat>>()
        for (s in seats.sortedBy { it.y }) {
            val last = out.lastOrNull()
            // Compared with the row's first seat, not its last, so slow y drift can't chain rows
            // together.
            if (last != null && abs(last[0].y - s.y) < 6.0) last.add(s) else out.add(mutableListOf(s))
        }
        return out.map { r -> r.sortedBy { it.x } }
    }

    // allXs/allYs: 그리드(전체 좌석) 좌표 — 중심·행·좌석 피치 추정용. 없으면 비어있는 free로 대체.
    fun pick(free: List<Seat>, n: Int, allXs: List<Double> = free.map { it.x }, allYs: List<Double> = free.map { it.y }): List<Seat> {
        if (n <= 0 || free.size < n) return emptyList()
        val sxl = allXs.minOrNull()!!; val sxr = allXs.maxOrNull()!!; val cx = (sxl + sxr) / 2.0
        // 시야 기준 행: 행 Y 좌표 중 60% 지점.
        val rowYs = ArrayList<Double>()
        for (y in allYs.sorted()) if (rowYs.isEmpty() || y - rowYs.last() >= 6.0) rowYs.add(y)
        // E.g. 5 rows gives index 3; the cap keeps a single row at index 0.
        val viewRi = (rowYs.size * 0.60).toInt().coerceAtMost(rowYs.size - 1)
        val viewY = if (viewRi in rowYs.indices) rowYs[viewRi] else rowYs.last()
        // Mean row spacing; 1.0 for a single row avoids dividing by zero.
        val yspan = if (rowYs.size > 1) (rowYs.last() - rowYs.first()) / (rowYs.size - 1) else 1.0
        // 통로를 넘어가면 안 된다: 좌석 피치의 1.6배를 넘는 행 내 간격은 통로로 보고 그 구간은 거부한다.
        // 좌석 피치는 반올림한 X 좌표 간격 중 4 이상인 것들의 중앙값.
        val xsSorted = allXs.sorted().map { Math.round(it) }.distinct()
        val rawGaps = ArrayList<Double>()
        for (k in 1 until xsSorted.size) rawGaps.add((xsSorted[k] - xsSorted[k - 1]).toDouble())
        val bigGaps = rawGaps.filter { it >= 4.0 }.sorted()
        // E.g. xs 0,10,20,40 give gaps 10,10,20, so the pitch is 10 and any gap over 16 blocks a
        // window.
        val distOff = if (bigGaps.isEmpty()) 30.0 else bigGaps[bigGaps.size / 2]  // 중앙값 = 일반 좌석 피치
        var best = emptyList<Seat>()
        var bestScore = Double.MAX_VALUE
        for (row in rows(free)) {
            for (i in 0..row.size - n) {
                val win = row.subList(i, i + n)
                var blocked = false
                for (k in 1 until win.size) if (win[k].x - win[k - 1].x > 1.6 * distOff) { blocked = true; break }
                if (blocked) continue
                val wcx = (win.first().x + win.last().x) / 2.0
                // One row away from the view row costs as much as 1.5 seat pitches off centre;
                // strict < keeps the earliest window on ties.
                val score = abs(wcx - cx) / distOff + abs(win[0].y - viewY) / yspan * 1.5
                if (score < bestScore) { bestScore = score; best = win }
            }
        }
        // Empty when every window crosses an aisle.
        return best
    }
}
