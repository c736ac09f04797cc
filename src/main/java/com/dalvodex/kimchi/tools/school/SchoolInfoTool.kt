/*
 * Looks up a child's school in the NEIS open data service, saves it, and then answers meal and
 * academic-calendar questions or sets up a daily reminder. run branches on action. set writes a
 * "school" object to LifeStore, and meal, schedule and alert read office and code from that
 * object, so set has to succeed first. Every outcome, errors included, comes back as a user-facing
 * string. alert makes no NEIS call: it schedules a prompt that asks the agent to call this tool
 * again later.
 */
package com.dalvodex.kimchi.tools.school

import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.Schedules
import com.dalvodex.kimchi.tools.AgentTool
import com.dalvodex.kimchi.tools.ToolEnv
import com.dalvodex.kimchi.tools.ToolKit
import com.dalvodex.kimchi.tools.ToolText
import com.dalvodex.kimchi.tools.life.LifeDates
import com.dalvodex.kimchi.tools.life.LifeHttp
import com.dalvodex.kimchi.tools.life.LifeStore
import java.net.URLEncoder
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

// 학교: 급식·학사 (나이스 공공 데이터).
class SchoolInfoTool : AgentTool {
    override val name = "school_info"

    override fun label(args: JSONObject) =
        "🏫 ${ToolText.t(R.string.t_lb_142)} · ${args.optString("action")} ${args.optString("school")}".trim()

    override fun schema(): JSONObject = ToolKit.fn(
        name,
        "학교 급식·학사일정(나이스 공개 자료). action: set(school=학교 이름, 아이 학교로 저장. 여러 곳이면 목록을 주니 pick 번호로 다시) | meal(date 하루 급식, days 로 여러 날) | schedule(from~to 시험·방학·행사) | alert(at=HH:mm 매일 그 시각에 내일 급식·일정 알림). 학교를 안 정했으면 먼저 set",
        JSONObject()
            .put("action", JSONObject().put("type", "string").put("enum", JSONArray(listOf("set", "meal", "schedule", "alert"))))
            .put("school", ToolKit.s("학교 이름(예: 대치초등학교)"))
            .put("pick", JSONObject().put("type", "integer").put("description", "set 결과 목록의 번호"))
            .put("date", ToolKit.s("yyyy-MM-dd 또는 오늘/내일. 비우면 내일"))
            .put("days", JSONObject().put("type", "integer"))
            .put("from", ToolKit.s("yyyy-MM-dd"))
            .put("to", ToolKit.s("yyyy-MM-dd"))
            .put("at", ToolKit.s("HH:mm")),
        listOf("action"),
    )

    override fun run(env: ToolEnv, args: JSONObject): String {
        val ctx = env.ctx
        // Read once before the branch. Only meal, schedule and alert use it; they check for "code"
        // to tell whether set has run.
        val saved = LifeStore.obj(ctx, "school")
        return when (args.optString("action")) {
            "set" -> {
                val q = args.optString("school").trim()
                if (q.isEmpty()) return "school(학교 이름)이 필요해요"
                // The name is URL-encoded, and pSize=5 caps the candidate list at five schools.
                val res = Neis.schools(LifeHttp.get("https://open.neis.go.kr/hub/schoolInfo?Type=json&pIndex=1&pSize=5&SCHUL_NM=${URLEncoder.encode(q, "UTF-8")}"))
                if (res.isEmpty()) return "'$q' 학교를 나이스에서 못 찾았어요. 정식 이름(예: 서울대치초등학교)으로 다시"
                // A missing pick becomes 0, which fails the range check below. For example, with 3
                // results pick=2 selects res[1], while pick=5 falls through to the exact-name
                // match.
                val pick = args.optInt("pick", 0)
                val one = when {
                    res.size == 1 -> res[0]
                    pick in 1..res.size -> res[pick - 1]
                    // 여러 곳이면 이름이 완전히 같은 첫 학교를 고르고, 없으면 목록을 돌려준다.
                    else -> res.firstOrNull { it.name == q } ?: return res.mapIndexed { i, s -> "${i + 1}. ${s.name} · ${s.addr}" }.joinToString("\n").let { "여러 학교가 있어요. pick 번호로 다시:\n$it" }
                }
                // office and code are the two fields the NEIS meal and schedule queries need. name
                // and addr are kept only for messages.
                LifeStore.putObj(ctx, "school", org.json.JSONObject().put("office", one.office).put("code", one.code).put("name", one.name).put("addr", one.addr))
                "아이 학교로 저장: ${one.name} (${one.addr})"
            }
            "meal" -> {
                if (!saved.has("code")) return "아직 학교를 안 정했어요. school_info(action=set, school=…) 먼저"
                // A missing or unparsable date falls back to tomorrow.
                val from = LifeDates.parse(args.optString("date")) ?: LocalDate.now().plusDays(1)
                // The range is inclusive. days=3 gives from through from+2, and days=0 or days=10
                // are clamped to 1 and 7.
                val to = from.plusDays((args.optInt("days", 1)).coerceIn(1, 7) - 1L)
                // pSize=15 limits how many meal rows one request returns.
                val body = LifeHttp.get("https://open.neis.go.kr/hub/mealServiceDietInfo?Type=json&pIndex=1&pSize=15&ATPT_OFCDC_SC_CODE=${saved.optString("office")}&SD_SCHUL_CODE=${saved.optString("code")}&MLSV_FROM_YMD=${ymd(from)}&MLSV_TO_YMD=${ymd(to)}")
                val ms = Neis.meals(body)
                if (ms.isEmpty()) "${saved.optString("name")} ${from}~${to} 급식 정보 없음(방학·주말·휴일이거나 아직 안 올라옴)"
                else "${saved.optString("name")} 급식(나이스):\n" + ms.joinToString("\n") { "${it.date} ${it.type}: ${it.dishes.joinToString(", ")} ${it.kcal}" }
            }
            "schedule" -> {
                if (!saved.has("code")) return "아직 학교를 안 정했어요. school_info(action=set, school=…) 먼저"
                val from = LifeDates.parse(args.optString("from")) ?: LocalDate.now()
                // Without to, the window is 45 days from from, and from itself defaults to today.
                val to = LifeDates.parse(args.optString("to")) ?: from.plusDays(45)
                val body = LifeHttp.get("https://open.neis.go.kr/hub/SchoolSchedule?Type=json&pIndex=1&pSize=100&ATPT_OFCDC_SC_CODE=${saved.optString("office")}&SD_SCHUL_CODE=${saved.optString("code")}&AA_FROM_YMD=${ymd(from)}&AA_TO_YMD=${ymd(to)}")
                val evs = Neis.events(body)
                if (evs.isEmpty()) "${saved.optString("name")} ${from}~${to} 학사일정 없음"
                else "${saved.optString("name")} 학사일정(나이스):\n" + evs.joinToString("\n") { "${it.date} ${it.name}" }
            }
            "alert" -> {
                if (!saved.has("code")) return "아직 학교를 안 정했어요. school_info(action=set, school=…) 먼저"
                // Defaults to 19:00 when at is blank.
                val at = args.optString("at").ifBlank { "19:00" }
                // 이전 학교 알림 교체.
                Schedules.all(ctx).filter { it.optString("prompt").startsWith("[학교 알림]") }.forEach { Schedules.cancel(ctx, it.optString("id")) }
                // The "[학교 알림]" prefix is what the cancel filter above matches, so changing it
                // here would leave older alerts running alongside new ones.
                val prompt = "[학교 알림] school_info 로 ${saved.optString("name")} 내일 급식(action=meal)과 앞으로 7일 학사일정(action=schedule)을 보고 show_info 카드로 짧게 알려줘"
                // Whatever Schedules.add returns becomes the reply for this action.
                Schedules.add(ctx, prompt, at, "daily")
            }
            else -> "action 은 set|meal|schedule|alert"
        }
    }

    /**
     * Turns yyyy-MM-dd into yyyyMMdd for the *_YMD query parameters.
     */
    private fun ymd(d: LocalDate) = d.toString().replace("-", "")
}
