/*
 * Gives the agent a phone clock tool that sets an alarm, starts a timer or opens the alarm list.
 * The schema declares `kind` plus hour, minute, seconds, label and repeat days. `label` builds a
 * short display line, and `run` dispatches on `kind` to `PhoneInfo`. Any `kind` other than "timer"
 * or "list", including a missing one, takes the alarm path in both methods.
 */
package com.dalvodex.kimchi.tools.phone

import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.phone.PhoneInfo
import com.dalvodex.kimchi.tools.AgentTool
import com.dalvodex.kimchi.tools.ToolEnv
import com.dalvodex.kimchi.tools.ToolKit
import com.dalvodex.kimchi.tools.ToolText
import org.json.JSONArray
import org.json.JSONObject

class AlarmTool : AgentTool {
    override val name = "phone_alarm"

    override fun schema() = ToolKit.fn(
        name,
        "폰 시계 앱 알람·타이머: alarm(시·분, 반복 요일), timer(초), list(알람 목록 열기). " +
            "'7시에 깨워줘'·'라면 3분 타이머' 같은 부탁. 김치 앱 안 알림(N분 뒤 알려줘)은 " +
            "propose_action type=reminder 를 쓴다",
        JSONObject()
            .put("kind", PhoneToolKit.e("종류", "alarm", "timer", "list"))
            .put("hour", PhoneToolKit.n("알람 시(0~23)"))
            .put("minute", PhoneToolKit.n("알람 분"))
            .put("seconds", PhoneToolKit.n("타이머 길이(초)"))
            .put("label", ToolKit.s("이름(예: 약 먹기)"))
            .put("days", JSONObject().put("type", "array")
                .put("items", JSONObject().put("type", "number"))
                .put("description", "반복 요일(1=일,2=월,…,7=토). 없으면 한 번"),
            ),
        listOf("kind"),
    )

    /**
     * Timer labels show whole minutes by integer division, so 90 seconds shows 1 and 45 shows 0.
     * Alarm times are zero-padded, so hour 7 and minute 5 give " 07:05".
     */
    override fun label(a: JSONObject) = when (a.optString("kind")) {
        "timer" -> "⏲ " + ToolText.t(R.string.t_lbm_timer, a.optInt("seconds") / 60)
        "list" -> "⏰ " + ToolText.t(R.string.t_lbm_alarms)
        else -> "⏰ " + ToolText.t(R.string.t_lbm_alarm) +
            String.format(" %02d:%02d", a.optInt("hour"), a.optInt("minute"))
    }

    override fun run(env: ToolEnv, a: JSONObject): String = when (a.optString("kind")) {
        "timer" -> {
            val s = a.optInt("seconds")
            // `optInt` yields 0 when seconds is absent, so a missing or non-positive length
            // returns an error string to the agent instead of calling `setTimer`.
            if (s <= 0) "seconds 가 필요함"
            else PhoneInfo.setTimer(env.ctx, s, a.optString("label"))
        }
        "list" -> PhoneInfo.showAlarms(env.ctx)
        else -> {
            // Without days the list stays empty, which the schema describes as a one-time alarm.
            val days = a.optJSONArray("days") ?: JSONArray()
            // Out-of-range hour and minute are clamped, not rejected, so hour 25 becomes 23. Day
            // entries outside 1..7 are dropped, and non-numeric ones read as 0 and are dropped
            // too, so [2, 9, 4] becomes [2, 4].
            PhoneInfo.setAlarm(
                env.ctx,
                a.optInt("hour").coerceIn(0, 23),
                a.optInt("minute").coerceIn(0, 59),
                a.optString("label"),
                (0 until days.length()).map { days.optInt(it) }.filter { it in 1..7 },
            )
        }
    }
}
