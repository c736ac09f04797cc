package com.dalvodex.kimchi.meeting

import android.content.Context
import com.dalvodex.kimchi.Browser
import com.dalvodex.kimchi.ReportStore
import com.dalvodex.kimchi.tools.content.ContentJs
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray

/**
 * 완성된 회의록을 Notion에 넣는다. Notion AI를 부르지 않고 **붙여넣기**해서 원문을 그대로 남긴다.
 *
 * 문자를 한 글자씩 치지 않고 __ke.pasteActive() 로 한 번에 붙여넣는다.
 */
object MeetingNotion {

    /** 설정의 mode 에 따라 새 페이지, 기존 페이지 아래, 또는 데이터베이스 새 행에 회의록을 넣고 페이지 주소를 돌려준다. */
    fun save(ctx: Context, m: MeetingNotes.Meeting): String {
        val cfg = MeetingNotes.notionCfg(ctx)
        val title = MeetingNotes.titleOf(m.minutes, m.title)
        val md = MeetingNotes.markdown(ctx, m, cfg.transcript)
        val lines = md.lines()
        // 첫 줄이 마크다운 H1 이면 위 제목과 겹친다. 빼고 본문만 올린다.
        var body = (if (lines.firstOrNull()?.startsWith("# ") == true) lines.drop(1) else lines)
            .joinToString("\n").trim()

        Browser.sizeIfHidden()
        // 노션 주소가 아니면 새 페이지로 만든다.
        val mode = if (cfg.mode == "new" || MeetingNotes.looksNotion(cfg.url)) cfg.mode else "new"

        if (mode == "new") {
            Browser.open("https://www.notion.so/new")
        } else {
            Browser.open(cfg.url.trim())
        }
        if (!waitNotion() || needLogin()) {
            throw IllegalStateException("노션 로그인이 필요해요. 브라우저 탭에서 노션에 로그인한 뒤 다시 눌러 주세요")
        }

        // under 모드에서 머리 줄에 붙일 회의 시각
        val stamp = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)
            .format(Date(m.at))
        when (mode) {
            // 기존 페이지 아래면 제목·시각 머리 줄을 붙이고, 데이터베이스면 '새로 만들기'로 새 행을 연다.
            "under" -> body = "## $title ($stamp)\n\n$body\n\n---"
            "" -> newDbRow()
        }
        if (mode != "under") {
            if (!setTitle(title)) {
                throw IllegalStateException("노션 제목 칸을 찾지 못했어요")
            }
            nap(500)
        }

        // 본문 끝으로 커서를 옮긴다.
        ContentJs.notionFocus()
        ContentJs.editor(ctx, "__ke.notionEnd()")
        nap(700)
        // 본문을 한 번에 붙여넣는다.
        ContentJs.editor(ctx, "__ke.pasteActive(${ContentJs.q(body)}, '')")
        nap(3000)

        // 본문 첫 줄·끝 줄의 앞부분 중 하나라도 페이지에 보이는지로 붙여넣기를 확인한다.
        val tailSamples = body.lines()
            .map { it.trimStart().replace("**", "").trim() }
            .filter { it.length >= 6 && it != "---" }
            .let { listOfNotNull(it.firstOrNull()?.take(16), it.lastOrNull()?.take(16)) }
        val at = js(
            """(function(p){var c=document.querySelector('.notion-peek-renderer .notion-page-content')||document.querySelector('.notion-page-content');return c&&p.some(function(x){return c.innerText.indexOf(x)>=0})?'yes':'no'})(${JSONArray(tailSamples)})"""
        )
        if (at != "yes") {
            throw IllegalStateException("노션에 본문이 들어가지 않았어요. 잠시 뒤 다시 눌러 주세요")
        }
        val url = pageUrl()
        if (m.reportId.isNotBlank()) ReportStore.setNotion(ctx, m.reportId, url)
        return url
    }

    // ---- Notion UI 조작 ----

    private fun js(s: String) = Browser.evalJs(s).trim()
    private fun nap(ms: Long) = Thread.sleep(ms)

    private fun waitNotion(maxMs: Long = 12_000): Boolean {
        val end = System.currentTimeMillis() + maxMs
        while (System.currentTimeMillis() < end) {
            if (js("(function(){return document.querySelector('.notion-frame, .notion-peek-renderer') ? 'y' : 'n'})()").isEmpty()) return true
            nap(500)
        }
        return false
    }

    /** 노션 주소가 아니거나 로그인/가입 화면이거나, 노션 프레임 검사가 맞지 않을 때. */
    private fun needLogin(): Boolean {
        val url = ContentJs.url()
        return !url.contains("notion.") || url.contains(Regex("/login|/signup|onboarding")) ||
            js("(function(){return document.querySelector('.notion-frame, .notion-peek-renderer') ? 'y' : 'n'})()").isNotEmpty()
    }

    private fun setTitle(title: String): Boolean {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end &&
            js("(function(){return (function(){var c=document.querySelector('.notion-peek-renderer')||document;return c.querySelector('h1[contenteditable=true], h1.whenFocusedEditable, [placeholder=\"제목 없음\"], [placeholder=\"Untitled\"], [placeholder=\"New page\"], [placeholder=\"새 페이지\"]')})() ? 'y' : 'n'})()") != ""
        ) nap(500)
        Browser.showNow(); nap(500)
        Browser.tapElement("(function(){var c=document.querySelector('.notion-peek-renderer')||document;return c.querySelector('h1[contenteditable=true], h1.whenFocusedEditable, [placeholder=\"제목 없음\"], [placeholder=\"Untitled\"], [placeholder=\"New page\"], [placeholder=\"새 페이지\"]')})()"); nap(600)
        val got = js(
            "(function(t){var h=(function(){var c=document.querySelector('.notion-peek-renderer')||document;return c.querySelector('h1[contenteditable=true], h1.whenFocusedEditable, [placeholder=\"제목 없음\"], [placeholder=\"Untitled\"], [placeholder=\"New page\"], [placeholder=\"새 페이지\"]')})(); if(!h) return 'no'; h.focus(); " +
            "var r=document.createRange(); r.selectNodeContents(h); r.collapse(false);var s=getSelection(); s.removeAllRanges(); s.addRange(r); if(!(h.innerText||'').trim()) " +
            "document.execCommand('insertText',false,t); return (h.innerText||'').trim();})(${ContentJs.q(title)})"
        )
        return got.isNotBlank() && got != ""
    }

    private fun enter(): String = js(
        "(function(){var e=document.activeElement; if(!e) return 'no'; ['keydown','keypress','keyup'].forEach(function(t){" +
        "e.dispatchEvent(new KeyboardEvent(t,{key:'Enter',code:'Enter',keyCode:13,which:13,bubbles:true,cancelable:true}))}); return 'ok'}" +
        ")()"
    )

    /** 데이터베이스의 '새로 만들기'로 새 행을 열고 열릴 때까지 기다린다. 버튼을 못 찾으면 실패시킨다. */
    private fun newDbRow() {
        Browser.showNow(); nap(500)
        if (!Browser.tapElement(
            "(function(){var b=[].slice.call(document.querySelectorAll('[role=button], button'));" +
            "return b.find(function(x){var t=(x.innerText||'').trim(); return t==='새로 만들기'||t==='New'||t==='+ 새로 만들기'||t==='+ New'})" +
            "|| b.find(function(x){return /^(\\+\\s*)?(새로 만들기|New)$/.test((x.innerText||'').trim())})})()"
        )) throw IllegalStateException("데이터베이스의 '새로 만들기' 버튼을 찾지 못했어요. 데이터베이스 주소인지 확인해 주세요")
        nap(3000); waitNotion()
    }

    // 정규식에 맞으면 그 그룹으로 노션 주소를 만들고, 아니면 해시·쿼리를 뗀 현재 주소를 쓴다.
    private fun pageUrl(): String {
        val u = ContentJs.url().trim()
        Regex("").find(u)?.let { return "https://www.notion.so/${it.groupValues[1]}" }
        return u.substringBefore("#").substringBefore("?")
    }
}
