/*
 * Reads scripts from the app's js asset folder once, caches them, and runs them in the page
 * through Browser.evalJs. It also quotes strings for embedding in scripts, reads the current URL,
 * checks Browser.publishAllowed for user confirmation, and opens an editing block on pages whose
 * address contains 'notion.'.
 */
package com.dalvodex.kimchi.tools.content

import android.content.Context
import com.dalvodex.kimchi.Browser
import org.json.JSONObject

// assets/js/ 의 스크립트를 읽어 두고(캐시) 브라우저에서 실행하는 도우미.
object ContentJs {
    /**
     * Keyed by file name and touched only inside synchronized(cache), so concurrent loads of the
     * same file read the asset once.
     */
    private val cache = HashMap<String, String>()

    fun load(ctx: Context, file: String): String = synchronized(cache) {
        cache.getOrPut(file) {
            // If the asset is missing, open throws and nothing is cached, so the next call tries
            // again.
            ctx.assets.open("js/$file").bufferedReader().use { it.readText() }
        }
    }

    /** js/<file> 본문을 함수로 보고 args 를 JSON 으로 넘겨 실행한다. */
    fun call(ctx: Context, file: String, args: JSONObject = JSONObject()): String =
        Browser.evalJs(load(ctx, file).trim().trimEnd(';') + "($args)")

    /** assets/js/editor.js 를 먼저 실행한 뒤 expr 을 실행한다. */
    fun editor(ctx: Context, expr: String): String {
        // editor.js is evaluated again on every call, before expr runs, so that anything it
        // defines exists when expr is evaluated.
        Browser.evalJs(load(ctx, "editor.js"))
        return Browser.evalJs(expr)
    }

    /** 자바스크립트 문자열 값을 Json 표준 방식으로 감싼다(따옴표·역슬래시 이스케이프). */
    fun q(s: String): String = JSONObject.quote(s)

    /** 지금 페이지 주소(location.href)를 읽는다. */
    fun url(): String = Browser.evalJs("location.href")

    /** Browser 의 발행 허용 값이 양수면 사용자가 확인한 것으로 본다. */
    fun confirmed(): Boolean = Browser.publishAllowed > 0

    // 노션 페이지에 편집 칸이 없으면 화면을 띄우고 본문 편집 칸을 눌러 연다
    fun notionFocus() {
        // 노션에 있지 않거나 편집 칸이 이미 떠 있으면 손대지 않는다
        if (!url().contains("notion.")) return
        // A result that is empty or not a number counts as 0 and is treated as not being in the
        // editor.
        val onEditor = (Browser.evalJs("document.querySelectorAll('.notion-frame [contenteditable=true]').length")
            .toIntOrNull() ?: 0) > 0
        if (onEditor) return
        // 브라우저 화면을 앞으로 띄운다
        com.dalvodex.kimchi.Browser.showNow()
        // The pause lets the browser screen come forward before the element is tapped.
        Thread.sleep(600)
        // 본문의 마지막 편집 칸(없으면 제목 칸)을 누른다
        com.dalvodex.kimchi.Browser.tapElement("(function(){var c=[].slice.call(document.querySelectorAll('.notion-page-content .whenFocusedEditable'));return c.length?c[c.length-1]:document.querySelector('.notion-frame h1.whenFocusedEditable, .notion-frame .whenFocusedEditable')})()")
        // This gives the page time to focus the tapped block before the caller continues.
        Thread.sleep(700)
    }

    /**
     * Fixed reply telling the agent to show the draft with show_draft and wait for the user's
     * approval before trying again.
     */
    const val NEED_OK = "아직 사용자 확인 전이라 쓰지 않음. 먼저 show_draft 로 초안 카드를 보여 주고, 사용자가 '올리기'를 누르거나 '올릴까요?'에 '응'이라고 한 뒤에 다시 할 것"
}
