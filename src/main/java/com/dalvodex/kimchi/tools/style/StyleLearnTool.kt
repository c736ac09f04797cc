/*
 * Collects the user's own Threads posts by driving the shared Browser and turns them into a stored
 * writing-style guide. The handle comes from the argument, or is scraped from the logged-in home
 * page with FIND_ME. The tool then opens that profile and alternates COLLECT with scrolling until
 * it has 40 distinct texts or has made 8 passes. The numbered texts go to Agent.text with style
 * instructions. The resulting guide and four sample posts are saved through WritingStyle under the
 * "threads" key. Missing login, too few posts and a failed or empty analysis all return a message
 * string for the calling agent.
 */
package com.dalvodex.kimchi.tools.style

import com.dalvodex.kimchi.Agent
import com.dalvodex.kimchi.Browser
import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.WritingStyle
import com.dalvodex.kimchi.tools.AgentTool
import com.dalvodex.kimchi.tools.ToolEnv
import com.dalvodex.kimchi.tools.ToolKit
import com.dalvodex.kimchi.tools.ToolText
import org.json.JSONArray
import org.json.JSONObject

/**
 * 스레드 프로필에서 내가 직접 쓴 글을 모아, 그 글의 문체 안내를 만들어 플랫폼("threads")별로 저장한다.
 */
class StyleLearnTool : AgentTool {
    override val name = "style_learn"

    override fun label(a: JSONObject) = if (a.optBoolean("forget"))
        "📝 ${ToolText.t(R.string.t_lb_060)}" else "📝 ${ToolText.t(R.string.t_lb_061)}"

    override fun schema() = ToolKit.fn(
        name,
        "📝 내 문체 학습: 내 스레드 프로필의 글을 모아(최대 40개) 말투·문장 길이·줄바꿈·이모지·해시태그·자주 쓰는 표현을 배워 저장한다. " +
                "이후 스레드·인스타·블로그·댓글 초안은 이 문체로 쓴다. '내 문체 배워', '내 말투로 써줘'(아직 안 배웠으면) 때 쓴다. " +
                "handle 을 모르면 비워 두면 내 프로필을 찾는다. 1분쯤 걸린다",
        JSONObject()
            .put("platform", JSONObject().put("type", "string").put("enum", JSONArray(listOf("threads"))))
            .put("handle", ToolKit.s("내 스레드 아이디(@ 빼고, 모르면 비움)"))
            .put("forget", JSONObject().put("type", "boolean").put("description", "true=배운 문체 지우기")),
        emptyList(),
    )

    override fun run(env: ToolEnv, a: JSONObject): String {
        // With forget set, the stored style is cleared and no browsing happens.
        if (a.optBoolean("forget")) { WritingStyle.clear(env.ctx, "threads"); return "스레드 문체를 지웠음" }

        val me = a.optString("handle").trim().removePrefix("@")
            .ifEmpty {
                Browser.open("https://www.threads.com/"); Thread.sleep(1_500)
                // Stripping quotes and spaces unwraps a quoted evalJs result, and both an empty
                // string and the literal "null" count as not found.
                Browser.evalJs(FIND_ME).trim('"', ' ').takeIf { it.isNotEmpty() && it != "null" }
                    ?: return "스레드에 로그인돼 있지 않거나 내 프로필을 못 찾았음. 사용자에게 🔗 연결 → 🧵 스레드에서 로그인하거나 아이디를 알려 달라고 할 것"
            }

        Browser.open("https://www.threads.com/@$me"); Thread.sleep(1_500)
        // 아이디를 JS 문자열 리터럴 안에 넣으므로 escape 한다
        val meJs = me.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r")
            .replace("\u2028", "\\u2028").replace("\u2029", "\\u2029")
        // A set drops posts that are read again after scrolling, since earlier posts usually stay
        // on screen.
        val texts = mutableSetOf<String>()
        for (attempt in 1..8) {
            Browser.status("📝 ${ToolText.t(R.string.t_bs_posts, texts.size)}")
            // A result that fails to parse as a JSON array becomes an empty batch, so the loop
            // keeps scrolling.
            val raw = runCatching { JSONArray(Browser.evalJs(COLLECT.replace("__ME__", meJs))) }.getOrDefault(JSONArray())
            for (i in 0 until raw.length()) raw.optString(i).trim().takeIf { it.length >= 6 }?.let { texts += it }
            // The set can pass 40 within one batch, and the take(40) below trims it.
            if (texts.size >= 40) break
            Browser.evalJs("(function(){window.scrollBy(0, window.innerHeight*1.8);return 'ok'})()")
            Thread.sleep(1_300)
        }
        if (texts.size < 3) return "내 글을 ${texts.size}개밖에 못 모았음(글이 적거나 화면을 못 읽음). 사용자에게 글이 더 있는지, 로그인됐는지 확인할 것"

        // mutableSetOf keeps insertion order, so the first 40 posts collected are kept.
        val samples = texts.toList().take(40)
        val input = JSONArray().put(JSONObject().put("role", "user").put("content", JSONArray()
            .put(JSONObject().put("type", "input_text").put("text",
                samples.mapIndexed { i, t -> "[글 ${i + 1}]\n$t" }.joinToString("\n\n").take(14_000)))))

        val guide = runCatching { Agent(env.ctx, env.store).text(
            "아래는 한 사람이 스레드에 직접 쓴 글들이다. 이 사람이 쓴 것처럼 새 글을 쓸 수 있게 '문체 안내'를 한국어로 만든다.\n" +
            "항목별로 짧게(전체 1,200자 안): 말투(반말/존댓말·어미 예: ~함, ~했음, ~요), 글 길이·문단·줄바꿈 습관, 첫 문장 여는 방식, 마무리 방식,\n" +
            "이모지·기호·ㅋㅋ 사용, 해시태그·멘션 습관, 자주 쓰는 단어·표현(실제 예 5개), 주로 쓰는 주제, 피하는 것(안 쓰는 말투·표현).\n" +
            "지어내지 말고 글에 실제로 있는 것만. 개인정보(전화·주소·실명)는 적지 않는다.",
            input) }.getOrElse { return "문체 분석 실패: ${it.message}" }
        if (guide.isBlank()) return "문체 분석 결과가 비었음"

        // Example posts are the four with length nearest 120; for lengths 100, 130 and 200 the
        // distances are 20, 10 and 80, so 130 comes first.
        WritingStyle.save(env.ctx, "threads", guide, samples.sortedBy { kotlin.math.abs(it.length - 120) }.take(4), samples.size)
        return "스레드 글 ${samples.size}개로 문체를 배워 저장했음(@$me). 아래 안내를 사용자에게 짧게 요약해 보여 줄 것(show_info 권장):\n$guide"
    }

    companion object {
        /**
         * Returns the path of the first "/@" link whose own aria-label, or its first svg's label,
         * matches the profile wording, cut at the first "/", "?" or "#", or an empty string.
         */
        private val FIND_ME = """(function(){
  var a=[].find.call(document.querySelectorAll('a[href^="/@"]'),function(x){
    var l=(x.getAttribute('aria-label')||'')+' '+((x.querySelector('svg')||{}).getAttribute?x.querySelector('svg').getAttribute('aria-label')||'':'');
    return /프로필|Profile/i.test(l);});
  if(!a) return '';
  return a.getAttribute('href').replace(/^\/@/,'').split(/[/?#]/)[0];
})()"""

        /**
         * In each post container, falling back to article, the longest dir="auto" text is kept,
         * skipping the handle, relative times, counts and translate or more labels. Containers
         * whose first author link names someone else are skipped, but containers with no author
         * link are kept.
         */
        private val COLLECT = """(function(){
  var me='__ME__', out=[];
  var boxes=document.querySelectorAll('div[data-pressable-container="true"]');
  if(!boxes.length) boxes=document.querySelectorAll('article');
  [].forEach.call(boxes,function(b){
    var au=b.querySelector('a[href^="/@"]'); if(au && au.getAttribute('href').replace(/^\/@/,'').split(/[/?#]/)[0]!==me) return;
    var best='';
    [].forEach.call(b.querySelectorAll('[dir="auto"]'),function(e){
      var t=(e.innerText||'').trim();
      if(t===me||/^\d+[초분시일주]간?$|^\d+[smhdw]$|^[\d.,천만KM]+$|^(번역하기|Translate|더 보기|More)$/i.test(t)) return;
      if(t.length>best.length) best=t;
    });
    best=best.replace(/\s*(번역하기|번역 보기|Translate|See translation)\s*$/,'').trim();
    if(best.length>=6) out.push(best);
  });
  return JSON.stringify(out);
})()"""
    }
}
