/*
 * Builds one plain-text daily briefing. It queries weather, air quality, calendar, the task store,
 * gifticons, SMS, saved transit favorites and watch lists in turn, appending a bracketed heading
 * and value for each to one StringBuilder. The weather text is fetched once and reused to decide
 * the umbrella line. Some sections are wrapped in runCatching so a failure becomes a fallback
 * string, while others are called directly. The private air helper finds coordinates from the
 * place, the device location or a fixed default, then asks Open-Meteo for air quality.
 */
package com.dalvodex.kimchi.tools.briefing

import android.content.Context
import com.dalvodex.kimchi.Device
import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.Sms
import com.dalvodex.kimchi.WebText
import com.dalvodex.kimchi.tools.AgentTool
import com.dalvodex.kimchi.tools.ToolEnv
import com.dalvodex.kimchi.tools.ToolKit
import com.dalvodex.kimchi.tools.ToolText
import com.dalvodex.kimchi.tools.data.DataWatch
import com.dalvodex.kimchi.tools.data.PublicKr
import com.dalvodex.kimchi.tools.gifticon.Gifticons
import com.dalvodex.kimchi.tools.idol.IdolWatch
import com.dalvodex.kimchi.tools.transit.MyPlaces
import com.dalvodex.kimchi.tools.transit.Transit
import org.json.JSONObject
import java.net.URLEncoder

/**
 * 생활 브리핑 한 장 — 날씨·우산·미세먼지·오늘 일정·할 일·곧 만료 기프티콘·
 * 택배 문자·출근 정류장·집 앞 버스·생활 감시 줄을 한 번에 묶는다.
 * 각 줄은 따로 감싸 하나가 실패해도 나머지는 나온다.
 */
class BriefingTool : AgentTool {
    override val name = "daily_brief"
    /**
     * Declares one optional "place" string and no required parameters.
     */
    override fun schema() = ToolKit.fn(name,
        "☀️ 생활 브리핑 한 장: 날씨·미세먼지(등급)·우산 필요·오늘 일정·남은 할 일·7일 안에 만료되는 기프티콘·택배 문자·출근 정류장(저장돼 있으면 transit 로 도착 확인)·환율·관심 종목·응원 팀 경기·좋아하는 가수 오늘 일정. '오늘 브리핑', '아침 정리해줘'면 이걸 먼저 부르고 결과를 show_info 카드 한 장(줄마다 아이콘·항목·값)으로",
        JSONObject().put("place", ToolKit.s("지역(비우면 현재 위치)")), emptyList())

    override fun label(a: JSONObject) = "☀️ " + ToolText.t(R.string.t_lb_094)

    /**
     * optString gives "" when place is absent, so weather and air fall back to the current or
     * default location.
     */
    override fun run(env: ToolEnv, a: JSONObject): String {
        val ctx = env.ctx
        val place = a.optString("place")
        val sb = StringBuilder()

        // ── 날씨: PublicKr 먼저, 없으면 Device 로 ──
        val weather = PublicKr.weather(ctx, place)
            ?: runCatching { Device.weather(ctx, place) }.getOrNull() ?: "날씨를 못 가져옴"
        // Only the first two weather lines are printed, but the umbrella checks below parse the
        // full text.
        sb.append("[날씨]\n").append(weather.lines().take(2).joinToString("\n"))

        // ── 우산: 오늘 비 확률과 지금 날씨로 판단 ──
        val prob = BriefParts.rainProbToday(weather)
        // A negative prob means the chance of rain is unknown, and the line then prints "모름"
        // instead of a percentage.
        val umbrella = BriefParts.umbrella(prob, BriefParts.nowWeather(weather))
        sb.append("\n[우산] ").append(
            (if (umbrella) "챙기기" else "필요 없음") + " (오늘 비 확률 ${if (prob < 0) "모름" else "$prob%"})"
        )

        // ── 미세먼지: 미세먼지·초미세먼지 중 나쁜 쪽 등급 ──
        sb.append("\n[미세먼지] ").append(runCatching { air(ctx, place) }.getOrNull() ?: "못 가져옴")

        // ── 오늘 일정 ──
        sb.append("\n[오늘 일정]\n").append(runCatching { Device.events(ctx, 1) }.getOrNull()?.trim() ?: "(못 읽음)")

        // ── 할 일(미완료) ──
        val left = env.store.tasks().filter { !it.done }
        // At most five open task texts are listed. For example, 8 open tasks show five and " 외
        // 3개".
        sb.append("\n[할 일] ").append(
            if (left.isEmpty()) "없음"
            else left.take(5).joinToString(", ") { it.text } +
                    if (left.size > 5) " 외 ${left.size - 5}개" else ""
        )

        // ── 기프티콘 만료 임박(7일 안) ──
        val soon = Gifticons.expiringSoon(ctx, 7)
        // Each entry shows brand, item and the days left, computed from its expires field.
        sb.append("\n[곧 만료 기프티콘] ").append(
            if (soon.isEmpty()) "없음"
            else soon.joinToString(", ") {
                "${it.optString("brand")} ${it.optString("item")} D-${Gifticons.daysLeft(it.optString("expires"))}"
            }
        )

        // ── 택배 문자: '배송'·'택배' 두 검색을 합쳐 빈 줄·괄호 줄을 빼고,
        //    중복을 없앤 뒤 5줄까지 ──
        val parcel = if (Sms.canRead(ctx)) {
            (Sms.recent(ctx, 4, "배송") + Sms.recent(ctx, 4, "택배"))
                .lines().filter { it.isNotBlank() && !it.startsWith("(") }
                .distinct().take(5)
        } else emptyList()
        // Lines are capped at 160 characters. An unreadable SMS store prints "없음", the same as
        // having no matches.
        sb.append("\n[택배 문자] ").append(
            if (parcel.isEmpty()) "없음"
            else "\n" + parcel.joinToString("\n") { it.take(160) }
        )

        // ── 출근 정류장(저장된 즐겨찾기 중 '출근'/'회사' 라벨) ──
        val bank = Transit.favs(ctx)
        // The "출근" label wins, and "회사" is tried only when it finds nothing.
        val fav = Transit.resolve(bank, "출근") ?: Transit.resolve(bank, "회사")
        // This section ends with a newline, unlike earlier ones that start with one, so the bus
        // and watch lines that follow begin on fresh lines.
        sb.append("\n[출근 정류장] ").append(
            fav?.let { "${it.optString("label")}: ${it.optString("stop")} ${it.optString("route")} → transit action=arrival stop=${it.optString("label")} 로 도착 확인" }
                ?: "저장 안 됨"
        ).append("\n")
        // ── 집 앞 버스: 집이 저장돼 있고 버스 정보가 있을 때만 한 줄 ──
        if (MyPlaces.get(ctx, "home") != null) {
            // Added only when home is saved and both the bus lookup and busLine return non-null;
            // otherwise the section is omitted entirely.
            PublicKr.bus(ctx, "집")?.let { PublicKr.busLine(it) }?.let {
                sb.append("[집 앞 버스] ").append(it).append("\n")
            }
        }

        // ── 생활 감시 줄: 실패하면 조용히 생략 ──
        sb.append(runCatching { DataWatch.briefLines(ctx) }.getOrNull() ?: "")
        // A failure or null becomes an empty string, so these sections disappear without a
        // heading.
        sb.append(runCatching { IdolWatch.briefLine(ctx) }.getOrNull() ?: "")

        return sb.toString()
    }

    /** Open-Meteo 대기질로 미세먼지/초미세먼지 + 등급 + 마스크 조언. */
    private fun air(ctx: Context, place: String): String {
        // Default coordinates, kept when device location is null or geocoding fails or finds no
        // result.
        var lat = 37.5665
        var lon = 126.978
        if (place.isBlank()) {
            val ll = Device.location(ctx)
            if (ll != null) {
                lat = ll.first; lon = ll.second
            }
        } else {
            try {
                // Requests a single Korean-language match. Any network or parse error is swallowed
                // and the current coordinates stay.
                val g = JSONObject(WebText.raw(
                    "https://geocoding-api.open-meteo.com/v1/search?count=1&language=ko&name=" +
                            URLEncoder.encode(place, "UTF-8")))
                val r = g.optJSONArray("results")?.optJSONObject(0)
                if (r != null) {
                    lat = r.getDouble("latitude"); lon = r.getDouble("longitude")
                }
            } catch (_: Throwable) { }
        }
        // Not caught here, so an exception reaches the runCatching in run, which prints "못 가져옴".
        val cur = JSONObject(WebText.raw(
            "https://air-quality-api.open-meteo.com/v1/air-quality" +
                    "?latitude=$lat&longitude=$lon&current=pm10,pm2_5&timezone=Asia%2FSeoul")).getJSONObject("current")
        // A missing reading becomes -1.0, which toInt shows as -1.
        val pm10 = cur.optDouble("pm10", -1.0); val pm25 = cur.optDouble("pm2_5", -1.0)
        // The overall grade is the poorer of the PM10 and PM2.5 grades.
        val grade = BriefParts.worse(BriefParts.pm10Grade(pm10), BriefParts.pm25Grade(pm25))
        val mask = BriefParts.maskTip(grade)
        // The mask tip is appended only when maskTip returns a non-empty string.
        return "$grade (미세 ${pm10.toInt()}·초미세 ${pm25.toInt()}㎍/㎥)" + if (mask.isEmpty()) "" else " · $mask"
    }
}
