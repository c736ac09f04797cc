/*
 * Builds the Korean question sentences that card buttons send; each one names the item and ends
 * with the URL in parentheses. The item name is the first non-blank of title, name, item and
 * product, trimmed and cut to 60 characters. It is wrapped in ‘’ quotes, or replaced by a generic
 * phrase when all are blank.
 */
package com.dalvodex.kimchi.cards

import org.json.JSONObject

/** 카드 버튼이 보낼 질문 문장을 만든다. */
object CardAsk {
    private fun name(p: JSONObject): String = sequenceOf("title", "name", "item", "product")
        .map { p.optString(it).trim() }.firstOrNull { it.isNotEmpty() }.orEmpty().take(60)

    private fun quotedName(p: JSONObject): String = name(p).let { if (it.isEmpty()) "이 페이지" else "‘$it’" }

    fun read(p: JSONObject, url: String): String =
        "${quotedName(p)} 내용을 읽고 핵심만 알려줘 ($url)"

    /**
     * Takes the title directly instead of a JSON object; it has the same 60-character cap but a
     * different fallback phrase.
     */
    fun more(title: String, url: String): String =
        "${if (title.isBlank()) "이 내용" else "‘${title.take(60)}’"}을(를) 더 자세히 알려줘 ($url)"

    fun product(p: JSONObject, url: String): String =
        "${quotedName(p)} 상품을 자세히 알려줘(옵션·배송비·후기) ($url)"

    fun sellers(p: JSONObject, url: String): String =
        "${quotedName(p)} 판매처별 가격과 배송비를 비교해줘 ($url)"

    fun delivery(p: JSONObject, url: String): String =
        "${quotedName(p)} 배송이 어디까지 왔는지 알려줘 ($url)"

    fun ticket(p: JSONObject, url: String): String =
        "${quotedName(p)} 예매 일정과 방법을 알려줘 ($url)"

    /** 유튜브 링크인지 판별. */
    fun isVideo(url: String): Boolean = "youtube.com" in url || "youtu.be" in url
}
