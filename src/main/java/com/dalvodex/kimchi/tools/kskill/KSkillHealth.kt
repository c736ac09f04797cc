package com.dalvodex.kimchi.tools.kskill

import android.content.Context
import android.content.SharedPreferences
import com.dalvodex.kimchi.tools.data.KimchiData
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/** 가용 기능 자동 판별 — `/health`의 `*Configured` 값으로 꺼진 기능을 가려낸다. */
object KSkillHealth {

    /** id → kSkill `/health`의 `*Configured` 키. */
    val NEED = mapOf(
        "assembly-bill-vote-search" to "assembly",
        "coupang-product-search" to "coupang",
        "han-river-water-level" to "hrfco",
        "k-schoollunch-menu" to "neisSchoolMeal",
        "kamis-food-price" to "kamis",
        "komsa-ferry-info" to "komsa",
        "kopis-performance-search" to "kopis",
        "korea-weather" to "kmaOpenApi",
        "korean-law-search" to "koreanLaw",
        "korean-stock-search" to "krx",
        "library-book-search" to "data4library",
        "mfds-food-safety" to "foodsafetyKorea",
        "seoul-bike" to "seoulOpenApi",
        "seoul-subway-arrival" to "seoulOpenApi",
        "seoul-weather-risk" to "askSeoulWeatherRisk",
    )

    /** `/health`를 읽지 못했을 때의 폴백. */
    private val OFF_DEFAULT = NEED.values.toSet()

    fun refresh(ctx: Context) {
        val age = System.currentTimeMillis() - sp(ctx).getLong("kskill_off_at", 0)
        // Waits 24h after the last save; the stored time is 0 before any save, so the first call
        // fetches.
        if (age < 24 * 3600_000L) return // 하루 1회만 조회
        KimchiData.bind(ctx)
        val body = runCatching {
            // execute() blocks the calling thread for up to 10 seconds.
            OkHttpClient.Builder().callTimeout(10, TimeUnit.SECONDS).build()
                .newCall(Request.Builder().url(KimchiData.base() + "/health").build())
                .execute().use { if (it.isSuccessful) it.body?.string() else null }
        }.getOrNull() ?: return // 판별 실패는 이전 캐시/기본값 유지
        if (!body.contains("upstreams")) return // 잘못된 200(게이트웨이 HTML 등)은 전부 닫힘으로 캐시하지 않는다
        // The time is saved only here, so failed fetches retry on the next call; an all-on result
        // reads back as an empty set.
        sp(ctx).edit().putString("kskill_off", offFrom(body).joinToString(",")).putLong("kskill_off_at", System.currentTimeMillis()).apply()
    }

    /** /health 본문 → 꺼진 키 집합. 모양이 예상과 다르면 기본값. */
    fun offFrom(health: String): Set<String> = runCatching {
        // Bad JSON or no upstreams object gives OFF_DEFAULT, so every feature counts as off.
        val up = JSONObject(health).getJSONObject("upstreams")
        // A missing key counts as on; {"krxConfigured":false} gives {"krx"}.
        up.keys().asSequence()
            .filter { it.endsWith("Configured") && !up.optBoolean(it, true) }
            .map { it.removeSuffix("Configured") }
            .toSet()
    }.getOrElse { OFF_DEFAULT }

    /** 이 기능을 쓸 수 있는지. off는 꺼진 키 집합. */
    fun available(name: String, off: Set<String>): Boolean =
        NEED[name]?.let { it !in off } ?: true

    /**
     * Names not in NEED are always available.
     */
    fun available(ctx: Context, name: String): Boolean = available(name, off(ctx))

    /**
     * Before the first save, every feature in NEED counts as off.
     */
    fun off(ctx: Context): Set<String> =
        sp(ctx).getString("kskill_off", null)?.split(",")?.filter { it.isNotEmpty() }?.toSet() ?: OFF_DEFAULT

    private fun sp(ctx: Context) = ctx.getSharedPreferences("kimchi_prefs", Context.MODE_PRIVATE)
}
