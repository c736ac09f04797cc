/*
 * Turns an area, a kind of care and a time of day into one place query, runs it through the map
 * places tool and filters the hits by open status. The filtered list is stored on the shared
 * environment so that later display tools can show it. Public pharmacy or emergency-room data for
 * the area is added when the kind asks for it. The reply then gets the query, fixed official links
 * and a caveat, and is returned as JSON text.
 */
package com.dalvodex.kimchi.tools.medical

import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.tools.AgentTool
import com.dalvodex.kimchi.tools.ToolEnv
import com.dalvodex.kimchi.tools.ToolKit
import com.dalvodex.kimchi.tools.ToolText
import com.dalvodex.kimchi.tools.data.PublicKr
import com.dalvodex.kimchi.tools.map.MapPlacesTool
import org.json.JSONArray
import org.json.JSONObject

/**
 * medical_find — 지역(area)과 진료과·종류(kind)로 병원·약국·응급실을 찾는다.
 */
class MedicalFindTool : AgentTool {

    override val name = "medical_find"

    override fun schema() = ToolKit.fn(
        name,
        "병원·약국 찾기: 지금 진료 중인 병원·소아과·치과, 야간·휴일 약국, 달빛어린이병원, 응급실. " +
            "약국은 official_pharmacies(국립중앙의료원 영업 시간, 가까운 순), " +
            "응급실은 official_er(실시간 가용 병상)를 먼저 쓰고 출처를 밝힌다. " +
            "카카오맵 영업 상태로 거르고 공식 안내(응급의료포털 E-Gen·휴일지킴이약국) 주소를 함께 준다. " +
            "결과는 show_places/show_map, 예약은 place url·booking_search 를 link 카드로(예약 확정은 사람이)",
        JSONObject()
            .put("area", ToolKit.s("동네·역 이름. 모르면 where_am_i 먼저"))
            .put(
                "kind",
                ToolKit.s("사용자가 말한 진료과·종류 그대로(약국·병원·소아과·이비인후과·치과·피부과·응급실 등). 사용자가 과를 말하지 않았으면 '병원'으로 두고 내과 등으로 짐작하지 말 것"),
            )
            .put("when", JSONObject().put("type", "string").put("enum", JSONArray(listOf("now", "night", "holiday"))))
            .put("open_only", JSONObject().put("type", "boolean").put("description", "지금 문 연 곳만(기본 true)")),
        listOf("area", "kind"),
    )

    override fun label(a: JSONObject) = "🏥 ${ToolText.t(R.string.t_lb_096)} · ${a.optString("area")} ${a.optString("kind")}".trim()

    override fun run(env: ToolEnv, a: JSONObject): String {
        // A missing "when" falls back to "now", so a call with only area and kind still asks for
        // places that are open at present.
        val query = Medical.query(a.optString("area"), a.optString("kind"), a.optString("when", "now"))
        val places = MapPlacesTool().run(env, JSONObject().put("query", query))
        // The filter keeps only open places unless the caller passes open_only false.
        val result = Medical.filter(places, a.optBoolean("open_only", true))
        // This is set before any public data is added, so env.places holds only the filtered map
        // hits; if the filter result has no places array, an empty array is stored.
        env.places = result.optJSONArray("places") ?: JSONArray()
        // 공공데이터가 있으면 달아 준다 — 국립중앙의료원 영업 시간, E-GEN 실시간 병상. 없어도 카카오맵 단독으로 간다.
        if (a.optString("kind").contains("약국")) {
            // The key is added only when the lookup returns non-null. The pharmacy and emergency
            // checks are separate, so a kind naming both gets both keys.
            PublicKr.pharmacies(env.ctx, a.optString("area"))?.let { result.put("official_pharmacies", it) }
        }
        if (a.optString("kind").contains("응급")) {
            PublicKr.ers(env.ctx, a.optString("area"))?.let { result.put("official_er", it) }
        }
        result.put("query", query)
            // 공식 안내 링크를 출처와 함께 준다.
            .put("official", JSONArray()
                .put(JSONObject().put("title", "응급의료포털 E-Gen(문 연 병원·약국)").put("url", "https://www.e-gen.or.kr/"))
                .put(JSONObject().put("title", "휴일지킴이약국(대한약사회)").put("url", "https://www.pharm114.or.kr/")))
            .put("note", "영업 상태는 지도 표시 기준이라 다를 수 있음. 휴일·야간은 가기 전 전화 확인. 예약 확정은 사용자가 예약 페이지에서")
        // The serialized reply is cut to its first 6000 characters.
        return result.toString().take(6000)
    }
}
