/*
 * An agent tool for booking long-distance buses, driven by an `action` argument. `search` fetches
 * express and intercity timetables over HTTP, merges and filters them, posts an info card and
 * returns a text list. `start` opens a booking page in the in-app browser; `seats` hands off to
 * the movie tool's seat picking; `check` reads the page text and classifies the current step.
 * Every result is an instruction string for the model. No state is kept between calls apart from
 * whatever the browser page holds.
 */
package com.dalvodex.kimchi.tools.bus

import com.dalvodex.kimchi.Browser
import com.dalvodex.kimchi.tools.AgentTool
import com.dalvodex.kimchi.tools.ToolEnv
import com.dalvodex.kimchi.tools.ToolKit
import com.dalvodex.kimchi.tools.life.LifeHttp
import com.dalvodex.kimchi.tools.movie.MovieBookTool
import com.dalvodex.kimchi.tools.movie.MovieLogin
import com.dalvodex.kimchi.tools.movie.MovieStep
import java.net.URLEncoder
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import org.json.JSONArray
import org.json.JSONObject

/**
 * 고속버스(코버스)·시외버스(티머니) 예매: search(배차·남은 자리 카드) → start(예매 화면을 연다) →
 * seats(붙은 자리 고르기) → check(결제 화면이면 멈춤). 결제는 사용자가 한다.
 */
class BusBookTool : AgentTool {
    override val name = "bus_book"

    override fun schema(): JSONObject = ToolKit.fn(name,
        "고속버스·시외버스 예매 진행(앱 안 브라우저). action: search(from·to 터미널/도시, date YYYY-MM-DD 또는 '다음주 금요일', time '오후'·'저녁' 같은 때, after·before HH:mm, people, grade 우등|프리미엄|일반, kind express|intercity 비우면 둘 다: 배차·남은 자리 카드) | start(kind: 고속은 코버스 로그인 확인 후, 시외는 티머니 비회원 예매 화면을 연다. 이후 browser_read/click 으로 출발→도착→날짜→시간→인원) | seats(people: 좌석 화면에서 붙은 자리 N개를 골라 누름) | check(지금 화면이 좌석·결제 단계인지, 결제 화면이면 멈춤). 결제·약관 동의 버튼은 절대 누르지 않는다. 캡차는 우회하지 말고 ask_user_help",
        JSONObject()
            .put("action", JSONObject().put("type", "string").put("enum", JSONArray(listOf("search", "start", "seats", "check"))))
            .put("from", ToolKit.s("출발 터미널·도시"))
            .put("to", ToolKit.s("도착 터미널·도시"))
            .put("date", ToolKit.s("날짜 YYYY-MM-DD 또는 '이번 주 목요일'"))
            .put("time", ToolKit.s("때(새벽·아침·점심·오전·오후·저녁·밤)"))
            .put("after", ToolKit.s("이 시각 이후 HH:mm"))
            .put("before", ToolKit.s("이 시각 이전 HH:mm"))
            .put("grade", ToolKit.s("우등|프리미엄|일반"))
            .put("kind", ToolKit.s("express(고속) | intercity(시외)"))
            .put("people", JSONObject().put("type", "integer")),
        listOf("action"))

    /**
     * For example, "🚌 고속·시외버스 · search 서울→부산". `trim` removes the trailing space when `from` and
     * `to` are both empty.
     */
    override fun label(a: JSONObject) =
        "🚌 고속·시외버스 · ${a.optString("action")} ${a.optString("from")}${if (a.optString("to").isNotBlank()) "→" + a.optString("to") else ""}".trim()

    /**
     * Used for terminal codes placed into query strings.
     */
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    /** 날짜 인자 → 날짜. YYYY-MM-DD 가 아니면 요일 표현, 그것도 아니면 오늘. */
    private fun day(s: String): LocalDate =
        runCatching { LocalDate.parse(s.trim().take(10)) }.getOrNull() ?: BusData.weekday(s) ?: LocalDate.now()

    override fun run(env: ToolEnv, a: JSONObject): String {
        // A missing or unknown action falls through to the usage text at the end.
        when (a.optString("action")) {
            "search" -> return search(env, a)
            "start" -> {
                // Any kind other than intercity, including blank, takes the express path.
                if (a.optString("kind") == BusData.INTERCITY) {
                    // Returns after a fixed 1.5-second pause rather than waiting for the page to
                    // finish loading.
                    Browser.open(BusData.TXBUS); Thread.sleep(1500)
                    return "티머니 시외버스 예매 화면을 열었음(비회원 예매). browser_read 로 보고 출발→도착→날짜→시간→인원 순서로 browser_click. 좌석 화면이 나오면 bus_book(action=seats, people=N), 그다음 check. 결제 화면에서는 멈추고 사용자에게 직접 결제하라고 한다"
                }
                // 고속버스는 로그인부터 본다. 로그아웃이면 브라우저를 건드리지 않고 끝낸다.
                if (!MovieLogin.isOn(env.ctx, KOBUS_SITE))
                    // This check runs before `Browser.open`, so when logged out the page is left
                    // untouched.
                    return "코버스 로그인이 안 돼 있음 → 진행하지 않았음. 사용자에게 '코버스 로그인해 주세요(🔗 연결에서)'라고만 짧게 답하고 이번 부탁을 끝낼 것(ask_user_help·browser_open 은 쓰지 않음)"
                Browser.open(KOBUS_SITE.booking); Thread.sleep(1500)
                return "코버스 고속버스 예매 화면을 열었음. browser_read 로 보고 출발→도착→날짜→시간→인원 순서로 browser_click. 좌석 화면이 나오면 bus_book(action=seats, people=N), 그다음 check. 결제 화면에서는 멈추고 사용자에게 직접 결제하라고 한다"
            }
            // 좌석 고르기는 영화 예매와 같은 좌석 읽기·고르기(SeatPick)를 쓴다.
            "seats" -> return MovieBookTool().run(env, JSONObject().put("action", "seats").put("people", a.optInt("people", 1)))
            "check" -> {
                // Collects the page text plus the text of readable iframes. Frames that throw on
                // access are skipped, and the result is capped at 4000 characters.
                val text = Browser.evalJs("(function(){var s=document.body.innerText;[].forEach.call(document.querySelectorAll('iframe'),function(f){try{s+='\\n'+f.contentDocument.body.innerText}catch(e){}});return s.slice(0,4000)})()")
                // Only the payment and "not yet" replies include page text, up to 1200 and 800
                // characters respectively.
                return when (MovieStep.step(text)) {
                    "seat" -> "좌석 선택 화면 → bus_book(action=seats, people=N)"
                    "payment" -> "결제 화면 도착 → 여기서 멈춤. 화면의 노선·날짜·시각·좌석·금액을 정리해 알려 주고 '🌐 화면에서 직접 결제해 주세요'라고 한다. 결제·약관 버튼은 누르지 않는다\n화면 글: ${text.take(1200)}"
                    "blocked" -> "자동 예매 방지(캡차·매크로 차단) 화면 → 우회하지 말고 ask_user_help 로 사용자에게 넘긴다"
                    else -> "아직 결제 화면 아님. browser_read 로 다음 단계를 진행\n화면 글: ${text.take(800)}"
                }
            }
        }
        return "action 은 search|start|seats|check"
    }

    private fun search(env: ToolEnv, a: JSONObject): String {
        val from = a.optString("from").trim(); val to = a.optString("to").trim()
        // Both values are checked after trimming, so whitespace-only input is refused.
        if (from.isEmpty() || to.isEmpty()) return "from(출발)·to(도착)가 필요해요"
        val date = day(a.optString("date"))
        // `BASIC_ISO_DATE` produces the yyyyMMdd form that the query parameters use.
        val ymd = date.format(DateTimeFormatter.BASIC_ISO_DATE)
        // A blank kind matches neither site constant, so both sites are searched; any other
        // unknown value does the same.
        val kind = a.optString("kind")
        val found = mutableListOf<Bus>()
        val notes = mutableListOf<String>()
        // Each site has its own `runCatching`. A failure adds a note and leaves the other site's
        // search intact, and buses already added to `found` stay there.
        if (kind != BusData.INTERCITY) runCatching {
            // The route list supplies the terminals and a set of "dep>arr" code pairs. Only pairs
            // in that set are queried, for every matching departure and arrival terminal.
            val (terms, pairs) = BusData.kobusRoutes(LifeHttp.get("${BusData.KOBUS}$KOBUS_ROUTES"))
            val deps = BusData.match(terms, from); val arrs = BusData.match(terms, to)
            for (d in deps) for (r in arrs) if ("${d.code}>${r.code}" in pairs)
                found += BusData.kobusBuses(LifeHttp.get("${BusData.KOBUS}$KOBUS_BUSES?deprCd=${enc(d.code)}&arvlCd=${enc(r.code)}&deprDtm=$ymd&busClsCd=0"), d.name, r.name)
        }.onFailure { notes += "고속버스 시간표를 못 읽음(${it.message?.take(40)})" }
        if (kind != BusData.EXPRESS) runCatching {
            val terms = BusData.txTerminals(LifeHttp.get("${BusData.TXBUS}$TX_TERMINALS"))
            val deps = BusData.match(terms, from); val arrs = BusData.match(terms, to)
            // Intercity has no route check, so every departure–arrival pair is queried.
            for (d in deps) for (r in arrs)
                found += BusData.txBuses(LifeHttp.get("${BusData.TXBUS}$TX_BUSES?depr_Trml_Cd=${enc(d.code)}&arvl_Trml_Cd=${enc(r.code)}&depr_Dt=$ymd"), d.name, r.name, ymd)
        }.onFailure { notes += "시외버스 시간표를 못 읽음(${it.message?.take(40)})" }
        // A time word such as '오후' maps to an (after, before) window. An explicit `after` or
        // `before` overrides its side of that window independently.
        val win = BusData.part(a.optString("time"))
        val people = a.optInt("people", 1)
        // `distinct` drops buses that are equal on every field before filtering by time, seats,
        // and grade.
        val buses = BusData.filter(found.distinct(), a.optString("after").ifBlank { win?.first ?: "" },
            a.optString("before").ifBlank { win?.second ?: "" }, people, a.optString("grade"))
        if (buses.isEmpty()) return "$from → $to $date 에 맞는 배차가 없어요(남은 자리 ${people}석 이상)" +
            (if (notes.isEmpty()) "" else " · " + notes.joinToString(" · ")) +
            ". 네이버 '$from $to 고속버스 시간표'를 browser_read 로 볼 수 있음"
        // The card shows at most 8 buses, but the reply text reports the full count.
        val shown = buses.take(8)
        env.cards.put(JSONObject().put("type", "info").put("icon", "🚌").put("title", "$from → $to")
            .put("subtitle", "$date · ${people}명").put("rows", JSONArray(shown.map { b ->
                JSONObject().put("icon", if (b.kind == BusData.EXPRESS) "🚌" else "🚍")
                    .put("label", "${b.time} ${b.depName}→${b.arrName}")
                    .put("value", listOf(b.grade, BusData.won(b.fare), "잔여 ${b.rest}/${b.seatsTotal}석", BusData.dur(b.durationMin), b.company)
                        .filter { it.isNotBlank() }.joinToString(" · "))
            })).put("note", "예매는 bus_book(action=start), 결제는 직접"))
        // The booking hint uses the kind of the first bus shown.
        return "$from → $to $date 배차 ${buses.size}편(앞 ${shown.size}편 카드):\n" + shown.joinToString("\n") { b ->
            "${b.time} ${b.depName}→${b.arrName} ${if (b.kind == BusData.EXPRESS) "고속" else "시외"} ${b.grade} ${BusData.won(b.fare)} 잔여 ${b.rest}석 ${BusData.dur(b.durationMin)}".trim()
        } + (if (notes.isEmpty()) "" else "\n" + notes.joinToString("\n")) +
            "\n예매하려면 bus_book(action=start, kind=${shown.first().kind})"
    }

    companion object {
        /** 코버스 로그인 확인용 사이트(연결 목록의 이름). */
        private val KOBUS_SITE = MovieLogin.Site("코버스", "코버스 (고속버스 예매)",
            listOf(BusData.KOBUS, "https://kobus.co.kr"), BusData.KOBUS)
        // 시간표 주소(예매 사이트 안의 경로).
        private const val KOBUS_ROUTES = "/mrs/readRotLinInf.ajax"
        private const val KOBUS_BUSES = "/mrs/alcnSrch.ajax"
        /**
         * These intercity paths are appended to `BusData.TXBUS`, and the express paths are
         * appended to `BusData.KOBUS`.
         */
        private const val TX_TERMINALS = "/otck/readTrmlList.do"
        private const val TX_BUSES = "/otck/readAlcnList.do"
    }
}
