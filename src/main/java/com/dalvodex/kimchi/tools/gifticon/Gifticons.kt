/*
 * Pulls a brand, an item name, an exchange code and an expiry date out of pasted gifticon text,
 * stores entries as one JSON array string in shared preferences, and schedules expiry reminders.
 * Each parse function works on its own and returns null when nothing fits; parseItem takes the
 * brand result so it can skip a line that is only the brand name. add is the only method that
 * creates entries: it skips duplicates by code, stamps id, used and added, saves, then calls
 * scheduleAlerts when an expiry is present. Expiry dates are stored as yyyy-MM-dd strings, so
 * string max and sorting follow calendar order.
 */
package com.dalvodex.kimchi.tools.gifticon

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences

import com.dalvodex.kimchi.ReminderReceiver

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

/**
 * 🎁 기프티콘 텍스트 파서 + 로컬 저장 + 만료 알림.
 * 텍스트에서 브랜드/상품명/교환번호/만료일을 뽑아냅니다.
 */
object Gifticons {

    // 한국 기프티콘 대표 브랜드 (동의어/영문 포함)
    val BRANDS = linkedMapOf(
        "스타벅스" to listOf("스타벅스", "스벅", "starbucks"),
        "투썸플레이스" to listOf("투썸", "twosome"),
        "메가커피" to listOf("메가커피", "메가mgc", "mega coffee", "메가엠지씨"),
        "이디야" to listOf("이디야", "ediya"),
        "빽다방" to listOf("빽다방"),
        "컴포즈커피" to listOf("컴포즈"),
        "배스킨라빈스" to listOf("배스킨", "베스킨", "베라", "baskin"),
        "던킨" to listOf("던킨", "dunkin"),
        "파리바게뜨" to listOf("파리바게뜨", "파바", "paris baguette"),
        "뚜레쥬르" to listOf("뚜레쥬르"),
        "CU" to listOf("cu", "씨유"),
        "GS25" to listOf("gs25", "지에스25"),
        "세븐일레븐" to listOf("세븐일레븐", "7-eleven", "7eleven"),
        "이마트24" to listOf("이마트24", "emart24"),
        "맥도날드" to listOf("맥도날드", "맥날", "mcdonald"),
        "버거킹" to listOf("버거킹", "burger king"),
        "롯데리아" to listOf("롯데리아"),
        "BBQ" to listOf("bbq", "비비큐"),
        "BHC" to listOf("bhc", "비에이치씨"),
        "교촌치킨" to listOf("교촌"),
        "올리브영" to listOf("올리브영", "olive young"),
        "배달의민족" to listOf("배달의민족", "배민"),
        "공차" to listOf("공차", "gong cha"),
        "설빙" to listOf("설빙"),
        "CGV" to listOf("cgv"),
        "메가박스" to listOf("메가박스"),
        "롯데시네마" to listOf("롯데시네마"),
        "다이소" to listOf("다이소"),
        "신세계상품권" to listOf("신세계"),
        "컬쳐랜드" to listOf("컬쳐랜드", "문화상품권"),
    )

    /**
     * The year may be four digits starting with 20 or just two digits, and separators may be a
     * dot, dash, slash or the Korean year and month characters, so both "24.3.5" and "2024년 3월 5일"
     * match.
     */
    private val DATE = Regex("""(20\d{2}|\d{2})\s*[.\-/년]\s*(\d{1,2})\s*[.\-/월]\s*(\d{1,2})\s*일?""")
    private val KEYWORD = Regex("""유효\s*기간|교환\s*기한|사용\s*기한|사용\s*기간|만료|까지|유효기한|기한""")

    /** 유효기간: 키워드 이후('까지'면 20자 앞부터)의 가장 늦은 날짜, 못 찾으면 텍스트 전체의 '가장 늦은 날짜'(=유효기간일 가능성↑) */
    fun parseExpiry(text: String): String? {
        val t = text.replace('\n', ' ')
        // For "까지", which comes after its date, the search starts 20 characters earlier so the
        // preceding date is caught; maxOf clamps this at 0 near the start of the text.
        val anchor = KEYWORD.find(t)?.let { maxOf(0, if (it.value == "까지") it.range.first - 20 else it.range.first) } ?: 0
        val near = DATE.findAll(t, anchor).mapNotNull { norm(it) }.toList()
        // With no valid date after the anchor, every date in the whole text is considered instead.
        val all = near.ifEmpty { DATE.findAll(t).mapNotNull { norm(it) }.toList() }
        return all.maxOrNull()  // yyyy-MM-dd 문자열 사전식 max = 최신 날짜
    }

    private fun norm(m: MatchResult): String? {
        var y = m.groupValues[1].toInt(); val mo = m.groupValues[2].toInt(); val d = m.groupValues[3].toInt()
        // A two-digit year such as 24 becomes 2024, and matches outside the checked ranges are
        // dropped.
        if (y < 100) y += 2000
        if (mo !in 1..12 || d !in 1..31 || y !in 2020..2099) return null
        return "%04d-%02d-%02d".format(Locale.US, y, mo, d)
    }

    /** 브랜드 추출 (동의어 테이블) */
    fun parseBrand(text: String): String? {
        // Text and aliases are both lowercased, and the map keeps declaration order, so the first
        // listed brand with a matching alias wins.
        val t = text.lowercase()
        for ((name, aliases) in BRANDS) {
            if (aliases.any {
                val a = it.lowercase()
                // 짧은 영문/숫자 별칭은 앞뒤에 영문자가 붙지 않을 때만 매칭
                if (a.length <= 3 && a.all { c -> c in 'a'..'z' || c.isDigit() })
                    // The letter lookarounds keep "cu" from matching inside "cute", while "CU편의점"
                    // still matches because Korean characters are not in a-z.
                    Regex("""(?<![a-z])${Regex.escape(a)}(?![a-z])""").containsMatchIn(t)
                else t.contains(a)
            }) return name
        }
        return null
    }

    /** 교환 번호: 4-4-4(-1~4자리) 형태 또는 12~16자리 숫자열 */
    fun parseCode(text: String): String? {
        // The digit lookarounds stop the match from being a slice of a longer number, and the
        // separators are removed, so "1234-5678-9012" returns "123456789012".
        Regex("""(?<!\d)(\d{4}[\s\-]?\d{4}[\s\-]?\d{4}(?:[\s\-]?\d{1,4})?)(?!\d)""").find(text)
            ?.let { return it.value.filter { c -> c.isDigit() } }
        return null
    }

    /** 상품명: 날짜·키워드·번호·안내 문구·브랜드명이 아닌, 글자가 들어간 첫 라인 */
    fun parseItem(text: String, brand: String?): String? {
        // Each line is trimmed and the first one passing every filter is returned; the brand check
        // ignores spaces, so "투썸 플레이스" is skipped when the brand is 투썸플레이스.
        val lines = text.lines().map { it.trim() }
        return lines.firstOrNull {
            it.length in 2..40 &&
            !DATE.containsMatchIn(it) && !KEYWORD.containsMatchIn(it) &&
            parseCode(it) == null && !Regex("kakao|카카오톡|선물하기|교환처|주문번호|바코드|선물|님이|보냈|쿠폰번호|사용처", RegexOption.IGNORE_CASE).containsMatchIn(it)
            && (brand == null || it.replace(" ", "") != brand.replace(" ", ""))
            && it.any { c -> c.isLetter() }
        }
    }

    // ── 저장/만료 ──
    fun daysLeft(expires: String, now: Long = System.currentTimeMillis()): Int {
        val f = SimpleDateFormat("yyyy-MM-dd", Locale.KOREA)
        val exp = runCatching { f.parse(expires)!!.time }.getOrNull() ?: return 9999
        // Formatting and re-parsing truncates now to midnight, so the difference is in whole days,
        // and rounding absorbs daylight-saving hour shifts; an expiry three calendar days ahead
        // gives 3 at any time of day.
        val today = f.parse(f.format(Date(now)))!!.time
        return Math.round((exp - today) / 86_400_000.0).toInt()
    }

    /** 기프티콘과 검색어 매칭 — 검색어에서 잡힌 브랜드와 같으면 매칭, 아니면 브랜드+상품명 부분 포함 검색. */
    fun matches(o: JSONObject, q: String): Boolean {
        // A query that names a brand matches entries stored under that canonical name, so "스벅"
        // finds 스타벅스 entries; otherwise the trimmed query must appear in "brand item".
        if (q.isBlank()) return true
        val qb = parseBrand(q)
        val hay = (o.optString("brand") + " " + o.optString("item")).lowercase()
        return (qb != null && o.optString("brand") == qb) || hay.contains(q.lowercase().trim())
    }

    private fun sp(ctx: Context): SharedPreferences = ctx.getSharedPreferences("kimchi_prefs", Context.MODE_PRIVATE)
    private val KEY = "gifticons"

    /**
     * A missing key parses "[]" and corrupt JSON yields an empty array; each call reads afresh, so
     * changes reach storage only through save.
     */
    fun all(ctx: Context): JSONArray = runCatching { JSONArray(sp(ctx).getString(KEY, "[]")) }.getOrDefault(JSONArray())
    fun save(ctx: Context, a: JSONArray) = sp(ctx).edit().putString(KEY, a.toString()).apply()

    fun add(ctx: Context, o: JSONObject): JSONObject {
        val arr = all(ctx)
        val code = o.optString("code")
        // A nonempty code already stored returns the stored entry unchanged; entries without a
        // code are never treated as duplicates.
        if (code.isNotEmpty()) for (i in 0 until arr.length()) if (arr.getJSONObject(i).optString("code") == code) return arr.getJSONObject(i)
        // The id is "g" plus the last six digits of the current millis and feeds the alarm request
        // codes.
        o.put("id", "g" + (System.currentTimeMillis() % 1_000_000)).put("used", false).put("added", System.currentTimeMillis())
        arr.put(o); save(ctx, arr)
        if (o.optString("expires").isNotEmpty()) scheduleAlerts(ctx, o)
        return o
    }

    /** 만료 3일·1일 전 알림 예약 */
    fun scheduleAlerts(ctx: Context, o: JSONObject) {
        val f = SimpleDateFormat("yyyy-MM-dd", Locale.KOREA)
        // A missing or unparseable expiry schedules nothing.
        val exp = runCatching { f.parse(o.optString("expires"))!!.time }.getOrNull() ?: return
        val am = ctx.getSystemService(AlarmManager::class.java) ?: return
        for (days in listOf(3, 1)) {
            val at = java.util.Calendar.getInstance().apply {
                // Each alert fires at 10:00 local time, three and then one day before expiry.
                timeInMillis = exp; add(java.util.Calendar.DATE, -days)
                set(java.util.Calendar.HOUR_OF_DAY, 10); set(java.util.Calendar.MINUTE, 0)
            }.timeInMillis
            // Past times are skipped, so an entry added two days before expiry gets only the
            // one-day alert.
            if (at < System.currentTimeMillis()) continue
            val text = "🎁 ${o.optString("brand")} ${o.optString("item")} 기프티콘이 ${days}일 뒤(${o.optString("expires")}) 만료돼요"
            // Hashing id plus days keeps the two alerts apart, and FLAG_UPDATE_CURRENT refreshes
            // the text if the same alert is scheduled again.
            val pi = PendingIntent.getBroadcast(ctx, (o.optString("id") + days).hashCode(),
                Intent(ctx, ReminderReceiver::class.java).putExtra("text", text),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            runCatching { am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi) }
        }
    }

    /** N일 이내 만료·미사용 */
    fun expiringSoon(ctx: Context, days: Int): List<JSONObject> {
        // Only unused entries with 0 to days days left are kept, so expired ones (negative) and
        // those without a usable expiry (9999) drop out, soonest expiry first.
        val arr = all(ctx)
        return (0 until arr.length()).map { arr.getJSONObject(it) }
            .filter { !it.optBoolean("used") }.filter { val d = daysLeft(it.optString("expires")); d in 0..days }
            .sortedBy { it.optString("expires") }
    }
}
