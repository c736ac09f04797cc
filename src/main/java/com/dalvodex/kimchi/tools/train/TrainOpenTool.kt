/*
 * Exposes a booking-open reminder to an agent as three actions and never books or pays. run reads
 * the line (default korail) and the travel date once, then branches on action. "when" reports the
 * regular open time from TrainOpen.regularOpen. "alert" picks an open time, asks TrainOpen.alertAt
 * for a reminder time relative to now, adds a link card to env.cards and schedules a message
 * through Schedules.add. "open" only adds the card.
 */
package com.dalvodex.kimchi.tools.train

import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.Schedules
import com.dalvodex.kimchi.tools.AgentTool
import com.dalvodex.kimchi.tools.ToolEnv
import com.dalvodex.kimchi.tools.ToolKit
import com.dalvodex.kimchi.tools.ToolText
import com.dalvodex.kimchi.tools.life.LifeDates

import java.time.LocalDateTime

import org.json.JSONArray
import org.json.JSONObject

/**
 * 기차표 예매 오픈 알림 툴.
 *
 * 핵심 = 결제·예매는 절대 안 한다 → 언제 열리는지 계산해 알림을 걸고,
 * 열 때 예매 화면을 여는 카드만 만들어 둔다. 예매는 사용자가 직접.
 *  - when  : 규칙으로 예상 오픈 시각을 알려줌(명절은 공지 확인 필요하다고 덧붙임).
 *  - alert : 그 시각(또는 명시 시각)에 알림을 예약하고, 클릭 카드도 만들어 둠.
 *  - open  : 지금 당장 예매 화면 열기 카드.
 */
class TrainOpenTool : AgentTool {
    override val name: String = "train_open"

    override fun schema(): JSONObject {
        val params = JSONObject()
            .put("action", JSONObject().put("type", "string").put("enum",
                JSONArray(listOf("when", "alert", "open"))))
            .put("travel_date", ToolKit.s("승차일 yyyy-MM-dd"))
            .put("open_at", ToolKit.s("예매 오픈 yyyy-MM-dd HH:mm(명절 공지)"))
            .put("line", JSONObject().put("type", "string").put("enum",
                JSONArray(listOf("korail", "srt"))))
            .put("title", ToolKit.s("알림 이름(예: 추석 귀성 부산행)"))
        return ToolKit.fn(name,
            "기차표 예매 오픈 알림. action: when(travel_date: 평소 표가 열리는 시각=승차 한 달 전 07시) " +
                "| alert(travel_date 또는 open_at, line=korail|srt, title: 열리기 10분 전 알림 + 예매 화면 열기 카드) " +
                "| open(line: 지금 예매 화면 열기 카드). 명절(설·추석) 예매는 날짜가 따로 공지되니 web_search 로 코레일·SRT 공지를 찾아 open_at 으로 넣는다. 예매·결제는 사용자가 직접(매크로 금지)",
            params, listOf("action"))
    }

    override fun label(a: JSONObject) = ("🚄 ${ToolText.t(R.string.t_lb_099)} · ${a.optString("action")} ${a.optString("title")}").trim()

    /**
     * Adds a card only while env.cards holds fewer than 3 entries, so later cards are silently
     * dropped, and repeated calls can add the same link twice.
     */
    private fun card(env: ToolEnv, line: String) {
        if (env.cards.length() < 3) env.cards.put(
            JSONObject().put("type", "link").put("url", TrainOpen.url(line))
                .put("title", ToolText.t(R.string.t_tr_open, TrainOpen.lineName(line)))
        )
    }

    override fun run(env: ToolEnv, a: JSONObject): String {
        // Any value other than "srt" (case-insensitive) is treated as Korail by TrainOpen.url and
        // lineName.
        val line = a.optString("line", "korail")
        // May be null on a missing or unparsable date; only "when" and "alert" depend on it.
        val travel = LifeDates.parse(a.optString("travel_date"))
        return when (a.optString("action")) {
            "open" -> {
                card(env, line)
                "${TrainOpen.lineName(line)} 예매 화면 열기 카드를 만들었음(예매·결제는 사용자가 직접)"
            }
            "when" -> {
                if (travel == null) return "travel_date(승차일)가 필요해요"
                val open = TrainOpen.regularOpen(travel)
                "$travel 승차 ${TrainOpen.lineName(line)} 표는 ${open.format(TrainOpen.FMT)}부터 예매(평소 기준: 한 달 전 07시). 명절은 따로 공지되니 공지 확인 필요"
            }
            "alert" -> {
                // 명시 open_at 우선(명절 공지 등), 없으면 승차일 규칙값.
                val openDt = TrainOpen.parseTime(a.optString("open_at"))
                    ?: (if (travel != null) TrainOpen.regularOpen(travel) else null)
                    ?: return "travel_date 또는 open_at(yyyy-MM-dd HH:mm)이 필요해요"
                // Example with the default 10-minute lead: opening at 07:00 and now 06:55 means
                // 06:50 has passed but opening has not, so the reminder is set for 06:56; at 07:00
                // or later alertAt gives null and this early return fires.
                val alertDt = TrainOpen.alertAt(openDt, LocalDateTime.now())
                    ?: return "예매가 이미 열렸어요(${openDt.format(TrainOpen.FMT)}). open 으로 예매 화면 카드를 만들 수 있어요"
                // With a blank title and no travel date, the fallback trims to just "기차표".
                val title = a.optString("title").ifBlank { "${travel ?: ""} 기차표".trim() }
                card(env, line)
                // This text is what the scheduled entry carries; it tells the agent to make only a
                // link card and reply in one line.
                val msg = "[예매 오픈] $title: ${TrainOpen.lineName(line)} 예매가 ${openDt.format(TrainOpen.FMT)}에 열려요. " +
                    "propose_action type=link url=${TrainOpen.url(line)} title='${TrainOpen.lineName(line)} 예매 화면 열기' " +
                    "카드만 만들고 한 줄로 알려 줘. 예매·결제는 하지 않는다"
                "${Schedules.add(env.ctx, msg, alertDt.format(TrainOpen.FMT), "none")} (열리기 10분 전 알림)"
            }
            else -> "action 은 when|alert|open"
        }
    }
}
