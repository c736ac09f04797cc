package com.dalvodex.kimchi

import android.content.Context
import android.content.SharedPreferences
import android.webkit.CookieManager

import java.util.Locale

import org.json.JSONObject

/**
 * 쇼핑몰별 방문 점수와 로그인 여부.
 * 로그인 여부는 WebView 쿠키에 로그인 쿠키가 있는지로만 판단.
 */
object ShopPrefs {
    private const val KEY = "shop_counts"

    /** 마켓명 → (로그인 체크 대상 URL, 로그인돼 있을 때만 존재하는 쿠키 이름). */
    private val LOGIN: Map<String, Pair<String, String>> = mapOf(
        "쿠팡" to ("https://coupang.com" to "CT_AT"),
        "네이버" to ("https://naver.com" to "NID_AUT"),
        "G마켓" to ("https://gmarket.co.kr" to "user%5Finfo"),
        "11번가" to ("https://11st.co.kr" to ""),
        "무신사" to ("https://musinsa.com" to ""),
        "올리브영" to ("https://oliveyoung.co.kr" to ""),
        "다이소몰" to ("https://www.daisomall.co.kr" to ""),
        "알리" to ("https://aliexpress.com" to ""),
        "테무" to ("https://www.temu.com" to "user_uin")
    )

    private fun sp(ctx: Context) = ctx.getSharedPreferences("kimchi_prefs", Context.MODE_PRIVATE)

    /** URL 또는 마켓명 → 정규화된 마켓 이름. 알 수 없으면 null. */
    fun market(urlOrName: String): String? {
        val t = urlOrName.lowercase()
        // The first match wins, so branch order decides inputs that fit several markets.
        return when {
            "coupang" in t || "쿠팡" in t -> "쿠팡"
            "naver" in t || "smartstore" in t || "네이버" in t -> "네이버"
            "gmarket" in t || "g마켓" in t || "지마켓" in t -> "G마켓"
            "11st" in t || "11번가" in t -> "11번가"
            "musinsa" in t || "무신사" in t -> "무신사"
            "oliveyoung" in t || "올리브영" in t -> "올리브영"
            "daiso" in t || "다이소" in t -> "다이소몰"
            "kream" in t -> "KREAM"
            "kurly" in t || "컬리" in t -> "컬리"
            "aliexpress" in t || "알리익스프레스" in t || t.trim() == "알리" -> "알리"
            "temu" in t || "테무" in t -> "테무"
            else -> null
        }
    }

    /** 실제로 로그인 쿠키가 있는지. LOGIN에 없거나 쿠키 이름이 비어 있는 마켓은 항상 false. */
    @Suppress("SwallowedException")
    fun loggedIn(m: String): Boolean {
        val (url, ck) = LOGIN[m] ?: return false
        // A thrown error or a null cookie string both count as no cookies.
        val cookies = runCatching { CookieManager.getInstance().getCookie(url) ?: "" }.getOrDefault("")
        // An empty cookie name would make the check "=", which matches almost any cookie string,
        // so such markets count as logged out.
        return ck.isNotEmpty() && cookies.contains("$ck=")
    }

    /**
     * If nothing is stored yet, this is an empty object.
     */
    fun counts(ctx: Context): JSONObject = JSONObject(sp(ctx).getString(KEY, "{}"))

    /** 해당 마켓 점수에 points만큼 더함. 마켓을 알 수 없으면 무시. */
    fun bump(ctx: Context, urlOrName: String, points: Int = 1) {
        val m = market(urlOrName) ?: return
        val o = counts(ctx)
        // optInt gives 0 for an unseen market, so the first bump stores just points.
        o.put(m, o.optInt(m) + points)
        sp(ctx).edit().putString(KEY, o.toString()).apply()
    }

    /** 마켓의 점수 기록을 지움. */
    fun forget(ctx: Context, m: String) {
        val o = counts(ctx); o.remove(m)
        sp(ctx).edit().putString(KEY, o.toString()).apply()
    }

    /** 자주 가는 순 정렬. 로그인된 마켓엔 +5 보너스, 0점인 마켓은 제외. */
    fun ranking(ctx: Context): List<Pair<String, Int>> {
        val o = counts(ctx)
        // The union keeps logged-in markets with no visits; logged into 쿠팡 with 0 visits scores 5.
        return (o.keys().asSequence().toSet() + LOGIN.keys)
            .map { it to (o.optInt(it) + if (loggedIn(it)) 5 else 0) }
            .filter { it.second > 0 }
            .sortedByDescending { it.second }
    }

    /** 쇼핑몰 순위 설명 문구. */
    fun profileText(ctx: Context): String {
        val r = ranking(ctx)
        if (r.isEmpty()) return "아직 자주 가는 쇼핑몰 기록이 없음(로그인된 곳도 없음). 쿠팡·네이버 쇼핑을 기본으로 보고, 사용자에게 주로 어디서 사는지 한 번 물어볼 것"
        return "자주 가는 쇼핑몰 순위: " + r.joinToString(" > ") { "${it.first}(${it.second}점${if (loggedIn(it.first)) "·로그인됨" else ""})" }
    }

    /** 상위 3개 쇼핑몰을 한 줄로. 기록이 없으면 빈 문자열. */
    fun promptLine(ctx: Context): String {
        // sortedByDescending is stable, so tied markets keep their set order.
        val top = ranking(ctx).take(3)
        if (top.isEmpty()) return ""
        return "사용자가 자주 가는 쇼핑몰: ${top.joinToString(" > ") { it.first }} " + "(쇼핑몰을 말하지 않으면 1순위에서 먼저 찾고 주문까지)"
    }
}
