/*
 * Defines an agent tool that fills the dialer with a carrier call-forwarding code for the AI
 * answer mode, leaving the call button to the user. run needs a linked AI number from
 * AiTel.fromNumber before anything else. It then picks an off, busy or on code from AnswerMode and
 * posts the dial. It returns a message telling the model what to tell the user.
 */
package com.dalvodex.kimchi.tools.aitel

import android.os.Handler
import android.os.Looper
import com.dalvodex.kimchi.AiTel
import com.dalvodex.kimchi.AnswerMode
import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.tools.AgentTool
import com.dalvodex.kimchi.tools.ToolEnv
import com.dalvodex.kimchi.tools.ToolKit
import com.dalvodex.kimchi.tools.ToolText
import org.json.JSONArray
import org.json.JSONObject

class AnswerModeTool : AgentTool {
    override val name = "answer_mode"
    override fun schema(): JSONObject = ToolKit.fn(name,
        "응답원 모드: '내가 못 받으면 AI 가 받게 해줘', '응답원 모드 켜/꺼'. " +
            "on=무응답 20초 뒤 넘기기, busy=통화 중일 때도, off=모든 착신전환 끄기. " +
            "다이얼에 통신사 착신전환 코드를 채우고, 통화 버튼은 사용자가 누른다(회선 설정이라). "
            + "AI 전화(070)가 연결돼 있어야 함",
        JSONObject()
            .put("action", JSONObject().put("type", "string").put("enum", JSONArray(listOf("on", "busy", "off")))),
        listOf("action"))
    override fun label(a: JSONObject) = "🙋 " + ToolText.t(R.string.t_lb_031) + " · " + a.optString("action")
    override fun run(env: ToolEnv, a: JSONObject): String {
        val tel = AiTel.fromNumber(env.ctx)
        // An empty AI number ends the call here, before any code is built, because the on and busy
        // codes are made from that number.
        if (tel.isEmpty()) return "AI 전화(070 번호)가 연결 안 됨. 설정 › AI 전화"
        // "busy" gets the busy-forwarding code; every other action except "off", including a
        // missing one, gets the on code built from the AI number.
        val code = when (a.optString("action")) {
            "off" -> AnswerMode.off(AnswerMode.carrier(env.ctx))
            "busy" -> AnswerMode.onBusy(tel)
            else -> AnswerMode.on(tel)
        }
        // The dial is posted to the main looper, so it runs on the UI thread whichever thread
        // calls run; run returns without waiting for it.
        Handler(Looper.getMainLooper()).post { AnswerMode.dial(env.ctx, code) }
        return "다이얼에 " + code + " 를 채웠음. 사용자에게 '통화 버튼을 누르면 신청돼요(끄려면 응답원 모드 꺼줘)'라고 안내"
    }
}
