/*
 * Offers the model a show_map tool that puts a map card in front of the user. schema describes the
 * arguments: a required title, an optional search query and path flag, and items carrying
 * coordinates, address, hours and route kind and color. label shows how many places the call
 * holds. run turns the arguments into a card of type "map" and appends it to env.cards.
 */
package com.dalvodex.kimchi.tools.map

import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.tools.AgentTool
import com.dalvodex.kimchi.tools.ToolEnv
import com.dalvodex.kimchi.tools.ToolKit
import com.dalvodex.kimchi.tools.ToolText
import org.json.JSONArray
import org.json.JSONObject

internal class ShowMapTool : AgentTool {
    override val name = "show_map"

    /**
     * Schema fragment for numeric fields, used for lat and lng.
     */
    private fun num() = JSONObject().put("type", "number")

    /**
     * Only "title" is required. Every other argument, including items, may be absent.
     */
    override fun schema() = ToolKit.fn(name,
        "지도 카드 보여 주기(‘지도로 보여줘’). 위도·경도가 있으면 작은 지도에 번호 핀, 없으면 네이버 지도 검색 화면. 아래에 장소별 길안내 버튼. query 는 장소가 없을 때 지도에서 찾을 말(예: 강남역)",
        JSONObject()
            .put("title", ToolKit.s("카드 제목(예: 강남역 근처 지금 여는 약국)"))
            .put("subtitle", ToolKit.s("기준 시각·출처(예: 08:10 기준 · 카카오맵)"))
            .put("query", ToolKit.s("지도 검색어(장소가 없을 때)"))
            .put("path", JSONObject().put("type", "boolean")
                .put("description", "true 면 items 를 순서대로 선으로 이어 경로선(점마다 kind=출발·승차·하차·도착, color). 대중교통 길찾기는 route_find 가 카드를 만든다"))
            .put("big_url", ToolKit.s("지도 크게 보기 주소(비우면 네이버 지도 검색)"))
            .put("note", ToolKit.s("한 줄 주의(예: 영업시간은 바뀔 수 있어요, 가기 전에 확인)"))
            .put("items", JSONObject().put("type", "array").put("items", JSONObject().put("type", "object").put("properties",
                JSONObject()
                .put("name", ToolKit.s("이름")).put("category", ToolKit.s("종류"))
                .put("address", ToolKit.s("주소"))
                .put("open", ToolKit.s("영업중·영업전·영업종료"))
                .put("hours", ToolKit.s("영업시간")).put("rating", ToolKit.s("별점"))
                .put("reviews", ToolKit.s("리뷰 수")).put("extra", ToolKit.s("유가·대기 등 한 줄"))
                .put("distance", ToolKit.s("거리"))
                .put("lat", num()).put("lng", num()).put("url", ToolKit.s("자세히 보기 주소"))
                .put("note", ToolKit.s("한 줄 메모"))
                .put("kind", ToolKit.s("경로선일 때: 출발·승차·하차·도착"))
                .put("color", ToolKit.s("경로선 색 #RRGGBB"))
            ))),
        listOf("title"))

    /**
     * The count shows 0 when items is missing.
     */
    override fun label(a: JSONObject) =
        "🗺️ ${ToolText.t(R.string.t_lb_088)} · ${ToolText.t(R.string.t_n_places, a.optJSONArray("items")?.length() ?: 0)}"

    override fun run(env: ToolEnv, a: JSONObject): String {
        // Parsing a.toString() builds a new object, so setting "type" and "items" leaves a
        // untouched. Every other argument passes into the card as given, and items falls back to
        // an empty array.
        env.cards.put(JSONObject(a.toString()).put("type", "map")
            .put("items", a.optJSONArray("items") ?: JSONArray()))
        // The same fixed text is returned whatever the items hold.
        return "지도 카드를 보여 줬음"
    }
}
