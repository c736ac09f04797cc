package com.dalvodex.kimchi

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

// 웹 페이지를 텍스트로 가져오는 도구. 브라우저로 열거나, 못 쓰면 평범한 GET로 받아 본문만 추려요.
internal object WebText {

    private const val ua =
        "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/130 Mobile Safari/537.36"
    private val http = OkHttpClient.Builder()
        .callTimeout(20, TimeUnit.SECONDS)
        .followRedirects(true)
        .build()

    // 원시 HTTP 본문
    fun raw(url: String): String {
        http.newCall(
            Request.Builder().url(url).header("User-Agent", ua).build()
        ).execute().use { return it.body?.string().orEmpty() }
    }

    // 실제 브라우저로 열어 정제한 텍스트. mainOnly=검색결과 본문만.
    // 브라우저를 못 쓰면(헤드리스/세션 점유/예외) 평범한 GET로.
    fun fetch(url: String, mainOnly: Boolean = false): String {
        if (!Browser.headless && (url.startsWith("https://") || url.startsWith("http://"))) {
            val bound = CommandSession.bound
            if (bound == null || bound.tryAcquire()) {
                val b = try { Browser.open(url) } catch (e: Throwable) { null }
                // A browser result is capped at 6000 chars, while GET text is capped at 5000.
                if (!b.isNullOrBlank()) return b.take(6000)
            }
        }
        http.newCall(
            Request.Builder().url(url).header("User-Agent", ua)
                .header("Accept-Language", "ko-KR").build()
        ).execute().use { r ->
            val html = r.body?.string().orEmpty()
            val sliced = if (mainOnly) {
                // 검색결과: 본문 영역이 시작하는 곳부터 잘라요
                val i = listOf("id=\"main_pack\"", "id=\"ct\"", "class=\"api_subject_bx")
                    .map { html.indexOf(it) }.filter { it > 0 }.minOrNull()
                if (i != null) html.substring(i) else html
            } else html
            // 태그/스타일 제거한뒤 텍스트 추출
            val text = htmlToText(sliced).take(5000)
            // When stripping leaves nothing, the HTTP status code is reported in a placeholder
            // instead of an empty string.
            return text.ifEmpty { "빈 페이지(${r.code})" }
        }
    }

    private fun htmlToText(html: String): String {
        // Whole script/style/noscript/svg blocks go first, so their contents never reach the
        // generic tag strip below as text.
        var body = html.replace(Regex("(?is)<(script|style|noscript|svg)[^>]*>.*?</\\1>"), " ")
        // Break and block-closing tags become newlines before the other tags become spaces, so
        // line structure survives.
        body = body.replace(Regex("(?i)<br\\s*/?>|</(p|div|li|h\\d|tr)>"), "\n")
        body = body.replace(Regex("<[^>]+>"), " ")
        body = body.replace("&nbsp;", " ").replace("&amp;", "&").replace("&lt;", "<")
            .replace("&gt;", ">").replace("&quot;", "\"")
        // Runs of spaces and tabs collapse to one space, and blank-line runs collapse to a single
        // newline.
        body = body.replace(Regex("[ \\t]+"), " ").replace(Regex("\\n\\s*\\n+"), "\n")
        return body.trim()
    }
}
