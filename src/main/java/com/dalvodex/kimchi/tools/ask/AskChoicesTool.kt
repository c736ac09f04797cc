/*
 * Defines an agent tool that shows the user a multiple-choice card instead of asking in open text.
 * run checks and trims the options, then appends one card object to env.cards. It returns a note
 * telling the model to keep its reply to one line and wait for the pick.
 */
package com.dalvodex.kimchi.tools.ask

import com.dalvodex.kimchi.tools.AgentTool
import com.dalvodex.kimchi.tools.ToolEnv
import com.dalvodex.kimchi.tools.ToolKit
import org.json.JSONArray
import org.json.JSONObject

class AskChoicesTool : AgentTool {
    override val name = "ask_choices"
    override fun schema(): JSONObject = ToolKit.fn(name,
        "사용자에게 무엇이든 물을 때 반드시 쓰는 객관식 카드. question 하나에 고를 보기 2~6개(짧게, " +
            "실제로 고를 수 있는 값: 찾은 병원·가게 이름, 시간, 날짜, 종류 등), " +
            "가장 나은 것 recommend 번호. 열린 질문만 글로 쓰지 말 것. " +
            "이 도구를 쓴 뒤 답 글은 한 줄로 짧게 하고 사용자가 고를 때까지 다음 일을 하지 않는다",
        JSONObject()
            .put("question", ToolKit.s("묻는 말 한 문장"))
            .put("options", JSONObject().put("type", "array").put("items",
                JSONObject().put("type", "string")).put("description", "보기 2~6개"))
            .put("recommend", JSONObject().put("type", "integer")
                .put("description", "추천 보기 번호(0부터), 없으면 -1")),
        listOf("question", "options"))
    /**
     * The label shows only the first 24 characters of the question.
     */
    override fun label(a: JSONObject) = "❓ ${a.optString("question").take(24)}"
    override fun run(env: ToolEnv, a: JSONObject): String {
        val opts = a.optJSONArray("options") ?: JSONArray()
        // A missing options array becomes empty above, so it also ends here, and no card is added.
        if (opts.length() < 2) return "보기는 2개 이상"
        // 보기는 최대 6개, 각 60자까지만 카드에 싣는다
        val clean = JSONArray()
        // For example, 8 options give a card with the first 6, and optString turns any non-string
        // item into its text form.
        for (i in 0 until minOf(opts.length(), 6)) clean.put(opts.optString(i).take(60))
        // recommend is stored as given; when absent it defaults to -1, meaning no recommendation.
        env.cards.put(JSONObject().put("type", "choices")
            .put("question", a.optString("question"))
            .put("options", clean)
            .put("recommend", a.optInt("recommend", -1)))
        return "객관식 카드를 띄웠음. 답 글은 한 줄로 끝내고 사용자가 고를 때까지 기다릴 것"
    }
}
