/*
 * Exposes creating a one-off or repeating scheduled job as an agent tool. schema() declares
 * prompt, at and repeat, label() shows the requested time and repeat mode, and run() passes all
 * three strings to Schedules.add and returns its reply.
 */
package com.dalvodex.kimchi.tools.schedule

import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.Schedules
import com.dalvodex.kimchi.tools.AgentTool
import com.dalvodex.kimchi.tools.ToolEnv
import com.dalvodex.kimchi.tools.ToolKit
import com.dalvodex.kimchi.tools.ToolText
import org.json.JSONArray
import org.json.JSONObject

class ScheduleTaskTool : AgentTool {
    override val name: String = "schedule_task"

    override fun schema(): JSONObject {
        val properties = JSONObject()
            .put("prompt", ToolKit.s("그때 할 일(예: 쿠팡 휴지 30롤 최저가 확인해서 알려줘)"))
            .put("at", ToolKit.s("yyyy-MM-dd HH:mm 또는 HH:mm"))
            .put(
                "repeat", JSONObject().put("type", "string")
                    .put("enum", JSONArray(listOf("none", "hourly", "daily", "weekly")))
            )
        return ToolKit.fn(
            "schedule_task",
            "예약·반복 작업 만들기: 정한 시각에 김치가 prompt 를 스스로 실행하고 결과를 알림으로 보냄",
            properties, listOf("prompt", "at", "repeat")
        )
    }

    override fun label(a: JSONObject): String =
        "⏰ ${ToolText.t(R.string.t_lb_013)} · ${a.optString("at")} ${a.optString("repeat")}"

    override fun run(env: ToolEnv, a: JSONObject): String {
        return Schedules.add(
            env.ctx, a.optString("prompt"),
            a.optString("at"), a.optString("repeat", "none")
        )
    }
}
