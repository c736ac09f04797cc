/*
 * Shows review drafts as a card in env.cards. schema requires an items array whose objects carry
 * site, product, an integer rating, draft text, a url and an image. run appends a reviews card
 * holding those items exactly as given. Its result text tells the agent that posting is left to
 * the user pressing a button.
 */
package com.dalvodex.kimchi.tools.cards

import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.tools.AgentTool
import com.dalvodex.kimchi.tools.ToolEnv
import com.dalvodex.kimchi.tools.ToolKit
import com.dalvodex.kimchi.tools.ToolText
import org.json.JSONArray
import org.json.JSONObject

/** show_reviews — review draft cards. */
class ShowReviewsTool : AgentTool {
    override val name = "show_reviews"

    override fun schema(): JSONObject {
        val props = JSONObject().put("items", JSONObject().put("type", "array").put(
            "items",
            JSONObject().put("type", "object").put(
                "properties",
                JSONObject()
                    .put("site", ToolKit.s("쿠팡·네이버"))
                    .put("product", ToolKit.s("상품명"))
                    .put("rating", JSONObject().put("type", "integer"))
                    .put("text", ToolKit.s("리뷰 초안"))
                    .put("url", ToolKit.s("리뷰 쓰는 화면 주소"))
                    .put("image", ToolKit.s("상품 사진")),
            ),
        ))
        return ToolKit.fn(
            name,
            "리뷰 초안 카드 보여 주기. 사용자가 준 별점·느낌으로만 쓴 초안이어야 한다(지어내지 않음). 사용자가 '올리기'를 누르면 그 리뷰만 올릴 수 있다",
            props, listOf("items"),
        )
    }

    override fun run(env: ToolEnv, a: JSONObject): String {
        // A missing or non-array items value becomes an empty array and returns the no-draft text
        // without adding a card.
        val items = a.optJSONArray("items") ?: JSONArray()
        if (items.length() == 0) return "초안이 없음"
        // No title is read or stored for this card type. Earlier reviews cards stay, so each call
        // adds one more.
        env.cards.put(JSONObject().put("type", "reviews").put("items", items))
        return "리뷰 초안 카드를 보여 줌(올리기는 사용자가 누름)"
    }

    /**
     * The item count reads 0 when items is missing.
     */
    override fun label(a: JSONObject) = "✍️ ${ToolText.t(R.string.t_lb_046)} · ${ToolText.t(R.string.t_n_items, a.optJSONArray("items")?.length() ?: 0)}"
}
