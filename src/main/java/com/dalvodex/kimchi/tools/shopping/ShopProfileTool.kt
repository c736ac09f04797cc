/*
 * Adds points to a shopping market's record and returns the current shop ranking text. When market
 * is non-blank, run first adds to it through ShopPrefs.bump. It then returns ShopPrefs.profileText
 * in every case, so a call without market only reads the ranking.
 */
package com.dalvodex.kimchi.tools.shopping

import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.ShopPrefs
import com.dalvodex.kimchi.tools.AgentTool
import com.dalvodex.kimchi.tools.ToolEnv
import com.dalvodex.kimchi.tools.ToolKit
import com.dalvodex.kimchi.tools.ToolText
import org.json.JSONObject

/** 자주 가는 쇼핑몰 — 기록 추가(market) + 순위 보기. */
class ShopProfileTool : AgentTool {
    override val name = "shop_profile"

    /**
     * No argument is required, so an empty call is valid and just shows the ranking.
     */
    override fun schema() = ToolKit.fn(
        name,
        "자주 가는 쇼핑몰 순위(고른·담은·주문한 기록 + 로그인 여부). market 과 points 를 주면 기록을 더한다" +
            "(주문 내역을 훑어 센 결과를 넣을 때: 주문 1건=3점)",
        JSONObject()
            .put("market", ToolKit.s("쇼핑몰 이름(기록할 때만)"))
            .put("points", JSONObject().put("type", "integer")),
        emptyList()
    )

    override fun label(a: JSONObject): String =
        if (a.optString("market").isNotBlank())
            "🛍️ ${ToolText.t(R.string.t_lb_018)} · ${a.optString("market")}"
        else "🛍️ ${ToolText.t(R.string.t_lb_019)}"

    override fun run(env: ToolEnv, a: JSONObject): String {
        val market = a.optString("market")
        // points defaults to 1 and is clamped to 1..50, so 0 or -5 become 1 and 120 becomes 50;
        // one order counts as 3.
        if (market.isNotBlank()) ShopPrefs.bump(env.ctx, market, a.optInt("points", 1).coerceIn(1, 50))
        return ShopPrefs.profileText(env.ctx)
    }
}
