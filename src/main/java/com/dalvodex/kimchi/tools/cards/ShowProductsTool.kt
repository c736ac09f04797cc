/*
 * Shows products as a choice card in env.cards. schema asks for a required items array of product
 * objects, with price and original as integers and badges as a string array. run fills in item
 * images, removes every earlier products card and appends the new one, so after a successful run
 * the list holds exactly one products card. Its result text tells the agent that the user's pick
 * continues the conversation by item number.
 */
package com.dalvodex.kimchi.tools.cards

import com.dalvodex.kimchi.Browser
import com.dalvodex.kimchi.ProductImages
import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.tools.AgentTool
import com.dalvodex.kimchi.tools.ToolEnv
import com.dalvodex.kimchi.tools.ToolKit
import com.dalvodex.kimchi.tools.ToolText
import org.json.JSONArray
import org.json.JSONObject

/** show_products — the product card, built from browser_products result items. */
class ShowProductsTool : AgentTool {
    override val name = "show_products"

    override fun schema(): JSONObject {
        val props = JSONObject()
            .put("title", ToolKit.s("카드 제목(예: 강아지 간식 · 싼 순)"))
            .put("items", JSONObject().put("type", "array").put(
                "items",
                JSONObject().put("type", "object").put(
                    "properties",
                    JSONObject()
                        .put("title", ToolKit.s("상품명"))
                        .put("price", JSONObject().put("type", "integer"))
                        .put("original", JSONObject().put("type", "integer"))
                        .put("discount", ToolKit.s("할인율 숫자"))
                        .put("badges", JSONObject().put("type", "array").put("items", JSONObject().put("type", "string")))
                        .put("rating", ToolKit.s("별점"))
                        .put("reviews", ToolKit.s("리뷰 수"))
                        .put("arrive", ToolKit.s("도착 안내"))
                        .put("image", ToolKit.s("사진 주소"))
                        .put("url", ToolKit.s("상품 주소"))
                        .put("source", ToolKit.s("쿠팡·네이버 등"))
                        .put("note", ToolKit.s("한 줄 추천 이유(짧게)")),
                ),
            ))
        return ToolKit.fn(
            name,
            "사용자에게 상품을 예쁜 객관식 카드로 보여 주기(3~5개). browser_products 결과의 값을 그대로 옮겨 넣는다. 사용자가 하나를 고르면 그 번호로 대화가 이어진다",
            props, listOf("items"),
        )
    }

    override fun run(env: ToolEnv, a: JSONObject): String {
        // Missing or non-array items become an empty array.
        val items = a.optJSONArray("items") ?: JSONArray()
        // This early return comes before any image lookup, so earlier products cards stay in place
        // when items is empty.
        if (items.length() == 0) return "상품이 없음"
        // Attach known product images to the items.
        for (i in 0 until items.length()) items.optJSONObject(i)?.let(ProductImages::fill)
        // Fill the images still missing; a failure here is ignored.
        runCatching { Browser.completeProductImages(items) }
        // A new products card replaces any earlier products cards.
        for (i in env.cards.length() - 1 downTo 0) {
            // Walking from the last index down keeps the indexes of unvisited entries valid while
            // remove shifts later elements left. Going upward would skip the entry after each
            // removal.
            if (env.cards.optJSONObject(i)?.optString("type") == "products") env.cards.remove(i)
        }
        // The same items array is stored after the image steps have filled it in place. title
        // falls back to an empty string when absent.
        env.cards.put(
            JSONObject().put("type", "products").put("title", a.optString("title")).put("items", items),
        )
        return "상품 카드를 보여 줌(사용자가 고르면 그 번호로 이어짐)"
    }

    override fun label(a: JSONObject) = "🛒 ${ToolText.t(R.string.t_lb_041)} · ${ToolText.t(R.string.t_n_items, a.optJSONArray("items")?.length() ?: 0)}"
}
