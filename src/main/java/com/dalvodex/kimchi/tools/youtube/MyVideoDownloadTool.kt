/*
 * Drives the shared in-app browser through YouTube Studio to download one of the user's own
 * videos, or to list the channel's videos when no video is given. run gets an 11-character ID from
 * idOf and opens that video's Studio edit page. It polls the page for a denial text or an editor
 * element, then opens the overflow menu. If the download item has a link, WebDownload starts it;
 * if the item is only clicked, no download is started here. It then polls WebDownload.last, shared
 * with other downloads, for a finished result no older than the start, and attaches it.
 */
package com.dalvodex.kimchi.tools.youtube

import com.dalvodex.kimchi.Browser
import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.phone.Attachments
import com.dalvodex.kimchi.phone.MediaEditorActivity
import com.dalvodex.kimchi.phone.WebDownload
import com.dalvodex.kimchi.tools.AgentTool
import com.dalvodex.kimchi.tools.ToolEnv
import com.dalvodex.kimchi.tools.ToolKit
import com.dalvodex.kimchi.tools.ToolText
import com.dalvodex.kimchi.tools.phone.PhoneToolKit
import org.json.JSONObject

class MyVideoDownloadTool : AgentTool {
    override val name = "my_video_download"
    override fun schema(): JSONObject = ToolKit.fn(name,
        "⬇️ 내 유튜브 채널 영상 받기(유튜브 스튜디오 공식 다운로드) → 갤러리 Movies/Kimchi + 📎 첨부. 받은 뒤 video_edit 로 자르기·자막·속도 편집. video 를 비우면 내 채널 영상 목록(제목·ID)을 돌려준다. 남의 영상은 이 도구로 안 열림 — video_download 로 받기(개인 감상용)",
        JSONObject()
            .put("video", ToolKit.s("영상 ID 또는 주소(watch?v=…, youtu.be/…, shorts/…, studio …/video/ID). 비우면 목록"))
            .put("open_editor", PhoneToolKit.b("받은 뒤 김치 편집기 화면 열기")),
        emptyList())

    override fun label(a: JSONObject): String {
        val v = a.optString("video")
        return if (v.isBlank()) "📼 " + ToolText.t(R.string.t_lb_064)
        else "⬇️ " + ToolText.t(R.string.t_lb_065)
    }

    /**
     * Returns the input when it is exactly 11 word or dash characters, else the 11 characters
     * after v=, youtu.be/, shorts/, /video/, /live/ or embed/, else null; e.g.
     * youtu.be/abcdefghijk?t=3 gives abcdefghijk.
     */
    internal fun idOf(v: String): String? {
        val s = v.trim()
        if (s.matches(Regex("^[\\w-]{11}\$"))) return s
        return Regex("(?:v=|youtu\\.be/|shorts/|/video/|/live/|embed/)([\\w-]{11})")
            .find(s)?.groupValues?.get(1)
    }

    override fun run(env: ToolEnv, a: JSONObject): String {
        val v = a.optString("video")
        if (v.isBlank()) return list()
        val id = idOf(v) ?: return "영상 ID를 알 수 없음: $v"
        // The edit page doubles as the ownership check below, and landing on a Google sign-in URL
        // is treated as not logged in.
        Browser.open("https://studio.youtube.com/video/$id/edit")
        val u = Browser.currentUrl()
        if (u.contains("accounts.google") || u.contains("ServiceLogin")) return "유튜브(구글) 로그인이 안 되어 있음. 받지 말고 '🔗 연결에서 유튜브에 로그인해 주세요'라고만 답할 것"
        // 에러 문구가 보이면 즉시 거절, 편집 화면이 뜨면 대기 종료
        var ok = false
        // Up to 30 polls 700 ms apart, about 21 seconds; with no verdict by then, the failure
        // message below is returned.
        for (attempt in 0 until 30) {
            val st = Browser.evalJs("(function(){var t=document.body?document.body.innerText:'';if(/권한이 없|접근할 수 없|찾을 수 없|isn.t available|don.t have permission|not found/i.test(t))return 'deny';return document.querySelector('ytcp-video-metadata-editor,#textbox,ytcp-video-details-section')?'ok':''})()")
            if (st == "deny") return "이 영상은 내 채널 영상이 아니라 스튜디오에서 열리지 않음. video_download(url) 로 다시 받을 것(개인 감상용, 다시 올리기 안 됨)"
            if (st == "ok") { ok = true; break }
            Thread.sleep(700)
        }
        if (!ok) return "스튜디오 편집 화면이 열리지 않음(로그인한 계정의 채널 영상인지 확인 필요) · 지금 주소 ${Browser.currentUrl()}"
        // last is cleared so that only a result from this run is picked up, and quiet is reset in
        // the finally block on every exit, early returns included.
        WebDownload.quiet = true; WebDownload.last = null
        try {
            // t0 is the start mark: results stamped before it are ignored, and the 10-minute
            // deadline counts from it.
            val t0 = System.currentTimeMillis()
            // ⋮(작업) 메뉴 열기
            val menu = Browser.evalJs("""(function(){
              var q=['#overflow-menu-button','ytcp-icon-button#overflow-menu-button','[aria-label="옵션"]','[aria-label="Options"]','[aria-label="더보기"]','[aria-label*="작업"]'];
              for(var i=0;i<q.length;i++){var e=document.querySelector(q[i]); if(e&&e.getBoundingClientRect().width>0){e.click();return 'menu'}}
              return ''})()""")
            if (menu != "menu") return "스튜디오에서 옵션(⋮) 버튼을 찾지 못함"
            // Waits for the opened menu to render before it is searched.
            Thread.sleep(1200)
            // 다운로드 항목 찾기: 링크가 있으면 주소를 돌려주고, 없으면 항목을 누른다
            val dl = Browser.evalJs("""(function(){
              var a=document.querySelector('a[href*="download_my_video"]'); if(a) return a.href;
              var els=document.querySelectorAll('tp-yt-paper-item,[role=menuitem],[role=option]');
              for(var i=0;i<els.length;i++){var e=els[i],t=(e.innerText||'').trim(); if(/^(오프라인 저장|다운로드|Download)${'$'}/i.test(t)&&e.getBoundingClientRect().width>0){var x=e.closest('a')||e.querySelector('a'); if(x&&x.href) return x.href; e.click(); return 'clicked'}}
              return ''})()""")
            // dl holds a link when the matched item is or contains one, 'clicked' when the item
            // was only clicked, and is blank when nothing matched.
            if (dl.isBlank()) return "옵션 메뉴에 '오프라인 저장(다운로드)'이 없음(스튜디오가 처리 중이거나 다운로드가 막힌 영상)"
            // Sends Escape to close the menu; the trailing 1 gives the script a return value.
            Browser.evalJs("document.dispatchEvent(new KeyboardEvent('keydown',{key:'Escape'}));1")
            // After 'clicked' nothing is started here, and the loop below only waits for whatever
            // result WebDownload records.
            if (dl.startsWith("https://")) WebDownload.start(env.ctx, dl, Browser.userAgent(), null, "video/mp4")
            val deadline = t0 + 600_000
            while (System.currentTimeMillis() < deadline) {
                val r = WebDownload.last
                // A result counts only if it is stamped at or after t0 and nothing is still
                // running; a null uri marks a failed download, and its message is returned.
                if (r != null && r.at >= t0 && !WebDownload.running) {
                    val uri = r.uri ?: return r.message
                    val att = Attachments.fromUris(env.ctx, listOf(uri))
                    PhoneToolKit.attsCard(env, "⬇️ " + ToolText.t(R.string.t_pc_dl_mine), att, r.message.removePrefix("✅ "))
                    // A failure to open the editor is swallowed, so a finished download still
                    // reports success.
                    if (a.optBoolean("open_editor")) runCatching { MediaEditorActivity.open(env.ctx, uri.toString(), true) }
                    return "${r.message} · ${r.name} · $uri (📎 첨부됨, video_edit source=attached 로 편집)"
                }
                Thread.sleep(800)
            }
            // Reached after 10 minutes: a download still running is reported as a large file,
            // otherwise as one that never began.
            return if (WebDownload.running) "아직 받는 중(큰 영상). 끝나면 갤러리 Kimchi 폴더에 생김" else "다운로드가 시작되지 않음"
        } finally { WebDownload.quiet = false }
    }

    /**
     * Reads the channel ID from the Studio URL, then collects rows from the uploads, Shorts and
     * live tabs in that order.
     */
    private fun list(): String {
        Browser.open("https://studio.youtube.com/")
        val u = Browser.currentUrl()
        if (u.contains("accounts.google") || u.contains("ServiceLogin")) return "유튜브(구글) 로그인이 안 되어 있음. '🔗 연결에서 유튜브에 로그인해 주세요'라고만 답할 것"
        // 채널 ID: 주소에 /channel/UC… 가 없으면 잠깐 기다린 뒤 한 번 더 확인
        var cid = Regex("/channel/(UC[\\w-]+)").find(u)?.groupValues?.get(1)
        // The URL may not contain /channel/UC… yet, so it is checked once more after 2.5 seconds.
        if (cid == null) { Thread.sleep(2500); cid = Regex("/channel/(UC[\\w-]+)").find(Browser.currentUrl())?.groupValues?.get(1) }
        if (cid == null) return "스튜디오 채널을 찾지 못함(이 계정에 유튜브 채널이 없을 수 있음) · ${Browser.currentUrl()}"
        val parts = ArrayList<String>()
        // 동영상·Shorts·라이브 탭을 차례로 읽기
        for ((key, label) in listOf("upload" to "동영상", "short" to "Shorts", "live" to "라이브")) {
            Browser.open("https://studio.youtube.com/channel/$cid/videos/$key")
            val block = readRows()
            if (block.isNotBlank()) parts.add("[$label]\n$block")
        }
        if (parts.isEmpty()) return "내 채널에 올린 영상이 없거나 목록을 읽지 못함"
        return "내 채널 영상(ID · 제목):\n" + parts.joinToString("\n") + "\n→ my_video_download(video=ID) 로 받기"
    }

    /**
     * 스튜디오 목록 화면에서 /video/ 링크가 있는 행의 ID와 제목(최대 30개)을 읽는다.
     * 제목이 빈 행은 건너뛴다.
     */
    private fun readRows(): String {
        // Each pass keeps the first line of the title cell, cut to 60 characters, and skips IDs
        // already seen, so a row holding several /video/ links is listed once.
        var block = ""
        // 최대 8회, 800ms 간격으로 다시 읽기. 빈 채널 문구가 보이면 바로 끝낸다.
        repeat(8) {
            block = Browser.evalJs("""(function(){var seen={},o=[];
              document.querySelectorAll('a[href*="/video/"]').forEach(function(e){var m=e.getAttribute('href').match(/\/video\/([\w-]{11})/); if(!m||seen[m[1]])return;
                var row=e.closest('ytcp-video-row')||e; var t=((row.querySelector('#video-title')||e).innerText||'').trim().split('\n')[0];
                if(!t)return; seen[m[1]]=1; o.push(m[1]+' · '+t.slice(0,60))});
              return o.slice(0,30).join('\n')})()""")
            if (block.isNotBlank()) return block
            // 빈 결과 — 콘텐츠 없음 문구면 즉시 종료, 아니면 행이 아직 로딩 중일 수 있으니 잠깐 쉬고 재시도.
            if (Browser.evalJs("/\uCF58\uD150\uCE20\uAC00 \uC5C6\uC2B5\uB2C8\uB2E4|No content/.test(document.body.innerText)") == "true") return ""
            Thread.sleep(800)
        }
        // Reached only when all 8 passes came back blank, so this is always an empty result.
        return block
    }
}
