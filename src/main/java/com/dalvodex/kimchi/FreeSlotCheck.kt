package com.dalvodex.kimchi

import org.json.JSONObject

// 그 시각을 막는 이유가 없으면 true
private class FreeSlotCheck(
    private val p: JSONObject,
    private val all: List<JSONObject>,
    private val date: String,
    private val item: String,
    private val people: Int,
    private val today: String,
    private val nowMin: Int,
    private val skipId: String?
) : (String) -> Boolean {
    /**
     * Any non-null reason from Shop.why blocks the slot; nowMin passes through unchanged and a null skipId goes as "".
     */
    override fun invoke(it: String) =
        Shop.why(p, all, date, it, item, people, today, nowMin, skipId.orEmpty()) == null
}
