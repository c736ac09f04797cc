package com.dalvodex.kimchi.tools

import android.content.Context
import com.dalvodex.kimchi.Lang
import com.dalvodex.kimchi.tr
import java.util.Locale

/**
 * Process-wide state that holds only the application Context, so no Activity is kept alive through
 * it.
 */
object ToolText {
    /** 번역·언어 해석에 쓰는 앱 Context. */
    @Volatile var app: Context? = null

    /**
     * Each value list is indexed by the language's position in wx's list: en, zh-CN, zh-TW, ja.
     * Longer Korean keys must precede their substrings, e.g. "매우 나쁨" before "나쁨" and "눈 소나기"
     * before "소나기" and "눈".
     */
    private val weatherTerms = linkedMapOf(
        "매우 나쁨" to listOf("very bad", "非常差", "非常差", "非常に悪い"),
        "구름 조금" to listOf("partly cloudy", "少云", "少雲", "晴れ時々曇り"),
        "구름 많음" to listOf("mostly cloudy", "多云", "多雲", "曇りがち"),
        "구름많음" to listOf("mostly cloudy", "多云", "多雲", "曇りがち"),
        "눈 소나기" to listOf("snow showers", "阵雪", "陣雪", "にわか雪"),
        "진눈깨비" to listOf("sleet", "雨夹雪", "雨夾雪", "みぞれ"),
        "이슬비" to listOf("drizzle", "毛毛雨", "毛毛雨", "霧雨"),
        "소나기" to listOf("showers", "阵雨", "陣雨", "にわか雨"),
        "맑음" to listOf("clear", "晴", "晴", "晴れ"),
        "흐림" to listOf("cloudy", "阴", "陰", "曇り"),
        "안개" to listOf("fog", "雾", "霧", "霧"),
        "뇌우" to listOf("thunderstorm", "雷雨", "雷雨", "雷雨"),
        "좋음" to listOf("good", "好", "好", "良い"),
        "보통" to listOf("moderate", "一般", "普通", "普通"),
        "나쁨" to listOf("bad", "差", "差", "悪い"),
        "비" to listOf("rain", "雨", "雨", "雨"),
        "눈" to listOf("snow", "雪", "雪", "雪")
    )

    /** 앱 Context를 처음 한 번만 묶어 둔다. */
    fun bind(c: Context) {
        if (app == null) app = c.applicationContext
    }

    /** 현재 언어의 문구. Context가 없거나 실패하면 빈 문자열. */
    fun t(id: Int, vararg args: Any?): String {
        val ctx = app ?: return ""
        return runCatching { tr(ctx, id, *args) }.getOrNull() ?: ""
    }
    /** 현재 언어의 문구. Context가 없거나 실패하면 null. */
    fun tn(id: Int, vararg args: Any?): String? {
        val ctx = app ?: return null
        return runCatching { tr(ctx, id, *args) }.getOrNull()
    }
    /** 현재 언어의 Locale. 알 수 없으면 한국. */
    fun locale() = app?.let { Lang.locale(it) } ?: java.util.Locale.KOREA
    /** 현재 언어가 한국어인지. Context가 없으면 한국어로 본다. */
    fun isKo(): Boolean = app?.let { Lang.isKo(it) } ?: true

    /**
     * 한국어 날씨·미세먼지 문구를 현재 언어로 치환한다.
     * 부분 문자열 치환이라 긴 표현이 먼저 와야 한다 — Map 순서가 그걸 보장한다.
     * 지원하지 않는 언어(ko 포함)나 빈 문자열은 그대로 돌려준다.
     */
    fun wx(s: String): String {
        // With no Context the code is ko, so the text comes back untouched.
        val code = app?.let { Lang.code(it) } ?: "ko"
        val i = listOf("en", "zh-CN", "zh-TW", "ja").indexOf(code)
        if (i < 0 || s.isEmpty()) return s
        var r = s
        // For example, in en "구름 많음, 나쁨" becomes "mostly cloudy, bad". The replacements are
        // English, so later Korean keys cannot match inside them.
        for ((ko, langs) in weatherTerms) r = r.replace(ko, langs[i])
        return r
    }

}
