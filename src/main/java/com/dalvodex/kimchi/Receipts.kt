/*
 * Keeps a receipt ledger as one JSON array string under a single key in private shared
 * preferences. It adds entries and reports totals per month. add reloads the whole list through
 * all, checks it for duplicates, appends the new entry and rewrites the list.
 */
package com.dalvodex.kimchi

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/** 가계부 — 영수증을 모아 월 합계로 본다. */
object Receipts {
    private const val KEY = "ledger_receipts"
    private fun sp(ctx: Context) = ctx.getSharedPreferences("kimchi_prefs", Context.MODE_PRIVATE)

    fun all(ctx: Context): List<JSONObject> {
        // A missing or unparsable value yields an empty ledger instead of an error.
        val a = runCatching { JSONArray(sp(ctx).getString(KEY, "[]")) }.getOrDefault(JSONArray())
        return (0 until a.length()).map { a.getJSONObject(it) }
    }

    /** date: "yyyy-MM" / "yyyy-MM-dd" / "" (모름). 같은 가게·날짜·금액이면 중복으로 보고 건너뛴다. */
    fun add(ctx: Context, store: String, date: String, total: Int, items: String): String {
        if (total <= 0) return "금액이 없어 기록하지 않았어요"
        val list = all(ctx).toMutableList()
        // An entry counts as a duplicate only when store, date and total all match. Items and the
        // timestamp are ignored.
        if (list.any { it.optString("store") == store && it.optString("date") == date && it.optInt("total") == total })
            return "이미 기록한 영수증이에요"
        list.add(JSONObject().put("store", store).put("date", date).put("total", total).put("items", items).put("at", System.currentTimeMillis()))
        // Only the newest 500 entries are stored, so the oldest ones drop out.
        sp(ctx).edit().putString(KEY, JSONArray(list.takeLast(500)).toString()).apply()
        // The first 7 characters turn "yyyy-MM-dd" into "yyyy-MM". An empty date gives an empty
        // month, which totals every entry.
        val month = date.take(7)
        return "가계부에 적었어요 · %s %,d원 (%s 영수증 합계 %,d원)".format(store.ifEmpty { "가게" }, total, month.ifEmpty { "전체" }, monthTotal(list, month))
    }

    /**
     * Months match by date prefix, and an empty month matches every entry. Entries dated "" never
     * match a non-empty month.
     */
    fun monthTotal(l: List<JSONObject>, month: String): Int =
        l.filter { month.isEmpty() || it.optString("date").startsWith(month) }.sumOf { it.optInt("total") }

    fun listText(ctx: Context, month: String): String {
        val l = all(ctx).filter { month.isEmpty() || it.optString("date").startsWith(month) }
        if (l.isEmpty()) return "(영수증 기록 없음)"
        // %,d groups thousands, so 12000 prints as "12,000". The total line is formatted
        // separately from the joined rows.
        return l.joinToString("\n") { "%s %s %,d원".format(it.optString("date"), it.optString("store"), it.optInt("total")) } +
            "\n합계 %,d원 (${l.size}건)".format(l.sumOf { it.optInt("total") })
    }
}
