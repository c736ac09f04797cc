/*
 * Runs an in-app browser through a cinema booking flow for an agent and stops before payment. run
 * dispatches on action: start checks the login and opens the booking page, seats picks and clicks
 * adjacent free seats, and check classifies the current page. Every result is a Korean instruction
 * string that tells the agent its next step. The seats click script depends on
 * window.__kimchiSeats, which SEATS_JS sets on the same page just before, and the ids it clicks
 * are indexes into that array.
 */
package com.dalvodex.kimchi.tools.movie

import com.dalvodex.kimchi.Browser
import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.tools.AgentTool
import com.dalvodex.kimchi.tools.ToolEnv
import com.dalvodex.kimchi.tools.ToolKit
import com.dalvodex.kimchi.tools.ToolText

import org.json.JSONArray
import org.json.JSONObject

// 영화 예매: 앱 안 브라우저로 예매 화면을 열고 좌석을 고르며, 결제 화면에서는 멈춘다
class MovieBookTool : AgentTool {
    override val name = "movie_book"

    /**
     * Only action is required; chain is read only by start and people only by seats.
     */
    override fun schema(): JSONObject = ToolKit.fn(name,
        "영화 예매 진행(앱 안 브라우저). action: start(chain=메가박스|롯데시네마|CGV: 로그인 확인 후 예매 화면을 연다. 이후 browser_read/click 으로 극장→영화→날짜→시간→인원) | seats(people: 좌석 화면에서 가운데 가까운 붙은 자리 N개를 골라 누름) | check(지금 화면이 좌석·결제 단계인지, 결제 화면이면 멈춤). 결제·포인트·쿠폰·약관 동의 버튼은 절대 누르지 않는다. 캡차·매크로 차단은 우회하지 말고 ask_user_help",
        JSONObject().put("action", JSONObject().put("type", "string").put("enum", JSONArray(listOf("start", "seats", "check"))))
            .put("chain", ToolKit.s("메가박스|롯데시네마|CGV"))
            .put("people", JSONObject().put("type", "integer")), listOf("action"))

    /**
     * trim drops the trailing space when chain is absent.
     */
    override fun label(a: JSONObject) = "🎟️ ${ToolText.t(R.string.t_lb_006)} · ${a.optString("action")} ${a.optString("chain")}".trim()

    override fun run(env: ToolEnv, a: JSONObject): String {
        when (a.optString("action")) {
            "start" -> {
                val chain = MovieData.chainOf(a.optString("chain")) ?: return "chain 은 메가박스|롯데시네마|CGV"
                val site = MovieLogin.site(chain)
                // When not logged in, it returns before opening anything, so the browser is left
                // untouched.
                if (!MovieLogin.isOn(env.ctx, site))
                    return "$chain 로그인이 안 돼 있음 → 진행하지 않았음. 사용자에게 '$chain 로그인해 주세요(🔗 연결에서)'라고만 짧게 답하고 이번 부탁을 끝낼 것(ask_user_help·browser_open 은 쓰지 않음)"
                // The 1.5 s pause gives the page time to load before the agent reads it.
                Browser.open(site.booking); Thread.sleep(1500)
                return "$chain 예매 화면을 열었음. browser_read 로 보고 극장→영화→날짜→시간→인원 순서로 browser_click. 좌석 화면이 나오면 movie_book(action=seats, people=N), 그다음 check. 결제 화면에서는 멈추고 사용자에게 직접 결제하라고 한다"
            }
            "seats" -> {
                // A missing people value defaults to 1, and values are clamped, so 0 becomes 1 and
                // 12 becomes 8.
                val want = a.optInt("people", 1).coerceIn(1, 8)
                val r = Browser.evalJs(SEATS_JS)
                // If the script result is not a JSON object, the raw result is echoed and the
                // agent is told to click manually.
                val j = runCatching { JSONObject(r) }.getOrElse { return "좌석을 못 읽었어요($r). browser_read 로 좌석 번호를 보고 browser_click 으로 직접" }
                val free = j.optJSONArray("free")?.let { arr -> (0 until arr.length()).map { arr.getJSONObject(it) } } ?: emptyList()
                val seats = free.map { SeatPick.Seat(it.getInt("i"), it.getDouble("x"), it.getDouble("y"), it.optString("t")) }
                // xs and ys hold the centres of every seat candidate, taken ones included, so pick
                // gets the whole grid and not only the free seats.
                val xs = j.optJSONArray("xs")?.let { arr -> (0 until arr.length()).map { arr.getDouble(it) } } ?: seats.map { it.x }
                val ys = j.optJSONArray("ys")?.let { arr -> (0 until arr.length()).map { arr.getDouble(it) } } ?: seats.map { it.y }
                // ifEmpty also covers arrays that are present but empty.
                val picked = SeatPick.pick(seats, want, xs.ifEmpty { seats.map { it.x } }, ys.ifEmpty { seats.map { it.y } })
                if (picked.isEmpty()) return "붙은 빈자리 ${want}개를 못 찾았어요(빈자리 ${seats.size}개). 떨어져 앉아도 되는지 사용자에게 묻기"
                val ids = picked.map { it.i }
                // ids are positions in window.__kimchiSeats from the SEATS_JS run. A missing entry
                // is skipped, and 'ok' is still returned. Each seat is scrolled into view before
                // it is clicked.
                val r2 = Browser.evalJs("(function(){var l=window.__kimchiSeats||[];var ids=${JSONArray(ids)};ids.forEach(function(i){var e=l[i];if(e){e.scrollIntoView({block:'center'});e.click();}});return 'ok'})()")
                Thread.sleep(800)
                // A seat with a blank label is shown as its index, for example #17.
                return "좌석 ${picked.joinToString(", ") { it.label.ifBlank { "#${it.i}" } }} 를 눌렀음($r2). browser_read 로 선택됐는지 확인하고 다음 단계로(결제 버튼은 누르지 않음)"
            }
            "check" -> {
                // Text from the body and from readable iframes is joined. Iframes that throw on
                // access are skipped, and the result is cut to 4000 characters.
                val text = Browser.evalJs("(function(){var s=document.body.innerText;[].forEach.call(document.querySelectorAll('iframe'),function(f){try{s+='\\n'+f.contentDocument.body.innerText}catch(e){}});return s.slice(0,4000)})()")
                // An unrecognised step falls to else. The payment branch adds 1200 characters of
                // page text and else adds 800.
                return when (MovieStep.step(text)) {
                    "seat" -> "좌석 선택 화면 → movie_book(action=seats, people=N)"
                    "payment" -> "결제 화면 도착 → 여기서 멈춤. 화면의 영화·극장·시간·좌석·금액을 정리해 알려 주고 '🌐 화면에서 직접 결제해 주세요'라고 한다. 결제·포인트·약관 버튼은 누르지 않는다\n화면 글: ${text.take(1200)}"
                    "blocked" -> "자동 예매 방지(캡차·매크로 차단) 화면 → 우회하지 말고 ask_user_help 로 사용자에게 넘긴다"
                    else -> "아직 결제 화면 아님. browser_read 로 다음 단계를 진행\n화면 글: ${text.take(800)}"
                }
            }
        }
        // Reached only for an unknown or empty action, because every branch returns.
        return "action 은 start|seats|check"
    }

    /**
     * Candidates must mention seat/좌석, be 8–70 px on each side, contain no button or link, and
     * have at most 12 characters of text. Iframe offsets move their centres into page coordinates.
     * A free entry's i equals its index in all, which is what the click script relies on.
     */
    companion object {
        // 좌석 후보 요소를 window.__kimchiSeats 에 모아 두고, 빈 자리 목록과 전체 좌석 좌표를 JSON 으로 돌려준다.
        private const val SEATS_JS = """(function(){
  var docs=[document];[].forEach.call(document.querySelectorAll('iframe'),function(f){try{if(f.contentDocument)docs.push(f.contentDocument)}catch(e){}});
  var bad=/disabled|sold|finish|impossible|reserv|block|unable|occupied|soldout|exc|blank|empty-space|handicap|wheel|selected|on$/i;
  var all=[],free=[],xs=[],ys=[];
  docs.forEach(function(d){
    var off=(d===document)?{x:0,y:0}:(function(){var f=[].find.call(document.querySelectorAll('iframe'),function(x){try{return x.contentDocument===d}catch(e){return false}});var r=f?f.getBoundingClientRect():{left:0,top:0};return {x:r.left,y:r.top}})();
    d.querySelectorAll('button,a,div,span,li,td').forEach(function(e){
      var c=(e.className&&e.className.baseVal!==undefined?e.className.baseVal:e.className)||'';
      var hint=c+' '+(e.id||'')+' '+(e.getAttribute('data-seat')||'')+' '+(e.getAttribute('aria-label')||'');
      if(!/seat|좌석/i.test(hint)) return;
      var r=e.getBoundingClientRect(); if(r.width<8||r.width>70||r.height<8||r.height>70) return;
      if(e.querySelector('button,a')) return;
      var t=(e.innerText||e.getAttribute('aria-label')||'').trim(); if(t.length>12) return;
      var x=r.left+r.width/2+off.x, y=r.top+r.height/2+off.y; xs.push(x); ys.push(y);
      var dis=e.disabled||e.getAttribute('aria-disabled')==='true'||bad.test(c)||/판매|불가|선택불가/.test(e.getAttribute('title')||'');
      if(!dis){ free.push({i:all.length,x:x,y:y,t:t}); }
      all.push(e);
    });
  });
  window.__kimchiSeats=all;
  return JSON.stringify({total:all.length,free:free,xs:xs,ys:ys});
})()"""
    }
}
