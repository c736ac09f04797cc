/*
 * Turns a data server result into a card JSON object and a text summary. card picks a layout by
 * kind from the result's rows. It returns null for missing or empty rows, an unknown kind, or a
 * bus result with no arrival rows. Most kinds build an info card from row and info, news builds a
 * links card, and plane copies its first row. summary takes that card, or the null, and writes
 * either the raw rows or a text form chosen by the card's type. Helpers format numbers (n), Seoul
 * times (kst, period) and data ages (ago), and the function classes at the end supply the label
 * strings.
 */
package com.dalvodex.kimchi.tools.data

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs
import kotlin.math.roundToLong
import org.json.JSONArray
import org.json.JSONObject

/**
 * 데이터 서버 결과({rows, note, …})를 kind 별 카드(info·links·plane)와 한두 줄 요약으로 바꾼다.
 * 카드 행은 {icon, label, value}.
 */
object DataFormat {

    // ── 숫자·시각 ───────────────────────────────────────────────────────────────

    /** 숫자 표기: 정수면 자릿수 쉼표, 소수면 둘째 자리까지(끝 0 생략). 값이 없으면(NaN) "-". */
    fun n(d: Double): String = when {
        // optDouble gives NaN for a missing or non-numeric key, so absent values print "-".
        d.isNaN() || d.isInfinite() -> "-"
        // Values within 1e-9 of a whole number print as grouped integers, so 1234.0 becomes
        // "1,234". Other values get two decimals, then trailing zeros and the dot are stripped:
        // 12.0001 → "12.00" → "12". The dot stops the zero trim, so integer digits are never cut.
        // This holds in a comma-grouping, dot-decimal default locale.
        abs(d - d.roundToLong()) < 1e-9 -> "%,d".format(d.roundToLong())
        else -> "%,.2f".format(d).trimEnd('0').trimEnd('.')
    }

    /** 유닉스 초 → 한국 시각 "M/d(E) HH:mm". */
    fun kst(epochSec: Long): String =
        SimpleDateFormat("M/d(E) HH:mm", Locale.KOREA).apply { timeZone = TimeZone.getTimeZone("Asia/Seoul") }
            .format(Date(epochSec * 1000))

    /** 조회(수집) 시각 at(유닉스 초) → "N초/분/시간/일 전". at 이 없으면 "방금 조회". 나눗셈은 버림이다. */
    private fun ago(at: Long): String {
        // A missing at reads as 0 through optLong and ends here.
        if (at <= 0) return AgoJustNow()
        // Age in seconds, measured against the device clock.
        val sec = System.currentTimeMillis() / 1000 - at
        return when {
            // For example, 7,500 s is under 86,400, so the hours branch gives 7500/3600 = "2시간 전".
            sec < 60 -> AgoSeconds(sec)()
            sec < 3600 -> AgoMinutes(sec)()
            sec < 86400 -> AgoHours(sec)()
            else -> AgoDays(sec)()
        }
    }

    // ── 항공편 ──────────────────────────────────────────────────────────────────

    /** 운항 상태(AeroDataBox) → 한국어. 모르는 값은 그대로. */
    private fun statusKo(s: String): String = when {
        // Prefix match, so any status starting with Canceled maps to 결항. All other statuses need
        // an exact match.
        s.startsWith("Canceled") -> "결항"
        // Flight status "scheduled"; it shares its text with the "예정" tag in tag() but is kept separate.
        s == "Expected" || s == "Scheduled" || s == "Unknown" -> "예정"
        s == "CheckIn" -> "체크인 중"
        s == "Boarding" -> "탑승 중"
        s == "GateClosed" -> "탑승 마감"
        s == "Departed" -> "출발함"
        s == "EnRoute" -> "비행 중"
        s == "Approaching" -> "착륙 준비"
        s == "Arrived" -> "도착함"
        // Flight status "delayed"; it has no minute count, unlike the "N분 지연" part of sideText.
        s == "Delayed" -> "지연"
        s == "Diverted" -> "회항"
        else -> s
    }

    /** 출발·도착 한쪽 → "14:30 · 게이트 A5 · 15분 지연 · 수하물 12", 아무것도 없으면 "정보 없음". */
    fun sideText(dep: JSONObject): String {
        // revised is used unless it is JSON null or blank, and sched is the fallback. Only the
        // first H:MM or HH:MM run is kept. A sched that is JSON null reads as "null" and gives no
        // time.
        val time = (if (dep.isNull("revised")) "" else dep.optString("revised")).ifBlank { dep.optString("sched") }
            .let { Regex("\\d{1,2}:\\d{2}").find(it)?.value ?: "" }
        // optString turns a JSON null into "null", which counts as absent.
        fun s(k: String) = dep.optString(k).takeIf { it.isNotBlank() && it != "null" }
        // A null or missing delay counts as 0, and only a positive delay is shown.
        val delay = if (dep.isNull("delay_min")) 0 else dep.optInt("delay_min")
        // The parts keep this order and absent ones drop out, so a side with only a gate gives
        // "게이트 A5".
        val parts = listOfNotNull(
            time.ifBlank { null },
            s("gate")?.let { "게이트 " + it },
            delay.takeIf { it > 0 }?.let { it.toString() + "분 지연" },
            s("baggage")?.let { "수하물 " + it },
        )
        return if (parts.isEmpty()) "정보 없음" else parts.joinToString(" · ")
    }

    // ── 카드 ────────────────────────────────────────────────────────────────────

    private fun rows(res: JSONObject): List<JSONObject> =
        res.optJSONArray("rows")?.let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it) } } ?: emptyList()

    /**
     * Each info card row has this shape, and summary reads label and value back from it.
     */
    private fun row(icon: String, label: String, value: String) =
        JSONObject().put("icon", icon).put("label", label).put("value", value)

    /**
     * subtitle and note are always written, as empty text when not given.
     */
    private fun info(icon: String, title: String, rows: List<JSONObject>, subtitle: String = "", note: String = "") =
        JSONObject().put("type", "info").put("icon", icon).put("title", title).put("subtitle", subtitle)
            .put("rows", JSONArray(rows)).put("note", note)

    /** 경기·행사 상태 꼬리표: 진행 중 · 종료 · 예정. */
    private fun tag(state: String): String = when (state) {
        "in" -> "진행 중"
        "post" -> "종료"
        // Has the same text as the "scheduled" flight status in statusKo, but the two are separate, so editing one leaves
        // the other unchanged.
        else -> "예정"
    }

    /** yyyyMMdd 두 날짜와 오늘로 행사 상태(in·post·pre). */
    private fun period(start: String, end: String): String {
        // Today in Seoul as yyyyMMdd.
        val today = SimpleDateFormat("yyyyMMdd", Locale.KOREA).apply { timeZone = TimeZone.getTimeZone("Asia/Seoul") }.format(Date())
        return when {
            // String comparison works because both values are fixed-width digits. A blank end
            // never gives post, a blank start never gives pre, and both blank give in.
            end.isNotBlank() && end < today -> "post"
            start.isNotBlank() && start > today -> "pre"
            else -> "in"
        }
    }

    /**
     * Dots are added only to an 8-character value; any other length passes through unchanged.
     */
    private fun ymd(d: String) = if (d.length == 8) "${d.take(4)}.${d.substring(4, 6)}.${d.substring(6)}" else d

    /** kind 별 카드. 행이 없거나 모르는 kind 면 null. */
    fun card(kind: String, res: JSONObject): JSONObject? {
        // rows drops entries that are not objects, so an array of only such entries counts as
        // empty.
        val rs = rows(res)
        // Every kind, including plane and news, returns null here before its own handling.
        if (rs.isEmpty()) return null
        return when (kind) {
            "fx" -> info("💱", CardExchangeRate(), rs.map { r ->
                row("💱", r.optString("cur") + if (r.optInt("unit") == 100) " (100)" else "",
                    n(r.optDouble("krw_unit")) + "원" + (if (r.isNull("pct")) "" else " (%+.2f%%)".format(r.optDouble("pct"))))
            }, ago(res.optLong("at")))
            "weather" -> {
                // Only the first row is used.
                val r = rs[0]
                val city = r.optString("city")
                // A missing day object makes day return null, so that row is skipped. A missing
                // min or max prints "-".
                fun day(o: JSONObject?) = o?.let { "${n(it.optDouble("min"))}~${n(it.optDouble("max"))}° · ${it.optString("sky")} · ${CardRain(it.optInt("pop"))()}" }
                val out = mutableListOf(row("🌡️", CardCity(city)(), "${n(r.optDouble("temp"))}°"))
                day(r.optJSONObject("today"))?.let { out += row("📅", CardToday(), it) }
                day(r.optJSONObject("tomorrow"))?.let { out += row("📅", CardTomorrow(), it) }
                // The row is added when either grade is present; the other grade then shows as
                // empty text.
                if (r.optString("pm10_grade").isNotBlank() || r.optString("pm25_grade").isNotBlank())
                    // Fixed label meaning "fine dust"; it reads as a pair with "초미세".
                    // Fixed label meaning "ultrafine"; it reads as a pair with "미세먼지".
                    out += row("😷", "미세먼지", r.optString("pm10_grade") + " · " + "초미세" + " " + r.optString("pm25_grade"))
                // CardFeels always returns text (a missing feels gives "체감 -°"), so the filter can
                // only drop a blank sky.
                info("🌤️", WeatherTitle(city)(), out, listOf(r.optString("sky"), CardFeels(n(r.optDouble("feels")))())
                    .filter { it.isNotBlank() }.joinToString(" · "))
            }
            "quotes" -> info("📈", CardSise(), rs.map { r ->
                val pct = r.optDouble("pct")
                // A missing pct is NaN, which is not below 0, so it gets 📈 and no percent.
                row(if (pct < 0) "📉" else "📈", r.optString("name"),
                    n(r.optDouble("price")) + if (pct.isNaN()) "" else " (%+.2f%%)".format(pct))
            }, ago(res.optLong("at")), CardInvestNote())
            "news" -> JSONObject().put("type", "links").put("title", "뉴스")
                .put("items", JSONArray(rs.take(6).map { r ->
                    JSONObject().put("title", r.optString("title")).put("source", r.optString("source"))
                        .put("time", if (r.optLong("at") > 0) ago(r.optLong("at")) else "")
                        .put("summary", r.optString("summary")).put("url", r.optString("url"))
                }))
            "sports" -> if (rs[0].has("rank"))
                // A rank key on the first row selects standings, up to 12 rows. Otherwise the
                // matches layout takes up to 10 rows. Both take the league from the first row.
                info("🏆", CardSort(), rs.take(12).map { r ->
                    row("🏅", r.optInt("rank").toString() + "위 " + r.optString("team"), CardRecord(r)())
                }, rs[0].optString("league"))
            else
                info("⚽", CardRace(), rs.take(10).map { r ->
                    val st = r.optString("state")
                    // pre shows the start time in Seoul through kst. Any other state shows the
                    // score, and an unknown state gets 🗓️ with 예정.
                    row(if (st == "post") "🏁" else if (st == "in") "🔴" else "🗓️",
                        r.optString("home") + " vs " + r.optString("away"),
                        (if (st == "pre") kst(r.optLong("start")) else "${r.optInt("hs")} : ${r.optInt("as")}") + " · " + tag(st))
                }, rs[0].optString("league"), CardTimeNote())
            "holidays" -> info("📅", "다가오는 공휴일", rs.map { r -> row("🎌", r.optString("name"), r.optString("date")) })
            "travel" -> info("🧳", "외교부 여행경보", rs.map { r ->
                row("⚠️", CardLevel(r)(), r.optString("remark"))
            })
            "airport" -> {
                // trim removes the gap when terminal or gate is blank.
                val out = rs.map { r -> row("🛂", "${r.optString("terminal")} ${r.optString("gate")}".trim(),
                    CardWait(r)()) }.toMutableList()
                // Parking rows follow the wait rows. Non-object entries are skipped, and a missing
                // free prints 0.
                res.optJSONArray("parking")?.let { p ->
                    for (i in 0 until p.length()) p.optJSONObject(i)?.let { o ->
                        out += row("🅿️", o.optString("name") + " 주차 남은 자리", "%,d".format(o.optInt("free")))
                    }
                }
                // Fixed heading meaning "Incheon Airport departure hall congestion"; it takes no input.
                // Fixed source line; it states that waiting times are estimates, so keep that wording.
                info("✈️", "인천공항 출국장 혼잡", out, ago(res.optLong("at")), "출처 인천국제공항공사 · 대기 시간은 추정")
            }
            "festival" -> info("🎪", CardCancelAgency(), rs.take(8).map { r ->
                val st = period(r.optString("start_d"), r.optString("end_d"))
                row("🎪", r.optString("title"),
                    "${ymd(r.optString("start_d"))}~${ymd(r.optString("end_d"))} · ${r.optString("addr")} · ${tag(st)}")
            })
            "drug" -> {
                val r = rs[0]
                // Rows with blank values are dropped, so a drug with no fields still gives a card
                // with zero rows.
                info("💊", CardDrugInfo(), listOf(
                    row("✅", CardEffective(), r.optString("effect")),
                    row("🕒", CardModerate(), r.optString("usage")),
                    row("⚠️", CardCaution(), r.optString("caution")),
                ).filter { it.optString("value").isNotBlank() },
                    listOf(r.optString("name"), r.optString("company")).filter { it.isNotBlank() }.joinToString(" · "),
                    "복용은 약사·의사와 상의")
            }
            "benefit" -> info("🎁", CardSubsidy(), rs.take(8).map { r ->
                row("🎁", r.optString("name"), listOf(r.optString("summary"), r.optString("org")).filter { it.isNotBlank() }.joinToString(" · "))
            }, note = CardEligibility())
            "lh" -> info("🏠", CardLhNotice(), rs.take(8).map { r ->
                row("🏠", r.optString("title"), listOf(r.optString("area"), r.optString("kind"),
                    listOf(r.optString("start"), r.optString("end")).filter { it.isNotBlank() }.joinToString("~"))
                    .filter { it.isNotBlank() }.joinToString(" · "))
            }, note = CardLhApply())
            "bus" -> {
                val out = mutableListOf<JSONObject>()
                // At most 3 stops with 4 arrivals each, so at most 12 rows.
                for (stop in rs.take(3)) {
                    val arr = stop.optJSONArray("arrivals") ?: continue
                    val side = stop.optString("dir").takeIf { it.isNotBlank() }?.let { SideLabel(it)() }
                    val where = listOfNotNull(stop.optString("name"), side).joinToString(" · ")
                    for (i in 0 until minOf(arr.length(), 4)) arr.optJSONObject(i)?.let { b ->
                        out += row("🚌", "${b.optString("route")} · $where", "${StopMinutes(b)()} · ${StopCount(b)()}")
                    }
                }
                // Gives null when no stop produced a row, and summary then falls back to the raw
                // rows.
                if (out.isEmpty()) return null
                // A blank label falls back to NearbyLabel.
                info("🚌", BusTitle(res.optString("label").ifBlank { NearbyLabel() })(), out)
            }
            "prices" -> info("🏷️", CardPriceLog(), rs.take(8).map { r ->
                row("🏷️", r.optString("name"), listOfNotNull(n(r.optDouble("price")) + "원",
                    r.optDouble("low90").takeIf { !it.isNaN() }?.let { "90일 최저 " + (n(it) + "원") },
                    r.optString("chg7").takeIf { it.isNotBlank() }?.let { "7일 " + it }).joinToString(" · "))
            }, ago(res.optLong("at")) + " 수집")
            "flights" -> info("✈️", CardMinimumWage(), rs.take(8).map { r ->
                row("✈️", "${r.optString("to")} ${r.optString("date")}".trim(), listOf(n(r.optDouble("price")) + "원", r.optString("airline"),
                    if (r.optInt("stops") == 0) CardJikhang() else Stops(r)()).filter { it.isNotBlank() }.joinToString(" · "))
            }, note = CardBasis())
            "flight" -> {
                val r = rs[0]
                // A missing side becomes an empty object, so sideText reports 정보 없음 for it.
                val dep = r.optJSONObject("dep") ?: JSONObject()
                val arr = r.optJSONObject("arr") ?: JSONObject()
                val dn = dep.optString("airport").ifBlank { dep.optString("name") }
                val an = arr.optString("airport").ifBlank { arr.optString("name") }
                // Fixed heading meaning "flight information"; it takes no input.
                // Fixed source line; it states that shown times are local times.
                info("🛫", "운항 정보", listOf(
                    row("✈️", r.optString("number"), statusKo(r.optString("status"))),
                    row("🛫", CardDeparture(dn)(), sideText(dep)),
                    row("🛬", CardArrival(an)(), sideText(arr)),
                ), r.optString("airline"), "Data by AeroDataBox · 시각은 현지 시각")
            }
            "plane" -> JSONObject(rs[0].toString()).put("type", "plane").put("subtitle",
                if (rs[0].optBoolean("on_ground")) CardNoShelter() else Altitude(rs[0])())
            else -> null
        }
    }

    /** 모델에게 돌려줄 요약. 카드가 있으면 카드 글을, 없으면 행을 그대로(JSON 글) 적는다. */
    fun summary(kind: String, res: JSONObject, card: JSONObject?): String {
        if (card == null) {
            val a = res.optJSONArray("rows") ?: JSONArray()
            if (a.length() == 0) return "$kind: 결과 없음"
            // Writes up to 10 rows, each as its JSON text, one per line.
            return (0 until minOf(a.length(), 10)).joinToString("\n") { i -> a.getString(i) }
        }
        return when (card.optString("type")) {
            "links" -> card.optString("title") + "\n" + card.optJSONArray("items")!!.let { a ->
                (0 until a.length()).joinToString("\n") { i ->
                    a.getJSONObject(i).let { "- ${it.optString("title")} (${listOf(it.optString("source"), it.optString("time")).filter(String::isNotBlank).joinToString(", ")})" }
                }
            } + "\n카드에 링크가 있으니 답은 짧게"
            "plane" -> "✈️ ${card.optString("flight")} · ${card.optString("subtitle")} · ${CardPosition()} ${card.optDouble("lat")}, ${card.optDouble("lon")}" +
                listOfNotNull(card.optJSONObject("dep"), card.optJSONObject("arr")).takeIf { it.size == 2 }
                    ?.let { (d, a) -> " · ${d.optString("code")} → ${a.optString("code")}" }.orEmpty() +
                (if (card.has("left_km")) " · 남은 ${card.optInt("left_km")}km" else "") +
                (if (card.has("eta_min")) " · ${card.optInt("eta_min")}분 뒤 도착 예상" else "")
            else -> buildString {
                // Output shape: the title, " · subtitle" when set, then one "- label: value" line
                // per row, and finally the note in parentheses when set.
                append(card.optString("title"))
                card.optString("subtitle").takeIf { it.isNotBlank() }?.let { append(" · ").append(it) }
                val rows = card.optJSONArray("rows") ?: JSONArray()
                // Non-object rows are skipped.
                for (i in 0 until rows.length()) rows.optJSONObject(i)?.let {
                    append("\n- ").append(it.optString("label")).append(": ").append(it.optString("value"))
                }
                card.optString("note").takeIf { it.isNotBlank() }?.let { append("\n(").append(it).append(")") }
            }
        }
    }
}

/**
 * Uses integer division, so 200,000 s gives "2일 전".
 */
private class AgoDays(private val sec: Long) : () -> String { override fun invoke() = "${sec / 86400}일 전" }

private class AgoHours(private val sec: Long) : () -> String { override fun invoke() = "${sec / 3600}시간 전" }

/**
 * Objects hold no state and return their text on one call, as AgoJustNow() does. Classes take
 * their input in the constructor and need a second call, as in AgoSeconds(sec)().
 */
private object AgoJustNow : () -> String { override fun invoke() = "방금 조회" }

private class AgoMinutes(private val sec: Long) : () -> String { override fun invoke() = "${sec / 60}분 전" }

private class AgoSeconds(private val sec: Long) : () -> String { override fun invoke() = "${sec}초 전" }

/**
 * A missing alt_m prints "-" through n, while a missing speed_kmh prints 0 through optInt.
 */
private class Altitude(private val r: JSONObject) : () -> String {
    override fun invoke() = "비행 중 · 고도 ${DataFormat.n(r.optDouble("alt_m"))}m · ${r.optInt("speed_kmh")}km/h"
}

private class BusTitle(private val b: String) : () -> String { override fun invoke() = "$b 버스 도착" }

private class CardArrival(private val an: String) : () -> String { override fun invoke() = "도착 $an" }

private object CardBasis : () -> String { override fun invoke() = "편도·1명 기준, 예약할 때 다시 확인" }

private object CardCancelAgency : () -> String { override fun invoke() = "축제·행사" }

private object CardCaution : () -> String { override fun invoke() = "주의" }

private class CardCity(private val city: String) : () -> String { override fun invoke() = "$city 지금" }

private class CardDeparture(private val dn: String) : () -> String { override fun invoke() = "출발 $dn" }

private object CardDrugInfo : () -> String { override fun invoke() = "의약품 정보(e약은요)" }

private object CardEffective : () -> String { override fun invoke() = "효능" }

private object CardEligibility : () -> String { override fun invoke() = "자격은 정부24 상세에서 확인, 신청은 직접" }

private object CardExchangeRate : () -> String { override fun invoke() = "환율" }

private class CardFeels(private val feels: String) : () -> String { override fun invoke() = "체감 $feels°" }

private object CardInvestNote : () -> String { override fun invoke() = "투자 판단은 직접. 주식은 지연 시세일 수 있음" }

private object CardJikhang : () -> String { override fun invoke() = "직항" }

private class CardLevel(private val r: JSONObject) : () -> String {
    override fun invoke() = "${r.optString("country")} ${r.optInt("level")}단계 ${r.optString("level_name")}"
}

private object CardLhApply : () -> String { override fun invoke() = "신청은 LH청약플러스에서 직접" }

private object CardLhNotice : () -> String { override fun invoke() = "LH 분양·임대 공고(공고 중)" }

private object CardMinimumWage : () -> String { override fun invoke() = "항공권 최저가" }

private object CardModerate : () -> String { override fun invoke() = "복용" }

private object CardNoShelter : () -> String { override fun invoke() = "지상에 있음" }

private object CardPosition : () -> String { override fun invoke() = "위치" }

private object CardPriceLog : () -> String { override fun invoke() = "가격 기록" }

private object CardRace : () -> String { override fun invoke() = "경기" }

private class CardRain(private val rain: Int) : () -> String { override fun invoke() = "비 $rain%" }

/**
 * Points, then wins, draws and losses; each absent field prints 0.
 */
private class CardRecord(private val r: JSONObject) : () -> String {
    override fun invoke() = "${r.optInt("pts")}점 · ${r.optInt("w")}승 ${r.optInt("d")}무 ${r.optInt("l")}패"
}

private object CardSise : () -> String { override fun invoke() = "시세" }

private object CardSort : () -> String { override fun invoke() = "순위" }

private object CardSubsidy : () -> String { override fun invoke() = "받을 수 있는 정부 혜택" }

private object CardTimeNote : () -> String { override fun invoke() = "시간은 한국 시각" }

private object CardToday : () -> String { override fun invoke() = "오늘" }

private object CardTomorrow : () -> String { override fun invoke() = "내일" }

private class CardWait(private val r: JSONObject) : () -> String {
    override fun invoke() = "대기 약 ${r.optInt("wait_min")}분 · ${r.optInt("people")}명"
}

private object NearbyLabel : () -> String { override fun invoke() = "근처" }

private class SideLabel(private val it: String) : () -> String { override fun invoke() = "$it 방면" }

/**
 * stops is read with optInt, so an absent value prints 0.
 */
private class StopCount(private val b: JSONObject) : () -> String { override fun invoke() = "${b.optInt("stops")}정거장 전" }

private class StopMinutes(private val b: JSONObject) : () -> String { override fun invoke() = "${b.optInt("min")}분" }

/**
 * card calls this only when stops is not 0.
 */
private class Stops(private val r: JSONObject) : () -> String {
    override fun invoke() = "경유 ${r.optInt("stops")}"
}

private class WeatherTitle(private val c: String) : () -> String { override fun invoke() = "$c 날씨" }
