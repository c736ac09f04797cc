/*
 * Reads recent call-log entries and returns them as plain text, one line per call. The entries can
 * be filtered by call type and by a fragment of a name or number. run() first checks that
 * READ_CALL_LOG is granted through PhoneHub.ensure. It then queries the CallLog provider with a
 * type selection, loads rows into Row objects, filters them in memory and keeps the first n. The
 * companion's format() renders the result.
 */
package com.dalvodex.kimchi.tools.phone

import android.Manifest
import android.provider.CallLog
import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.phone.PhoneHub
import com.dalvodex.kimchi.tools.AgentTool
import com.dalvodex.kimchi.tools.ToolEnv
import com.dalvodex.kimchi.tools.ToolKit
import com.dalvodex.kimchi.tools.ToolText
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

/**
 * 최근 통화 기록 — "놓친 전화 뭐 있어요?", "이 번호 아까 전에 전화한 거 있어?".
 * 콜백은 하지 않는다 — 확인일 뿐이다.
 */
class CallLogTool : AgentTool {

    override val name = "call_log"

    override fun schema(): JSONObject = ToolKit.fn(
        name,
        "통화 기록 읽기. kind=missed(놓친 전화)|incoming|outgoing|all, " +
                "query 로 이름·번호 일부 거르기, n 개(기본 15). '놓친 전화 있어?', " +
                "'어제 누구랑 통화했지', '이 번호 언제 왔어'에 쓴다. 다시 걸기는 여기서 하지 않는다" +
                "(사용자가 고르면 ai_call 카드나 전화 화면으로).",
        JSONObject()
            .put("kind", ToolKit.s("missed | incoming | outgoing | all"))
            .put("query", ToolKit.s("이름·번호 일부"))
            .put("n", JSONObject().put("type", "integer")),
        emptyList(),
    )

    override fun label(a: JSONObject) = "📞 " + ToolText.t(R.string.t_lb_calllog)

    override fun run(env: ToolEnv, a: JSONObject): String {
        // Without the permission, run returns an instruction for the model instead of querying, so
        // no provider call is made.
        if (!PhoneHub.ensure(env.ctx, listOf(Manifest.permission.READ_CALL_LOG))) {
            return "통화 기록 허락이 없음. 사용자에게 허락이 필요하다고 한 줄로 알릴 것"
        }
        // Any kind other than missed, incoming or outgoing falls to the else branch below, giving
        // a null selection and every call type.
        val kind = a.optString("kind", "all")
        val query = a.optString("query").trim()
        // A missing n gives 15, and values are clamped, so 0 becomes 1 and 100 becomes 60.
        val n = a.optInt("n", 15).coerceIn(1, 60)

        val where = when (kind) {
            "missed" -> "type=${CallLog.Calls.MISSED_TYPE}"
            "incoming" -> "type=${CallLog.Calls.INCOMING_TYPE}"
            "outgoing" -> "type=${CallLog.Calls.OUTGOING_TYPE}"
            else -> null
        }
        val rows = mutableListOf<Row>()
        // Any exception from the query or cursor is turned into a text result by onFailure, whose
        // return leaves run itself.
        runCatching {
            env.ctx.contentResolver.query(
                CallLog.Calls.CONTENT_URI,
                arrayOf(
                    CallLog.Calls.NUMBER,
                    CallLog.Calls.CACHED_NAME,
                    CallLog.Calls.TYPE,
                    CallLog.Calls.DATE,
                    CallLog.Calls.DURATION,
                ),
                where,
                null,
                CallLog.Calls.DEFAULT_SORT_ORDER
            )?.use { c ->
                while (c.moveToNext() && rows.size < 400) {
                    // Column indexes follow the projection order. Null numbers or names become
                    // empty strings. Because the loop stops after 400 rows, filtering only sees
                    // the first 400 rows in default sort order.
                    rows += Row(
                        number = c.getString(0) ?: "",
                        name = c.getString(1) ?: "",
                        type = c.getInt(2),
                        at = c.getLong(3),
                        sec = c.getLong(4),
                    )
                }
            }
        }.onFailure { return "통화 기록을 읽지 못함: ${it.message}" }

        // 이름은 대소문자 무시로, 번호는 숫자만 남겨 비교한다
        val filtered = rows.filter { r ->
            query.isEmpty() ||
                    r.name.contains(query, ignoreCase = true) ||
                    r.number.filter { ch -> ch.isDigit() }.contains(query.filter { ch -> ch.isDigit() }
                        .ifEmpty { "\u0000" })
        }.take(n)
        // In the filter, a query such as "010-12" is reduced to its digits, 01012, and matched
        // against the number's digits. A query with no digits, like "Kim", is replaced by a NUL
        // character that digit strings never contain, so only the name can match.
        return format(filtered)
    }

    /**
     * Here at is the call's DATE column in epoch milliseconds, and sec is its DURATION in seconds.
     */
    data class Row(val number: String, val name: String, val type: Int, val at: Long, val sec: Long)

    companion object {
        /**
         * A single formatter is shared by all format calls and prints month, day, hour and minute,
         * without a year.
         */
        private val fmt = SimpleDateFormat("MM-dd HH:mm", Locale.KOREA)

        /**
         * Types outside these four codes, such as voicemail or blocked calls, are shown as "기타".
         */
        fun kindWord(t: Int) = when (t) {
            CallLog.Calls.MISSED_TYPE -> "놓침"
            CallLog.Calls.INCOMING_TYPE -> "받음"
            CallLog.Calls.OUTGOING_TYPE -> "걺"
            CallLog.Calls.REJECTED_TYPE -> "거절"
            else -> "기타"
        }

        /**
         * For example, an unnamed row with number 0101234 and sec 125 ends with "모르는 번호 0101234 ·
         * 2분 5초". With sec 0 the duration part is left out.
         */
        fun format(rows: List<Row>): String =
            if (rows.isEmpty()) "(해당하는 통화 기록 없음)"
            else rows.joinToString("\n") { r ->
                val who = if (r.name.isNotEmpty()) r.name else "모르는 번호"
                val dur =
                    if (r.sec > 0) " · ${r.sec / 60}분 ${r.sec % 60}초" else ""
                "${fmt.format(Date(r.at))} · ${kindWord(r.type)} · $who ${r.number}$dur"
            }
    }
}
