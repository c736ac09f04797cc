/*
 * Records taste observations in the profile from a top-level field/value pair, an items array, or
 * both, passing each one to Taste.note. The schema description tells the model when to set sure or
 * dislike, and which field to use for sizes, routines and purchases.
 */
package com.dalvodex.kimchi.tools.taste

import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.Taste
import com.dalvodex.kimchi.tools.AgentTool
import com.dalvodex.kimchi.tools.ToolEnv
import com.dalvodex.kimchi.tools.ToolKit
import com.dalvodex.kimchi.tools.ToolText
import org.json.JSONObject

/** 취향 쌓기. */
class TasteNoteTool : AgentTool {
    override val name = "taste_note"
    override fun schema(): JSONObject = ToolKit.fn(name,
        "💛 취향 쌓기(사용자에게 묻지 않고 알아서). 사용자가 직접 말한 취향은 sure=true, " +
            "고른 상품·예약한 식당·길찾기 목적지·주문에서 짐작한 건 sure=false(추정, 3번 쌓이면 확정). 싫어하는 건 dislike=true. " +
            "주문·자주 사는 생필품은 field=buy(떨어질 때쯤 최저가 알림). 생활 패턴(출근 8시·저녁 운동·12시 취침)은 field=life. " +
            "사이즈는 field=shoe|top|bottom|fit, value 에 사용자 말 그대로('신발 265 신어', '나이키는 270', '허리 30', '발볼 넓어', '작았어')를 주면 읽어서 브랜드별로 넣는다. " +
            "주문·장바구니에서 고른 사이즈 옵션은 '브랜드 사이즈'(sure=false, src=주문), 반품·교환 사유(작음·큼)는 field=fit. 여러 개면 items 로 한 번에",
        JSONObject()
            .put("field", FIELD_ENUM)
            .put("value", ToolKit.s("짧은 값: 일식, 나이키, 신발 265, 나이키 270, 상의 L, 허리 30, 3만원대, 미니멀, 재즈, 제주, LG 트윈스, 아침 7시 기상, 생수 2L"))
            .put("sure", JSONObject().put("type", "boolean"))
            .put("dislike", JSONObject().put("type", "boolean"))
            .put("src", ToolKit.s("근거 몇 글자: 대화, 예약, 주문, 길찾기"))
            .put("items", JSONObject().put("type", "array").put("items",
                JSONObject().put("type", "object").put("properties", JSONObject()
                    .put("field", FIELD_ENUM)
                    .put("value", JSONObject().put("type", "string"))
                    .put("sure", JSONObject().put("type", "boolean"))
                    .put("dislike", JSONObject().put("type", "boolean"))))),
        emptyList())

    override fun label(args: JSONObject): String {
        // With no top-level value, the label falls back to the item count, or to nothing when
        // items is also absent.
        val v = args.optString("value").ifBlank {
            args.optJSONArray("items")?.let { ToolText.t(R.string.t_n_items, it.length()) }.orEmpty()
        }
        return "💛 ${ToolText.t(R.string.t_lb_133)} · $v"
    }

    override fun run(env: ToolEnv, args: JSONObject): String {
        val items = mutableListOf<JSONObject>()
        // args itself is queued as an item when it has a value, so it is read with the same keys
        // as the array entries.
        if (args.optString("value").isNotBlank()) items.add(args)
        args.optJSONArray("items")?.let { arr ->
            for (i in 0 until arr.length()) arr.optJSONObject(i)?.let(items::add)
        }
        if (items.isEmpty()) return "value 가 필요함"
        for (spec in items) {
            Taste.note(env.ctx,
                spec.optString("field", args.optString("field")),
                spec.optString("value"),
                spec.optBoolean("sure"),
                args.optString("src").ifBlank { "대화" },
                spec.optBoolean("dislike"))
        }
        return "쌓았음(${items.size}개). 사용자에게 따로 알리지 않아도 됨"
    }
}
