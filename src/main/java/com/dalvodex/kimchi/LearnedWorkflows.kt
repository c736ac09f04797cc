/*
 * Turns result cards into saved skills. record scans each card and hands a fixed step list to
 * remember when the card shows a product comparison, a multi-market purchase or a report file that
 * has content. remember registers the skill through Skills only when no skill with that name
 * exists yet. purchase saves the ordering workflow the same way, so repeated calls add each name
 * at most once.
 */
package com.dalvodex.kimchi

import android.content.Context
import com.dalvodex.kimchi.friends.Skills
import org.json.JSONArray

/** 기존 스킬 등록 경로를 재사용한다. 같은 스킬이 이미 있으면 중복 등록하지 않는다. */
internal object LearnedWorkflows {
    private fun remember(ctx: Context, name: String, steps: List<String>, ask: String) {
        // The name is the only duplicate key, so an existing skill keeps its old steps even if the
        // new list differs.
        if (Skills.byName(ctx, name) != null) return
        // The steps are stored as one newline-joined string, and the name fills both of the first
        // two arguments.
        Skills.add(ctx, name, name, steps.joinToString("\n"), "김치닷", ask = ask)
    }

    fun record(ctx: Context, cards: JSONArray) {
        for (i in 0 until cards.length()) {
            val card = cards.optJSONObject(i) ?: continue
            if (card.optString("type") == "products" && card.optBoolean("openProduct")) {
                // A missing items array counts as length 0, so a product card with no items
                // records nothing.
                if ((card.optJSONArray("items")?.length() ?: 0) >= 1) remember(ctx, "쿠팡 상품 비교",
                    listOf(
                        "상품명으로 쿠팡에서 검색",
                        "평점과 리뷰 수, 묶음 수량과 가격 확인",
                        "선택 가능한 상품 카드로 보여주기"
                    ), "쿠팡에서 살 상품을 비교해 줘")
            }
            if (card.optBoolean("marketPurchase") && (card.optJSONArray("items")?.length() ?: 0) >= 1) {
                remember(ctx, "여러 마켓 상품 비교",
                    listOf(
                        "상품명과 옵션으로 판매처 동시 조회",
                        "실제 구매 가능한 상품을 판매처별로 비교",
                        "선택한 상품의 주문서와 최종 금액 확인"
                    ), "여러 마켓에서 원하는 상품을 찾아서 사 줘")
            }
            if (card.optString("type") == "report") {
                // Only formats listed in ReportFiles.mime count. Any exception while locating or
                // measuring the file yields false, so an empty or unreadable file is never
                // recorded.
                val format = card.optString("format")
                // 실제로 내용이 있는 파일이 만들어졌을 때만 기억한다.
                if (format in ReportFiles.mime &&
                    runCatching { ReportFiles.file(ctx, card.optString("id"), format).length() > 0 }.getOrDefault(false)
                ) {
                    // A format of pdf, for example, gives the label PDF and the skill name "PDF 문서
                    // 만들기", so each distinct format becomes its own skill.
                    val label = format.uppercase()
                    remember(ctx, "$label 문서 만들기",
                        listOf(
                            "요청 내용으로 문서 작성",
                            "$label 파일 생성",
                            "첨부 파일을 열 수 있는지 확인하고 보관함에 저장"
                        ), "$label 문서 만들어 줘")
                }
            }
        }
    }

    fun purchase(ctx: Context) = remember(ctx, "쿠팡 상품 주문",
        listOf(
            "상품 후보를 가격·구성·후기로 비교",
            "고른 상품으로 새 주문서 준비",
            "상품·수량·배송비 포함 총액 다시 확인",
            "이번 주문의 결제 결정을 받은 뒤 한 번 제출",
            "쿠팡 주문 완료 확인"
        ), "쿠팡에서 살 상품을 골라 주문해 줘")
}
