/*
 * Decides whether a URL needs a sign-in that the WebView cookie store lacks. check takes the first
 * gate whose pattern occurs anywhere in the URL and joins the cookies from that gate's hosts. It
 * returns null when any key cookie is present, and otherwise returns a message telling the
 * assistant to stop and ask the user to sign in.
 */
package com.dalvodex.kimchi

import android.webkit.CookieManager

/**
 * 로그인이 필요한 사이트의 URL이면 해당 서비스의 로그인 쿠키가 있는지 확인한다.
 * 키 쿠키가 하나라도 있으면 통과, 없으면 사용자에게 로그인을 요청하라는 안내문을 돌려준다.
 */
object LoginGate {
    private data class G(
        val name: String,
        val url: Regex,
        val cookieHosts: List<String>,
        val keys: List<String>
    )

    /**
     * Order matters, because check uses only the first gate whose pattern matches.
     */
    private val GATES = listOf(
        G("네이버 메일", Regex("mail\\.naver\\.com"),
            listOf("https://naver.com", "https://www.naver.com"), listOf("NID_AUT")),
        G("네이버 페이·주문", Regex("pay\\.naver\\.com|order\\.pay\\.naver"),
            listOf("https://naver.com"), listOf("NID_AUT")),
        G("지메일", Regex("mail\\.google\\.com"),
            listOf("https://google.com", "https://mail.google.com", "https://accounts.google.com"),
            listOf("SID", "__Secure-1PSID")),
        G("쿠팡 주문목록", Regex("mc\\.coupang\\.com/ssr/mobile/order|cart\\.coupang\\.com"),
            listOf("https://coupang.com", "https://www.coupang.com"), listOf("CT_AT")),
        G("노션", Regex("notion\\.so/new|app\\.notion\\.com"),
            listOf("https://app.notion.com", "https://www.notion.so"), listOf("token_v2")));

    /** 막혔으면 사유, 정상(로그인 됨/대상 아님)이면 null. */
    fun check(url: String): String? {
        val g = GATES.firstOrNull { it.url.containsMatchIn(url) } ?: return null
        val cm = CookieManager.getInstance()
        // A host whose lookup returns null or throws contributes an empty string to the joined
        // cookie text.
        val cs = g.cookieHosts.joinToString(";") { h -> runCatching { cm.getCookie(h) ?: "" }.getOrDefault("") }
        // This is a plain substring test on "key=". Because "SID=" also occurs inside
        // "__Secure-1PSID=", either cookie satisfies the Gmail gate.
        if (g.keys.any { cs.contains("$it=") }) return null
        return "${g.name} 로그인이 안 돼 있음 → 접속하지 않았음. 사용자에게 '${g.name} 로그인이 안 돼 있어요. 🔗 연결에서 로그인해 주세요'라고만 짧게 말하고 멈출 것(다른 사이트로 대신 찾지 말 것)"
    }
}
