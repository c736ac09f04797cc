/*
 * Creates or updates a named routine from a name, a prompt, and an optional time and set of days.
 * All four are passed as strings to `Routines.save`, whose returned string becomes the reply. The
 * schema text tells the model that a time makes the routine run on its own, while without one it
 * is started from a widget or chat button.
 */
package com.dalvodex.kimchi.tools.routine

import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.Routines
import com.dalvodex.kimchi.tools.AgentTool
import com.dalvodex.kimchi.tools.ToolEnv
import com.dalvodex.kimchi.tools.ToolKit
import com.dalvodex.kimchi.tools.ToolText
import org.json.JSONObject

/** 반복 할 일 만들기·고치기. */
class RoutineSaveTool : AgentTool {
    override val name = "routine_save"
    override fun label(a: JSONObject) = "🔁 ${ToolText.t(R.string.t_lb_037)} · ${a.optString("name")}"
    override fun schema(): JSONObject = ToolKit.fn(
        name,
        "🔁 루틴 만들기·고치기: 자주 하는 부탁 묶음에 이름을 붙인다. 홈 화면 위젯·대화의 버튼으로 " +
            "누르거나, time 을 주면 그 시각(days 요일)에 저절로 돌고 결과를 알림. " +
            "예: name=퇴근, prompt='집 근처 마트 할인 행사 찾고 내일 날씨 알려줘', time=18:30, days=평일",
        JSONObject()
            .put("name", ToolKit.s("짧은 이름(퇴근·출근·주말 장보기)"))
            .put("prompt", ToolKit.s("그때 할 부탁 전부"))
            .put("time", ToolKit.s("HH:mm, 버튼으로만이면 빈칸"))
            .put("days", ToolKit.s("매일|평일|주말|월수금 …, 빈칸=매일")),
        listOf("name", "prompt"),
    )

    /**
     * Only `name` and `prompt` are required, so an omitted `time` or `days` arrives as an empty
     * string. The schema describes an empty `time` as button-only and empty `days` as every day,
     * and interpreting them is left to `Routines.save`.
     */
    override fun run(env: ToolEnv, a: JSONObject) =
        Routines.save(env.ctx, a.optString("name"), a.optString("prompt"),
            a.optString("time"), a.optString("days"))
}
