/*
 * Looks up, saves and reminds about a neighbourhood's weekly trash and recycling collection days
 * for the agent. The run method picks its branch by action. find returns web search text for the
 * area. set turns each item's day string into weekday numbers with TrashPlan.days, saves the plan
 * under the LifeStore key "trash", and adds weekly schedules for the evening before each
 * collection day. get reads that plan back and reports what to put out tonight. off cancels the
 * reminders. Reminders are found again only by the "[분리배출]" prefix at the start of their prompt.
 */
package com.dalvodex.kimchi.tools.trash

import android.content.Context
import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.Schedules
import com.dalvodex.kimchi.WebText
import com.dalvodex.kimchi.tools.AgentTool
import com.dalvodex.kimchi.tools.ToolEnv
import com.dalvodex.kimchi.tools.ToolKit
import com.dalvodex.kimchi.tools.ToolText
import com.dalvodex.kimchi.tools.life.LifeStore
import java.net.URLEncoder
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

class TrashDayTool : AgentTool {
    override val name = "trash_day"
    override fun schema() = ToolKit.fn(name,
        "쓰레기·분리배출 요일. action: find(area: 구청·주민센터 공식 안내를 찾아 글자로) | set(area, items=[{type:'재활용', days:'화'}…], time=HH:mm: 저장하고 수거 전날 밤 그 시각 매주 알림) | get(저장된 요일·오늘 밤 내놓을 것) | off(알림 끄기). 요일을 모르면 find 로 찾아 사용자에게 확인 뒤 set",
        JSONObject().put("action", JSONObject().put("type", "string").put("enum", JSONArray(listOf("find", "set", "get", "off"))))
            .put("area", ToolKit.s("동네(예: 서울 마포구 망원동)"))
            .put("time", ToolKit.s("알림 시각 HH:mm(기본 20:00)"))
            .put("items", JSONObject().put("type", "array").put("items", JSONObject().put("type", "object")
                .put("properties", JSONObject().put("type", ToolKit.s("일반쓰레기|재활용|음식물|대형폐기물 등"))
                    .put("days", ToolKit.s("수거 요일(예: 월수금, 화, 매일)"))))),
        listOf("action"))

    override fun label(a: JSONObject) =
        ("🗑️ " + ToolText.t(R.string.t_lb_062) + " · " + a.optString("action") + " " + a.optString("area")).trim()

    private fun cancelAll(ctx: Context) {
        // Matches on the same prompt prefix that set writes, so any schedule starting with that
        // prefix is cancelled too.
        Schedules.all(ctx).filter { it.optString("prompt").startsWith("[분리배출]") }
            .forEach { Schedules.cancel(ctx, it.optString("id")) }
    }

    override fun run(env: ToolEnv, a: JSONObject): String {
        val ctx = env.ctx
        val today = LocalDate.now()
        when (a.optString("action")) {
            "find" -> {
                val area = a.optString("area").trim()
                if (area.isEmpty()) return "area(동네)가 필요해요. 모르면 where_am_i"
                val query = "$area 생활쓰레기 분리배출 요일 배출시간"
                // If the fetch fails, the result becomes an empty string, so find still returns
                // the query line and the caution, with the text cut to 2500 characters.
                val found = runCatching { WebText.fetch("https://m.search.naver.com/search.naver?query=" + URLEncoder.encode(query, "UTF-8"), true) }.getOrDefault("")
                return "검색: $query\n" + found.take(2500) + "\n(구청·시청 공식 누리집 내용만 믿고, 동마다 다를 수 있으니 사용자에게 확인받은 뒤 set)"
            }
            "get" -> {
                val plan = LifeStore.obj(ctx, "trash")
                val days = plan.optJSONObject("plan") ?: return "아직 요일을 안 정했어요. trash_day(action=find|set)"
                // Stored values are letter strings such as "월수금", which are parsed back into
                // weekday numbers 1..7.
                val byWeekday = days.keys().asSequence().associate { it to TrashPlan.days(days.optString(it)) }
                // eveningsBefore moves each collection day one day back, with Monday 1 becoming
                // Sunday 7, so today's entry lists the types collected tomorrow; for example, 재활용
                // on 화 (2) shows up on Monday (1).
                val items = TrashPlan.eveningsBefore(byWeekday)[today.dayOfWeek.value].orEmpty()
                return "${plan.optString("area")} 수거 요일: ${byWeekday.entries.joinToString(", ") { "${it.key} ${days.optString(it.key)}" }}\n" +
                    "오늘 밤 내놓을 것: ${items.joinToString("·").ifEmpty { "없음" }} (알림 ${plan.optString("time")})"
            }
            "off" -> { cancelAll(ctx); return "분리배출 알림을 껐어요" }
            "set" -> {
                val items = a.optJSONArray("items") ?: return "items(종류별 요일)가 필요해요"
                // Items that are not objects or have no readable days are skipped, and a repeated
                // type replaces the earlier one because types are the map keys.
                val byWeekday = buildMap<String, Set<Int>> {
                    for (i in 0 until items.length()) {
                        val it = items.optJSONObject(i) ?: continue
                        val days = TrashPlan.days(it.optString("days"))
                        if (days.isEmpty()) continue
                        put(it.optString("type").ifBlank { "쓰레기" }, days)
                    }
                }
                if (byWeekday.isEmpty()) return "요일을 못 읽었어요(예: days='월수금')"
                val time = a.optString("time").ifBlank { "20:00" }
                val plan = JSONObject().put("area", a.optString("area")).put("time", time).put("plan",
                    JSONObject().also { p -> byWeekday.forEach { (t, d) -> p.put(t, d.sorted().joinToString("") { TrashPlan.dayName(it).take(1) }) } })
                LifeStore.putObj(ctx, "trash", plan)
                // Old reminders are cancelled after the save and before the new ones are added, so
                // calling set again replaces reminders instead of doubling them.
                cancelAll(ctx)
                // Each evening weekday gets one weekly schedule that joins all the types due the
                // next day; nextDate gives today when that weekday is today, otherwise the next
                // one.
                val lines = TrashPlan.eveningsBefore(byWeekday).map { (w, types) ->
                    val date = TrashPlan.nextDate(w, today)
                    Schedules.add(ctx, "[분리배출] 오늘 밤 내놓을 것: ${types.joinToString("·")}. show_info 로 짧게 알려 줘(도구는 더 쓰지 않음)", "$date $time", "weekly")
                }
                return lines.joinToString("\n", "저장했어요(${a.optString("area")}). 매주 알림:\n")
            }
            else -> return "action 은 find|set|get|off"
        }
    }
}
