/*
 * Turns place data into a "places" card appended to env.cards. Items come from the picks ids,
 * looked up in env.placeResults.all. Without picks they come from the items argument. When picks
 * is absent and items is empty, they come from the first five of env.places. label reports how
 * many places the card will show, and run returns a short Korean status string for the agent.
 */
package com.dalvodex.kimchi.tools.map

import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.tools.AgentTool
import com.dalvodex.kimchi.tools.ToolEnv
import com.dalvodex.kimchi.tools.ToolKit
import com.dalvodex.kimchi.tools.ToolText
import org.json.JSONArray
import org.json.JSONObject

/** map_places 결과(picks)나 직접 넘긴 items 를 장소 카드로 보여준다. */
class ShowPlacesTool : AgentTool {
    override val name = "show_places"

    private fun num(): JSONObject = JSONObject().put("type", "number")

    override fun schema(): JSONObject = ToolKit.fn(name, "장소 카드 보여 주기(약국·병원·주유소·가게 3~8곳). 방금 map_places 로 찾은 곳이면 picks 에 id 만 넘긴다(items 를 쓰지 않는다). 그 밖에는 items 에 값을 옮긴다. 줄마다 지도 보기(네이버 지도)·길안내(네이버지도·카카오맵·T맵 앱) 버튼이 붙는다", JSONObject()
        .put("title", ToolKit.s("카드 제목(예: 강남역 근처 지금 여는 약국)"))
        .put("subtitle", ToolKit.s("기준 시각·출처(예: 08:10 기준 · 카카오맵)"))
        .put("query", ToolKit.s("지도 검색어(장소가 없을 때)"))
        .put("note", ToolKit.s("한 줄 주의(예: 영업시간은 바뀔 수 있어요, 가기 전에 확인)"))
        .put("picks", JSONObject().put("type", "array").put("items", num())
            .put("description", "map_places 결과의 id 들(보여 줄 순서대로)"))
        .put("items", JSONObject().put("type", "array").put("items", JSONObject().put("type", "object").put("properties", JSONObject()
            .put("name", ToolKit.s("이름"))
            .put("category", ToolKit.s("종류"))
            .put("address", ToolKit.s("주소"))
            .put("open", ToolKit.s("영업중·영업전·영업종료"))
            .put("hours", ToolKit.s("영업시간"))
            .put("rating", ToolKit.s("별점"))
            .put("reviews", ToolKit.s("리뷰 수"))
            .put("extra", ToolKit.s("유가·대기 등 한 줄"))
            .put("distance", ToolKit.s("거리"))
            .put("lat", num())
            .put("lng", num())
            .put("url", ToolKit.s("자세히 보기 주소"))
            .put("note", ToolKit.s("한 줄 메모"))))), listOf("title"))

    /**
     * Counts picks when that array is non-empty, otherwise items; e.g. picks [3,7] with five items
     * gives 2.
     */
    override fun label(json: JSONObject): String =
        "📍 ${ToolText.t(R.string.t_lb_089)} · ${ToolText.t(R.string.t_n_places, (json.optJSONArray("picks")?.takeIf { it.length() > 0 }?.length()) ?: (json.optJSONArray("items")?.length() ?: 0))}"

    override fun run(env: ToolEnv, args: JSONObject): String {
        var items = args.optJSONArray("items") ?: JSONArray()
        val picks = args.optJSONArray("picks")
        val latest = env.places
        if (picks != null && picks.length() > 0) {
            val all = env.placeResults.all
            // Indexes results by "id". A duplicate id keeps the last object, and an object without
            // an id lands under 0 through optInt.
            val pool = (0 until all.length()).mapNotNull { all.optJSONObject(it) }.associateBy { it.optInt("id") }
            val picked = JSONArray()
            // Builds each entry from its string form, so the card holds its own copy. Unknown ids
            // are skipped here.
            for (i in 0 until picks.length()) pool[picks.optInt(i)]?.let { picked.put(JSONObject(it.toString())) }
            // Any unknown id fails the whole call rather than showing a partial card; e.g. picks
            // [1,9] with only id 1 known gives 1 ≠ 2.
            if (picked.length() != picks.length()) return "목적지의 검색 ID를 확인할 수 없어요. 장소 이름으로 다시 검색하세요."
            items = picked
        }
        // Applies only when the picks key is missing; an empty picks array skips this fallback.
        if (picks == null && items.length() == 0 && latest.length() > 0) {
            for (i in 0 until minOf(5, latest.length())) latest.optJSONObject(i)?.let { items.put(JSONObject(it.toString())) }
        }
        if (items.length() == 0) return "장소가 없음"
        // The card is a copy of all arguments with type set, items replaced and picks removed.
        env.cards.put(JSONObject(args.toString()).put("type", "places").put("items", items).also { it.remove("picks") })
        return "장소 카드를 보여 줬음"
    }
}
