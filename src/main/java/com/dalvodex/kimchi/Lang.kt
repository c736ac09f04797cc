package com.dalvodex.kimchi

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import java.util.Locale

/**
 * 앱 언어 관리자.
 *  - base: 사용자가 고른 언어 → 앱 로캘 → 시스템 로캘 순.
 *  - code: 대화에서 감지한 언어(talk)가 있으면 그것, 없으면 base.
 */
object Lang {

    const val ONLY_KO = false

    // talkFrom 으로 감지한 대화 언어. null 이면 base() 사용.
    @Volatile var talk: String? = null

    // 피커 목록 순서 ("" = 기기 설정).
    val TAGS: List<String> = listOf("", "ko", "en", "zh-CN", "zh-TW", "ja")
    // 태그별 표시 이름.
    val NAMES: Map<String, String> = mapOf(
        "ko" to "한국어", "en" to "English",
        "zh-CN" to "简体中文", "zh-TW" to "繁體中文", "ja" to "日本語",
    )

    private fun sp(ctx: Context) =
        ctx.getSharedPreferences("kimchi_prefs", Context.MODE_PRIVATE)

    /** 사용자가 고른 언어 (빈 문자열 = 기기 설정). */
    fun chosen(ctx: Context): String = sp(ctx).getString("app_lang", "") ?: ""

    /** 사용자 선택 저장 — SP 와 AppCompatDelegate 앱 로캘에 함께 반영. */
    fun set(ctx: Context, tag0: String) {
        sp(ctx).edit().putString("app_lang", tag0).apply()
        AppCompatDelegate.setApplicationLocales(
            if (tag0.isEmpty()) LocaleListCompat.getEmptyLocaleList()
            else LocaleListCompat.forLanguageTags(tag0)
        )
    }

    /** Locale → {ko,en,zh-CN,zh-TW,ja}, 그 외는 null. */
    fun norm(l: Locale?): String? {
        // Plain "zh" with no script or country gives zh-CN.
        when (l?.language) {
            "ko" -> return "ko"; "en" -> return "en"; "ja" -> return "ja"
            "zh" -> return if (l.script == "Hant" || l.country in setOf("TW", "HK", "MO")) "zh-TW" else "zh-CN"
            else -> return null
        }
    }

    /** 시스템 로캘 중 처음 지원되는 언어, 없으면 'ko'. */
    fun systemCode(): String {
        for (i in 0 until Resources.getSystem().configuration.locales.size()) {
            norm(Resources.getSystem().configuration.locales[i])?.let { return it }
        }
        return "ko"
    }

    // ── 자동 감지 ─────────────────────────────
    private val TRAD = "[麼這個們來時會說對過還點經發現問題電話請謝嗎裡後開關學習間樣實體國際條術機車東風愛樂氣歡應該給讓誰買賣錢飯館醫藥門號碼書語讀寫聽見觀親難雙顯幫嗎麽為無與從兩邊遠進運選錄鐘長陽陰雲頭顏預飛馬魚鳥麗黃點齊歲區廳場處壓廣張當總變線紙級約紅細結絕統經綠網維緊續聯聲興舊萬葉號補裝複視訊記設許試該認誤調談論證識議護讓質購費資車輕輸辦農連週運過達適遲選還邊郵鄉釋鐵錯鎮]"
        .toRegex()
    private val SIMP = "[么这个们来时会说对过还点经发现问题电话请谢吗里后开关学习间样实体国际条术机车东风爱乐气欢应该给让谁买卖钱饭馆医药门号码书语读写听见观亲难双显帮为无与从两边远进运选录钟长阳阴云头颜预飞马鱼鸟丽黄齐岁区厅场处压广张当总变线纸级约红细结绝统绿网维紧续联声兴旧万叶补装复视讯记设许试认误调谈论证识议护质购费资轻输办农连周达适迟邮乡释铁错镇]"
        .toRegex()

    /** 텍스트에 쓰인 문자로 언어를 추정해 태그로 돌려준다. 판단할 수 없으면 null. */
    fun detect(text: String): String? {
        // The order matters: Hangul beats kana and Han, and kana beats Han. Korean with hanja
        // gives ko, and Japanese with kanji gives ja.
        if (text.contains("[가-힣]".toRegex())) return "ko"
        if (text.contains("[ぁ-ヿ]".toRegex())) return "ja"            // 가나 → ja
        if (text.contains("[一-鿿]".toRegex())) {                    // 한자 → 간체/번체
            // zh-TW needs at least one traditional and no simplified character. Mixed text or text
            // with neither becomes zh-CN.
            return if (text.contains(TRAD) && !text.contains(SIMP)) "zh-TW" else "zh-CN"
        }
        // 라틴 문자가 8개 이상이면 영어로 본다.
        val latin = text.count { it in 'a'..'z' || it in 'A'..'Z' }
        // "hello ok" has 7 letters and gives null, while "hello you" has 8 and gives en.
        if (latin >= 8) return "en"
        return null
    }

    /** 메시지 언어가 기본 언어와 다르면 talk 에 기록하고, 같으면 지운다. */
    fun talkFrom(ctx: Context, text: String) {
        // Such messages leave talk as it was.
        if (text.startsWith("[")) return                              // '[' 로 시작하는 메시지는 무시
        val det = detect(text.replace("https?://\\S+".toRegex(), ""))  // URL 제외
            ?: return                                                 // 판단 불가
        val u = base(ctx)
        // 기본 언어가 zh-TW/ja 일 때 간체 글자가 없는 한자 문장은 기본 언어로 둔다.
        val convFix = det in setOf("zh-CN", "zh-TW") && u in setOf("zh-TW", "ja") && !text.contains(SIMP)
        // Matching the base clears talk, so code falls back to base.
        talk = if (det == u || convFix) null else det
    }

    /** 현재 언어: talk 우선, 없으면 base. */
    fun code(ctx: Context): String = talk ?: base(ctx)

    /** 기본 언어: 사용자 선택 → 앱 로캘 → 시스템 로캘. */
    fun base(ctx: Context): String {
        // A saved choice is returned as stored, without norm.
        val c = chosen(ctx); if (c.isNotEmpty()) return c
        val a = AppCompatDelegate.getApplicationLocales()
        // Only the first app locale is tried. If it is unsupported, the system locales decide.
        if (!a.isEmpty) norm(a[0])?.let { return it }
        return systemCode()
    }

    fun isKo(ctx: Context): Boolean = code(ctx) == "ko"

    /** code 에 맞는 Locale (그 외는 KOREA). */
    fun locale(ctx: Context): Locale = when (code(ctx)) {
        "ja" -> Locale.JAPAN
        "zh-CN" -> Locale.SIMPLIFIED_CHINESE
        "zh-TW" -> Locale.TRADITIONAL_CHINESE
        "en" -> Locale.US
        else -> Locale.KOREA
    }

    /** STT/TTS 용 BCP-47 태그. */
    fun speechTag(ctx: Context): String = when (code(ctx)) {
        "en" -> "en-US"; "ko" -> "ko-KR"; "ja" -> "ja-JP"
        "zh-CN" -> "zh-CN"; "zh-TW" -> "zh-TW"
        else -> "ko-KR"
    }

    /**
     * code 언어로 리소스를 읽는 Context. 이미 같은 언어면 그대로 돌려준다.
     */
    fun wrap(ctx: Context): Context {
        val target = locale(ctx)
        // If the context's first locale already normalizes to the current code, no new context is
        // built. For example, zh-HK counts as zh-TW and is returned unchanged.
        if (norm(ctx.resources.configuration.locales[0]) == code(ctx)) return ctx
        val config = Configuration(ctx.resources.configuration).apply { setLocale(target) }
        return ctx.createConfigurationContext(config)
    }

    /**
     * 번역이 필요한지 판단 (인용부호 안은 제외).
     *  - ja/zh 사용자에게 가나·한자 없이 흔한 영어 단어가 2개 이상 있으면 true.
     *  - 한국어 존댓말 어미로 끝나는 문장이 있으면 true.
     */
    fun needsTranslation(text: String, language: String): Boolean {
        // Quoted spans are dropped first. An opener of one style may close with the other style.
        val t = text.replace("[「“][^」”]*[」”]".toRegex(), "")
        if (language in setOf("ja", "zh-CN", "zh-TW")) {
            val noUrl = t.replace("https?://\\S+".toRegex(), "")
            val english = "(?i)\\b(?:the|are|there|your|please|can|were|here|this|with|you)\\b".toRegex()
            // The text must contain no kana or Han at all. take(2) stops the search once two
            // English words are found.
            if (!noUrl.contains("[ぁ-ヿ一-鿿]".toRegex()) && english.findAll(noUrl).take(2).count() == 2) return true
        }
        // The ending must be followed by punctuation, whitespace or the end of text, so it cannot
        // sit mid-word.
        return "(어요|예요|이에요|습니다|합니다|했어요|입니다|주세요|있어요|없어요|하세요|드릴게요)(?:[.!?。…\\s]|$)"
            .toRegex().containsMatchIn(t)
    }

    /** AI 프롬프트에 쓰는 언어 이름. */
    fun aiName(ctx: Context): String = when (code(ctx)) {
        "zh-TW" -> "繁體中文(Traditional Chinese, 台灣 표현)"
        "zh-CN" -> "简体中文(Simplified Chinese)"
        "ja" -> "日本語(Japanese)"
        "en" -> "English"
        else -> "한국어"
    }

    // ── AI 답변 언어 규칙 ────────────────
    fun replyRule(ctx: Context): String {
        if (isKo(ctx)) return "한국어로 짧고 다정하게 말한다."
        return """
        사용자는 한국에 사는 외국인이고 앱 언어는 ${aiName(ctx)}다. 모든 말(say)·카드 제목·버튼·요약·알림 글을 ${aiName(ctx)}로 짧고 다정하게, 원어민이 쓰는 자연스러운 표현으로 쓴다(번역투 금지).
        사용자가 다른 언어로 말하면 그 언어로 답한다. 한국 사이트·문자에서 읽은 상품명·가게·병원 이름·주소·민원 이름 같은 원문은 한국어 그대로 두고, 뜻이 필요하면 옆에 괄호로 번역을 붙인다(예: 주민등록등본 (resident registration certificate)).
        검색어·도구 인자는 한국 사이트에서 잘 찾히게 한국어로 넣는다(예: 사용자가 "umbrella"라고 해도 쿠팡 검색어는 "우산").
        한국 생활이 낯선 사람이다: 한국 사이트·앱 화면(쿠팡·정부24·하이코리아·병원 예약 등)은 김치가 대신 읽고 그 언어로 쉽게 설명하고, 외국인에게 필요한 것(foreign_life 도구: 외국인등록·체류 기간 연장·비자 만료·건강보험·1345 외국인종합안내센터(다국어 상담, 국번 없이 1345)·다누리 콜센터 1577-1366)을 알아서 챙긴다. 체류 만료일을 들으면 묻지 말고 foreign_life(visa_set).
        한국어 문자·공지·고지서를 받으면 번역해서 핵심만 요약한다. 가게·병원에 보낼 한국어 문자는 김치가 자연스러운 한국어로 대신 쓰고, 그 뜻을 사용자 언어로 함께 보여 준다(보내기는 사용자가 누른다).
    """.trimIndent()
    }
}
