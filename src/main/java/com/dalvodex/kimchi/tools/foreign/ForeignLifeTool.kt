/*
 * Implements an agent tool for foreign residents in Korea, and run dispatches on the action
 * argument. guide returns fixed text from ForeignInfo.TOPICS. centers looks up nearby offices.
 * visa_set, visa_get and visa_off manage a stored stay-expiry date. The expiry and stay kind are
 * kept in LifeStore under "foreign": visa_set writes them and replaces the reminders, visa_get
 * reads them back, and visa_off clears both. Reminders are Schedules entries recognised only by
 * their "[체류만료]" prompt prefix, so cancelAll works only while every added reminder keeps that
 * prefix.
 */
package com.dalvodex.kimchi.tools.foreign

import android.content.Context

import com.dalvodex.kimchi.Schedules
import com.dalvodex.kimchi.tools.AgentTool
import com.dalvodex.kimchi.tools.ToolEnv
import com.dalvodex.kimchi.tools.ToolKit
import com.dalvodex.kimchi.tools.data.KimchiData
import com.dalvodex.kimchi.tools.data.PublicKr
import com.dalvodex.kimchi.tools.life.LifeStore

import java.time.LocalDate
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

class ForeignLifeTool : AgentTool {
    override val name = "foreign_life"
    /**
     * The else branch trims a trailing " ·" so that an empty expiry leaves just "D-day". A blank
     * type shows as "center", and a blank area leaves a trailing space that trim removes.
     */
    override fun label(args: JSONObject) = "🛂 " + when (args.optString("action")) {
        "guide" -> "HiKorea · ${args.optString("topic")}"
        "centers" -> "📍 ${args.optString("type").ifBlank { "center" }} ${args.optString("area")}".trim()
        else -> "D-day · ${args.optString("expiry")}".trimEnd(' ', '·')
    }

    /**
     * The topic enum is built from the ForeignInfo.TOPICS keys, so the guide topics offered always
     * match the map that run reads.
     */
    override fun schema() = ToolKit.fn(
        name,
        "한국에 사는 외국인 생활 도움. action: guide(topic=stay|arc|health|help|life: 공식 기관 안내 → 사용자 언어로 옮겨 show_info 카드, 링크는 url) | centers(area=동네, 비우면 지금 위치; type=immigration 출입국·외국인관서|worker 외국인력지원센터|family 가족센터·다문화가족지원센터, 비우면 전부: 가까운 순 → show_places 카드) | visa_set(expiry=yyyy-MM-dd 체류 만료일, kind=체류자격(예: E-9, D-2, F-6) 있으면: 저장하고 4개월 전·30일 전·7일 전 알림) | visa_get(남은 날·연장 가능 여부) | visa_off. 체류·비자·외국인등록·건강보험·1345·외국인 상담을 물으면 쓴다. 사용자가 체류 만료일을 말하면 묻지 말고 visa_set.",
        JSONObject()
            .put("action", JSONObject().put("type", "string").put("enum", JSONArray(listOf("guide", "centers", "visa_set", "visa_get", "visa_off"))))
            .put("topic", JSONObject().put("type", "string").put("enum", JSONArray(ForeignInfo.TOPICS.keys.toList())))
            .put("area", ToolKit.s("동네(centers)"))
            .put("type", JSONObject().put("type", "string").put("enum", JSONArray(listOf("immigration", "worker", "family"))))
            .put("expiry", ToolKit.s("체류 만료일 yyyy-MM-dd"))
            .put("kind", ToolKit.s("체류자격(선택)")),
        listOf("action"),
    )

    override fun run(env: ToolEnv, args: JSONObject): String {
        val c = env.ctx
        val today = LocalDate.now()
        // Cancels every tagged schedule, whichever visa_set call created it.
        fun cancelAll() {
            Schedules.all(c).filter { it.optString("prompt").startsWith("[체류만료]") }
                .forEach { Schedules.cancel(c, it.optString("id")) }
        }

        return when (args.optString("action")) {
            "guide" -> {
                // A blank topic falls back to "help". An unknown topic falls back on the next
                // line, and the !! there requires TOPICS to hold "help".
                val topic = args.optString("topic").ifBlank { "help" }
                val body = ForeignInfo.TOPICS[topic] ?: ForeignInfo.TOPICS["help"]!!
                body + "\n(사용자 언어로 자연스럽게 옮겨 show_info 카드로. 기관·민원 이름은 한국어 원문 옆에 번역. 수수료·서류처럼 바뀌는 건 web_read 로 공식 누리집 확인)"
            }
            "centers" -> centers(env, args.optString("area"), args.optString("type"))
            "visa_set" -> {
                // Only ISO dates parse. On failure run returns early, so nothing is stored and no
                // reminders change.
                val expiry = runCatching { LocalDate.parse(args.optString("expiry").trim()) }.getOrNull()
                    ?: return "expiry(yyyy-MM-dd)가 필요해요"
                LifeStore.putObj(c, "foreign", JSONObject().put("expiry", expiry.toString()).put("kind", args.optString("kind")))
                // Cancelling before adding means that repeated visa_set calls leave only one set
                // of reminders.
                cancelAll()
                // Each date and mark pair becomes a 10:00 schedule plus a "date mark" entry in the
                // summary. Marks other than "d30" and "open" get the 7-day wording, and an empty
                // list is reported as already past.
                val added = ForeignInfo.reminders(expiry, today).map { (d, mark) ->
                    val msg = when (mark) {
                        "d30" -> "체류 만료 30일 전("
                        "open" -> "오늘부터 체류기간 연장 신청 가능(만료 "
                        else -> "체류 만료 7일 전("
                    } + "$expiry)"
                    Thread.sleep(3) // 알림 사이 잠깐 쉼
                    Schedules.add(c,
                        "[체류만료] $msg. 사용자 언어로 show_info 카드: 남은 날, 하이코리아 https://www.hikorea.go.kr 전자민원·방문 예약, 상담 1345 (도구는 더 쓰지 않음)",
                        "$d 10:00", "none")
                    "$d $mark"
                }
                val dl = ForeignInfo.daysLeft(expiry, today)
                // canExtend wins first. Otherwise a past expiry points to 1345, and anything else
                // names the day four months before expiry. For a day-31 expiry, minusMonths clamps
                // to the last valid day of the earlier month.
                val extend = if (ForeignInfo.canExtend(expiry, today)) "지금 가능" else if (today.isAfter(expiry)) "만료 지남: 바로 1345 상담" else "${expiry.minusMonths(4)}부터"
                "저장했어요. 만료 $expiry (D-$dl), 연장 신청 $extend. 알림: ${added.joinToString(", ").ifEmpty { "없음(이미 지남)" }}"
            }
            "visa_get" -> {
                // After visa_off the stored object is empty, so the parse fails and the
                // missing-expiry message is returned.
                val o = LifeStore.obj(c, "foreign")
                val e = runCatching { LocalDate.parse(o.optString("expiry")) }.getOrNull()
                    ?: return "아직 체류 만료일이 없어요. 물어보고 visa_set"
                val kind = o.optString("kind")
                val d = ForeignInfo.daysLeft(e, today)
                // This repeats the extension rule from visa_set, and both copies must stay in
                // step.
                val ext = if (ForeignInfo.canExtend(e, today)) "지금 가능" else if (today.isAfter(e)) "만료 지남: 바로 1345 상담" else "${e.minusMonths(4)}부터"
                "만료 $e $kind · D-$d · 연장 신청 $ext"
            }
            "visa_off" -> { cancelAll(); LifeStore.putObj(c, "foreign", JSONObject()); "체류 만료 알림을 껐어요" }
            else -> "action 은 guide|centers|visa_set|visa_get|visa_off"
        }
    }

    private fun centers(env: ToolEnv, area: String, type: String): String {
        val c = env.ctx
        // If where yields null, centers returns a prompt to ask for the area.
        val (lat, lon) = PublicKr.where(c, area)
            ?: return "위치를 못 찾음. area(동네)를 물어볼 것"
        val (sido, gu) = PublicKr.region(c, lat, lon) ?: return "위치를 못 찾음"
        KimchiData.bind(c)
        // onFailure returns from centers with a fallback message, so getOrThrow is reached only on
        // success.
        val res = runCatching {
            KimchiData.get("foreign_center", mapOf("sido" to sido, "gu" to gu, "type" to type))
        }.onFailure { return "기관 목록을 못 읽음(${it.message}). guide(topic=help)의 1345 안내와 하이코리아 '기관 안내' https://www.hikorea.go.kr 링크를 줄 것" }
            .getOrThrow()
        val rows = res.optJSONArray("rows") ?: JSONArray()
        val ranked = (0 until rows.length()).map { rows.getJSONObject(it) }.onEach { o ->
            o.put("km", PublicKr.km(lat, lon, o.optDouble("lat"), o.optDouble("lon")).let { d -> String.format(Locale.ROOT, "%.1f", d).toDouble() })
        }.sortedBy { it.optDouble("km") }.take(8)
        // The source's note, when present, is appended in parentheses.
        if (ranked.isEmpty()) return "$sido $gu 근처 기관 없음${res.optString("note").let { if (it.isBlank()) "" else "($it)" }}. 1345 상담과 하이코리아 기관 안내 링크를 줄 것"
        // hours, langs and url are appended only when non-blank, each prefixed with " · ".
        val list = ranked.joinToString("\n") { o ->
            val extras = listOf("hours", "langs", "url").mapNotNull { k -> o.optString(k).ifBlank { null }?.let { " · $it" } }.joinToString("")
            "- ${o.optString("name")} [${o.optString("type")}] ${o.optDouble("km")}km · ${o.optString("addr")} · ☎ ${o.optString("tel")}$extras (lat ${o.optDouble("lat")}, lng ${o.optDouble("lon")}, 출처 ${o.optString("src")})"
        }
        return "$sido $gu 가까운 순(이름·주소는 한국어 원문 그대로, 종류는 사용자 언어로 옮겨 show_places 카드):\n$list"
    }
}
