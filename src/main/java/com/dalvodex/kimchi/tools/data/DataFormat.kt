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
        d.isNaN() || d.isInfinite() -> "-"
        abs(d - d.roundToLong()) < 1e-9 -> "%,d".format(d.roundToLong())
        else -> "%,.2f".format(d).trimEnd('0').trimEnd('.')
    }

    /** 금액 뒤에 원을 붙인다. 자릿수 쉼표는 넣지 않으므로 "12000" 은 "12000원". */
    private fun won(amount: String): String = amount + "원"

    /** 유닉스 초 → 한국 시각 "M/d(E) HH:mm". */
    fun kst(epochSec: Long): String =
        SimpleDateFormat("M/d(E) HH:mm", Locale.KOREA).apply { timeZone = TimeZone.getTimeZone("Asia/Seoul") }
            .format(Date(epochSec * 1000))

    /** 조회(수집) 시각 at(유닉스 초) → "N초/분/시간/일 전". at 이 없으면 "방금 조회". 나눗셈은 버림이다. */
    private fun ago(at: Long): String {
        if (at <= 0) return "방금 조회"
        val sec = System.currentTimeMillis() / 1000 - at
        return when {
            sec < 60 -> "${sec}초 전"
            sec < 3600 -> "${sec / 60}분 전"
            sec < 86400 -> "${sec / 3600}시간 전"
            else -> "${sec / 86400}일 전"
        }
    }

    // ── 항공편 ──────────────────────────────────────────────────────────────────

    /** 운항 상태(AeroDataBox) → 한국어. 모르는 값은 그대로. */
    private fun statusKo(s: String): String = when {
        s.startsWith("Canceled") -> "결항"
        s == "Expected" || s == "Scheduled" || s == "Unknown" -> "예정"
        s == "CheckIn" -> "체크인 중"
        s == "Boarding" -> "탑승 중"
        s == "GateClosed" -> "탑승 마감"
        s == "Departed" -> "출발함"
        s == "EnRoute" -> "비행 중"
        s == "Approaching" -> "착륙 준비"
        s == "Arrived" -> "도착함"
        s == "Delayed" -> "지연"
        s == "Diverted" -> "회항"
        else -> s
    }

    /** 출발·도착 한쪽 → "14:30 · 게이트 A5 · 15분 지연 · 수하물 12", 아무것도 없으면 "정보 없음". */
    fun sideText(dep: JSONObject): String {
        val time = dep.optString("revised").ifBlank { dep.optString("sched") }
            .let { Regex("\\d{1,2}:\\d{2}").find(it)?.value ?: "" }
        // optString turns a JSON null into "null", which counts as absent.
        fun s(k: String) = dep.optString(k).takeIf { it.isNotBlank() && it != "null" }
        val delay = if (dep.isNull("delay_min")) 0 else dep.optInt("delay_min")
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

    private fun row(icon: String, label: String, value: String) =
        JSONObject().put("icon", icon).put("label", label).put("value", value)

    private fun info(icon: String, title: String, rows: List<JSONObject>, subtitle: String = "", note: String = "") =
        JSONObject().put("type", "info").put("icon", icon).put("title", title).put("subtitle", subtitle)
            .put("rows", JSONArray(rows)).put("note", note)

    /** 경기·행사 상태 꼬리표: 진행 중 · 종료 · 예정. */
    private fun tag(state: String): String = when (state) {
        "in" -> "진행 중"
        "post" -> "종료"
        else -> "예정"
    }

    /** yyyyMMdd 두 날짜와 오늘로 행사 상태(in·post·pre). */
    private fun period(start: String, end: String): String {
        val today = SimpleDateFormat("yyyyMMdd", Locale.KOREA).apply { timeZone = TimeZone.getTimeZone("Asia/Seoul") }.format(Date())
        return when {
            end.isNotBlank() && end < today -> "post"
            start.isNotBlank() && start > today -> "pre"
            else -> "in"
        }
    }

    private fun ymd(d: String) = if (d.length == 8) "${d.take(4)}.${d.substring(4, 6)}.${d.substring(6)}" else d

    /** kind 별 카드. 행이 없거나 모르는 kind 면 null. */
    fun card(kind: String, res: JSONObject): JSONObject? {
        val rs = rows(res)
        if (rs.isEmpty()) return null
        return when (kind) {
            "fx" -> info("💱", "환율", rs.map { r ->
                row("💱", r.optString("cur") + if (r.optInt("unit") == 100) " (100)" else "",
                    won(n(r.optDouble("krw_unit"))) + (if (r.isNull("pct")) "" else " (%+.2f%%)".format(r.optDouble("pct"))))
            }, ago(res.optLong("at")))
            "weather" -> {
                val r = rs[0]
                val city = r.optString("city")
                fun day(o: JSONObject?) = o?.let { "${n(it.optDouble("min"))}~${n(it.optDouble("max"))}° · ${it.optString("sky")} · 비 ${it.optInt("pop")}%" }
                val out = mutableListOf(row("🌡️", "$city 지금", "${n(r.optDouble("temp"))}°"))
                day(r.optJSONObject("today"))?.let { out += row("📅", "오늘", it) }
                day(r.optJSONObject("tomorrow"))?.let { out += row("📅", "내일", it) }
                if (r.optString("pm10_grade").isNotBlank() || r.optString("pm25_grade").isNotBlank())
                    out += row("😷", "미세먼지", r.optString("pm10_grade") + " · " + "초미세" + " " + r.optString("pm25_grade"))
                info("🌤️", "$city 날씨", out, listOf(r.optString("sky"), "체감 ${n(r.optDouble("feels"))}°")
                    .filter { it.isNotBlank() }.joinToString(" · "))
            }
            "quotes" -> info("📈", "시세", rs.map { r ->
                val pct = r.optDouble("pct")
                row(if (pct < 0) "📉" else "📈", r.optString("name"),
                    n(r.optDouble("price")) + if (pct.isNaN()) "" else " (%+.2f%%)".format(pct))
            }, ago(res.optLong("at")), "투자 판단은 직접. 주식은 지연 시세일 수 있음")
            "news" -> JSONObject().put("type", "links").put("title", "뉴스")
                .put("items", JSONArray(rs.take(6).map { r ->
                    JSONObject().put("title", r.optString("title")).put("source", r.optString("source"))
                        .put("time", if (r.optLong("at") > 0) ago(r.optLong("at")) else "")
                        .put("summary", r.optString("summary")).put("url", r.optString("url"))
                }))
            "sports" -> if (rs[0].has("rank"))
                info("🏆", "순위", rs.take(12).map { r ->
                    row("🏅", r.optInt("rank").toString() + "위 " + r.optString("team"),
                        "${r.optInt("pts")}점 · ${r.optInt("w")}승 ${r.optInt("d")}무 ${r.optInt("l")}패")
                }, rs[0].optString("league"))
            else
                info("⚽", "경기", rs.take(10).map { r ->
                    val st = r.optString("state")
                    row(if (st == "post") "🏁" else if (st == "in") "🔴" else "🗓️",
                        r.optString("home") + " vs " + r.optString("away"),
                        (if (st == "pre") kst(r.optLong("start")) else "${r.optInt("hs")} : ${r.optInt("as")}") + " · " + tag(st))
                }, rs[0].optString("league"), "시간은 한국 시각")
            "holidays" -> info("📅", "다가오는 공휴일", rs.map { r -> row("🎌", r.optString("name"), r.optString("date")) })
            "travel" -> info("🧳", "외교부 여행경보", rs.map { r ->
                row("⚠️", "${r.optString("country")} ${r.optInt("level")}단계 ${r.optString("level_name")}", r.optString("remark"))
            })
            "airport" -> {
                val out = rs.map { r -> row("🛂", "${r.optString("terminal")} ${r.optString("gate")}".trim(),
                    "대기 약 ${r.optInt("wait_min")}분 · ${r.optInt("people")}명") }.toMutableList()
                res.optJSONArray("parking")?.let { p ->
                    for (i in 0 until p.length()) p.optJSONObject(i)?.let { o ->
                        out += row("🅿️", o.optString("name") + " 주차 남은 자리", "%,d".format(o.optInt("free")))
                    }
                }
                info("✈️", "인천공항 출국장 혼잡", out, ago(res.optLong("at")), "출처 인천국제공항공사 · 대기 시간은 추정")
            }
            "festival" -> info("🎪", "축제·행사", rs.take(8).map { r ->
                val st = period(r.optString("start_d"), r.optString("end_d"))
                row("🎪", r.optString("title"),
                    "${ymd(r.optString("start_d"))}~${ymd(r.optString("end_d"))} · ${r.optString("addr")} · ${tag(st)}")
            })
            "drug" -> {
                val r = rs[0]
                info("💊", "의약품 정보(e약은요)", listOf(
                    row("✅", "효능", r.optString("effect")),
                    row("🕒", "복용", r.optString("usage")),
                    row("⚠️", "주의", r.optString("caution")),
                ).filter { it.optString("value").isNotBlank() },
                    listOf(r.optString("name"), r.optString("company")).filter { it.isNotBlank() }.joinToString(" · "),
                    "복용은 약사·의사와 상의")
            }
            "benefit" -> info("🎁", "받을 수 있는 정부 혜택", rs.take(8).map { r ->
                row("🎁", r.optString("name"), listOf(r.optString("summary"), r.optString("org")).filter { it.isNotBlank() }.joinToString(" · "))
            }, note = "자격은 정부24 상세에서 확인, 신청은 직접")
            "lh" -> info("🏠", "LH 분양·임대 공고(공고 중)", rs.take(8).map { r ->
                row("🏠", r.optString("title"), listOf(r.optString("area"), r.optString("kind"),
                    listOf(r.optString("start"), r.optString("end")).filter { it.isNotBlank() }.joinToString("~"))
                    .filter { it.isNotBlank() }.joinToString(" · "))
            }, note = "신청은 LH청약플러스에서 직접")
            "bus" -> {
                val out = mutableListOf<JSONObject>()
                for (stop in rs.take(3)) {
                    val arr = stop.optJSONArray("arrivals") ?: continue
                    val side = stop.optString("dir").takeIf { it.isNotBlank() }?.let { "$it 방면" }
                    val where = listOfNotNull(stop.optString("name"), side).joinToString(" · ")
                    for (i in 0 until minOf(arr.length(), 4)) arr.optJSONObject(i)?.let { b ->
                        out += row("🚌", "${b.optString("route")} · $where", "${b.optInt("min")}분 · ${b.optInt("stops")}정거장 전")
                    }
                }
                if (out.isEmpty()) return null
                info("🚌", res.optString("label").ifBlank { "근처" } + " 버스 도착", out)
            }
            "prices" -> info("🏷️", "가격 기록", rs.take(8).map { r ->
                row("🏷️", r.optString("name"), listOfNotNull(won(n(r.optDouble("price"))),
                    r.optDouble("low90").takeIf { !it.isNaN() }?.let { "90일 최저 " + won(n(it)) },
                    r.optString("chg7").takeIf { it.isNotBlank() }?.let { "7일 " + it }).joinToString(" · "))
            }, ago(res.optLong("at")) + " 수집")
            "flights" -> info("✈️", "항공권 최저가", rs.take(8).map { r ->
                row("✈️", "${r.optString("to")} ${r.optString("date")}".trim(), listOf(won(n(r.optDouble("price"))), r.optString("airline"),
                    if (r.optInt("stops") == 0) "직항" else "경유 ${r.optInt("stops")}").filter { it.isNotBlank() }.joinToString(" · "))
            }, note = "편도·1명 기준, 예약할 때 다시 확인")
            "flight" -> {
                val r = rs[0]
                val dep = r.optJSONObject("dep") ?: JSONObject()
                val arr = r.optJSONObject("arr") ?: JSONObject()
                val dn = dep.optString("airport").ifBlank { dep.optString("name") }
                val an = arr.optString("airport").ifBlank { arr.optString("name") }
                info("🛫", "운항 정보", listOf(
                    row("✈️", r.optString("number"), statusKo(r.optString("status"))),
                    row("🛫", "출발 $dn", sideText(dep)),
                    row("🛬", "도착 $an", sideText(arr)),
                ), r.optString("airline"), "Data by AeroDataBox · 시각은 현지 시각")
            }
            "plane" -> JSONObject(rs[0].toString()).put("type", "plane").put("subtitle",
                if (rs[0].optBoolean("on_ground")) "지상에 있음"
                else "비행 중 · 고도 ${n(rs[0].optDouble("alt_m"))}m · ${rs[0].optInt("speed_kmh")}km/h")
            else -> null
        }
    }

    /** 모델에게 돌려줄 요약. 카드가 있으면 카드 글을, 없으면 행을 그대로(JSON 글) 적는다. */
    fun summary(kind: String, res: JSONObject, card: JSONObject?): String {
        if (card == null) {
            val a = res.optJSONArray("rows") ?: JSONArray()
            if (a.length() == 0) return "$kind: 결과 없음"
            return (0 until minOf(a.length(), 10)).joinToString("\n") { i -> a.getString(i) }
        }
        return when (card.optString("type")) {
            "links" -> card.optString("title") + "\n" + card.optJSONArray("items")!!.let { a ->
                (0 until a.length()).joinToString("\n") { i ->
                    a.getJSONObject(i).let { "- ${it.optString("title")} (${listOf(it.optString("source"), it.optString("time")).filter(String::isNotBlank).joinToString(", ")})" }
                }
            } + "\n카드에 링크가 있으니 답은 짧게"
            "plane" -> "✈️ ${card.optString("flight")} · ${card.optString("subtitle")} · 위치 ${card.optDouble("lat")}, ${card.optDouble("lon")}" +
                listOfNotNull(card.optJSONObject("dep"), card.optJSONObject("arr")).takeIf { it.size == 2 }
                    ?.let { (d, a) -> " · ${d.optString("code")} → ${a.optString("code")}" }.orEmpty() +
                (if (card.has("left_km")) " · 남은 ${card.optInt("left_km")}km" else "") +
                (if (card.has("eta_min")) " · ${card.optInt("eta_min")}분 뒤 도착 예상" else "")
            else -> buildString {
                append(card.optString("title"))
                card.optString("subtitle").takeIf { it.isNotBlank() }?.let { append(" · ").append(it) }
                val rows = card.optJSONArray("rows") ?: JSONArray()
                for (i in 0 until rows.length()) rows.optJSONObject(i)?.let {
                    append("\n- ").append(it.optString("label")).append(": ").append(it.optString("value"))
                }
                card.optString("note").takeIf { it.isNotBlank() }?.let { append("\n(").append(it).append(")") }
            }
        }
    }
}
