/*
 * Lists the three cinema chains with their hosts and booking pages, and checks whether the WebView
 * cookie store holds a saved login for a site. isOn reads a JSON object from preferences, keyed by
 * siteName, whose arrays hold login cookie names.
 */
package com.dalvodex.kimchi.tools.movie

import android.content.Context
import android.webkit.CookieManager
import org.json.JSONArray
import org.json.JSONObject

/** 메가박스·롯데시네마·CGV 사이트 정보와 로그인 쿠키 확인. */
object MovieLogin {

    data class Site(val chain: String, val siteName: String, val hosts: List<String>, val booking: String)

    val SITES = listOf(
        Site("메가박스", "메가박스 (영화 예매)", listOf("https://www.megabox.co.kr", "https://m.megabox.co.kr", "https://megabox.co.kr"), "https://m.megabox.co.kr/booking"),
        Site("롯데시네마", "롯데시네마 (영화 예매)", listOf("https://www.lottecinema.co.kr", "https://lottecinema.co.kr"), "https://www.lottecinema.co.kr/NLCMW/Ticketing"),
        Site("CGV", "CGV (영화 예매)", listOf("https://cgv.co.kr", "https://www.cgv.co.kr", "https://m.cgv.co.kr"), "https://cgv.co.kr/"),
    )

    /**
     * Throws NoSuchElementException when no site has the given chain.
     */
    fun site(chain: String) = SITES.first { it.chain == chain }

    /** 저장된 로그인 쿠키 이름 중 하나라도 사이트 호스트의 쿠키에 있으면 로그인 상태로 본다. */
    fun isOn(ctx: Context, s: Site): Boolean {
        // Missing or malformed stored JSON, or no array under this siteName, yields false.
        val arr: JSONArray = runCatching {
            JSONObject(ctx.getSharedPreferences("kimchi_prefs", Context.MODE_PRIVATE)
                .getString("login_keys", "{}")!!).optJSONArray(s.siteName)
        }.getOrNull() ?: return false
        val keys = (0 until arr.length()).map { arr.getString(it) }
        val cm = CookieManager.getInstance()
        // Collects cookie names from every host's "name=value; name=value" header. A failing or
        // null lookup counts as no cookies.
        val names = s.hosts.flatMap { runCatching { cm.getCookie(it) ?: "" }.getOrDefault("").split(";") }
            .map { it.substringBefore("=").trim() }.toSet()
        // An empty key array always gives false.
        return keys.any { it in names }
    }
}
