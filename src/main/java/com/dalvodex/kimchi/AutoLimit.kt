package com.dalvodex.kimchi

import android.content.Context
import java.io.IOException

// 자동 횟수 제한. 상대별 시간당·하루 횟수와 종류별 하루 전체 횟수를 넘으면
// 막는다. 기록은 최근 하루치만 남는다.
object AutoLimit {

    private const val HOUR = 3_600_000L
    /**
     * 24 × 3,600,000 = 86,400,000 ms.
     */
    private const val DAY = 24 * HOUR

    // 종류별 한도.
    const val FRIEND_HOUR = 10
    const val FRIEND_DAY = 30
    const val FRIEND_ALL_DAY = 100
    const val SHOP_HOUR = 8
    const val SHOP_DAY = 20
    const val SHOP_ALL_DAY = 200

    private fun prefs(ctx: Context) =
        ctx.applicationContext.getSharedPreferences("kimchi_prefs", Context.MODE_PRIVATE)

    /**
     * Unparseable entries are dropped, and so are entries 24 hours old or older.
     */
    private fun load(ctx: Context, key: String, now: Long): List<Long> =
        (prefs(ctx).getString(key, "") ?: "").split(',').mapNotNull { it.toLongOrNull() }
            .filter { now - it < DAY }

    private fun save(ctx: Context, key: String, l: List<Long>) {
        // Only the newest 400 are kept. This stays above every daily limit here (at most 200), so
        // trimming never lowers a count below its limit.
        prefs(ctx).edit().putString(key, l.takeLast(400).joinToString(",")).apply()
    }

    /**
     * 한도 안이면 기록하고 true, 넘었으면 false. now 기본값은 지금.
     */
    @Synchronized
    @Throws(IOException::class)
    fun take(ctx: Context, kind: String, who: String, perHour: Int, perDay: Int, allDay: Int,
             now: Long = System.currentTimeMillis()): Boolean {
        // Only the last 24 letters or digits of who are used, so different values ending alike
        // share one count.
        val k = "al_${kind}_${who.filter { it.isLetterOrDigit() }.takeLast(24)}"
        val all = "al_${kind}_all"
        val mine = load(ctx, k, now)
        val everyone = load(ctx, all, now)
        // A refusal records nothing, so refused attempts do not use up quota.
        if (!allow(mine, now, perHour, perDay) || everyone.size >= allDay) return false
        save(ctx, k, mine + now)
        save(ctx, all, everyone + now)
        return true
    }

    /**
     * 판정 규칙: 지난 1시간·24시간 기록 수가 각각 한도 미만이면 true.
     */
    internal fun allow(times: List<Long>, now: Long, perHour: Int, perDay: Int): Boolean {
        // With perHour 10, ten entries in the past hour already refuse the next one.
        val hour = times.count { now - it < HOUR }
        if (hour >= perHour) return false
        if (times.count { now - it < DAY } >= perDay) return false
        return true
    }
}
