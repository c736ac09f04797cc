/*
 * Scrolls the current browser page down, waits, then runs content_list.js through ContentJs to
 * pull out the posts listed on screen, and returns that script's result string unchanged. The
 * agent's max and kind arguments are normalised into the JSON options passed to the script.
 */
package com.dalvodex.kimchi.tools.content

import com.dalvodex.kimchi.Browser
import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.tools.AgentTool
import com.dalvodex.kimchi.tools.ToolEnv
import com.dalvodex.kimchi.tools.ToolKit
import com.dalvodex.kimchi.tools.ToolText
import org.json.JSONArray
import org.json.JSONObject

/** 현재 화면의 글 목록 읽기 (블로그·카페 검색 결과, 인스타 게시물, 이웃 새 글 등). */
class ContentListTool : AgentTool {
    override val name = "content_list"
    override fun schema() = ToolKit.fn(name,
        "지금 브라우저 화면의 글 목록 뽑기(블로그·카페 검색 결과, 이웃 새 글, 내 블로그 글 목록, " +
            "카페 글 목록, 인스타 게시물, 노션 검색): 제목·요약·글쓴이·시간·사진·주소·공감/댓글 수. " +
            "결과는 show_links 카드로",
        JSONObject()
            .put("kind", JSONObject().put("type", "string").put("enum", JSONArray(listOf("blog", "cafe", "insta", "notion", "any"))).put("description", "이 종류 글만(검색 결과에 섞여 있을 때)"))
            .put("max", JSONObject().put("type", "integer").put("description", "최대 개수(기본 15)")),
        emptyList())

    override fun label(a: JSONObject) = "📝 " + ToolText.t(R.string.t_lb_054)
    override fun run(env: ToolEnv, a: JSONObject): String {
        // The page is scrolled 1.5 viewport heights before extraction, and the 800 ms sleep below
        // gives it time to settle before the script reads it.
        Browser.evalJs("(function(){window.scrollBy(0, window.innerHeight*1.5);return 'ok'})()")
        Thread.sleep(800)
        // max is clamped to 1..30, so 50 becomes 30, 0 becomes 1 and a missing value gives 15;
        // kind turns into null for blank or "any", so only a specific type filters the list.
        return ContentJs.call(env.ctx, "content_list.js", JSONObject()
            .put("max", a.optInt("max", 15).coerceIn(1, 30))
            // 값이 null 이면 "kind" 키는 들어가지 않는다
            .put("kind", a.optString("kind").takeIf { !it.isNullOrBlank() && it != "any" }))
    }
}
