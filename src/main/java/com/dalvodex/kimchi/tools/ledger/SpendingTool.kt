/*
 * Builds a spending report from card-approval texts in the phone's SMS inbox for one calendar
 * month. schema() declares optional month, category and query arguments. run() checks read
 * permission, turns the month into a millisecond range, and reads inbox messages newest first. It
 * parses each message into a Pay with PayParser, drops duplicates, and narrows the rows by
 * category and query. It then appends PayParser's summary and up to ten recent payments.
 */
package com.dalvodex.kimchi.tools.ledger

import android.net.Uri
import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.Sms
import com.dalvodex.kimchi.tools.AgentTool
import com.dalvodex.kimchi.tools.ToolEnv
import com.dalvodex.kimchi.tools.ToolKit
import com.dalvodex.kimchi.tools.ToolText
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import org.json.JSONObject

/**
 * "이번 달 배달비 얼마?" — 받은 문자함에서 카드 승인 문자를 긁어 집계한다.
 * 인터넷 안 탐. 폰에 문자 읽기 권한이 있어야 동작.
 */
class SpendingTool : AgentTool {
    override val name = "spending"

    override fun schema(): JSONObject = ToolKit.fn(name,
        "💳 결제 문자 가계부: 받은 카드·은행 승인 문자를 읽어 달(month)별 합계·카테고리"
            + "(배달·카페·편의점·교통·마트·쇼핑·식비·구독·통신·의료·기타)·카드별·많이 쓴 곳과 최근 결제 "
            + "목록. '이번 달 배달비 얼마?'는 category=배달, '스벅에 얼마 썼어?'는 query=스타벅스. "
            + "결과는 show_info 카드로",
        JSONObject()
            .put("month", ToolKit.s("yyyy-MM (비우면 이번 달)"))
            .put("category", ToolKit.s("카테고리(비우면 전부)"))
            .put("query", ToolKit.s("가게·카드 이름 글자")),
        emptyList())

    override fun label(a: JSONObject): String =
        "💳 ${ToolText.t(R.string.t_lb_010)} ${a.optString("month")} ${a.optString("category")}".trim()

    override fun run(env: ToolEnv, a: JSONObject): String {
        val ctx = env.ctx
        if (!Sms.canRead(ctx)) return "문자 읽기 권한이 없음. 사용자에게 설정에서 허용해 달라고 말할 것"
        val monthStr = a.optString("month").ifBlank {
            SimpleDateFormat("yyyy-MM", Locale.KOREA).format(Date())
        }
        // The parsed yyyy-MM is the first instant of that month in the default time zone, and one
        // month later is the exclusive end. For 12, the end rolls into January of the next year.
        val range = runCatching {
            val f = SimpleDateFormat("yyyy-MM", Locale.KOREA).parse(monthStr) ?: error("")
            val from = f.time
            val cal = Calendar.getInstance()
            cal.timeInMillis = from
            cal.add(Calendar.MONTH, 1)
            from to cal.timeInMillis
        }.getOrElse { return "month 는 yyyy-MM" }

        val rows = mutableListOf<Pay>()
        // 같은 결제(카드·금액·시각)는 한 번만 치도록 중복을 걸러 낸다.
        val seen = HashSet<String>()
        // Rows come newest first. The 1000 cap counts only parsed, non-duplicate payments, so
        // unparseable texts do not use it up.
        ctx.contentResolver.query(
            Uri.parse("content://sms/inbox"), arrayOf("body", "date"),
            "date >= ? AND date < ?", arrayOf(range.first.toString(), range.second.toString()),
            "date DESC",
        )?.use { c ->
            while (c.moveToNext() && rows.size < 1000) {
                val body = c.getString(0) ?: continue
                val p = PayParser.parse(body) ?: continue
                // When the parsed time is empty, the SMS date in millis stands in. Two texts with
                // the same card, amount and time keep only the newer one.
                if (seen.add("${p.card}|${p.amount}|${p.time.ifEmpty { c.getLong(1).toString() }}")) rows.add(p)
            }
        }

        // 카테고리·검색어로 좁힌다. "이번 달 배달비 얼마?"는 category=배달,
        // "스벅에 얼마 썼어?"는 query=스타벅스. 건수는 전체도 보여 주고,
        // 합계와 최근 목록은 좁힌 쪽으로.
        val cat = a.optString("category").trim()
        val q = a.optString("query").trim()
        // A category matches by substring in either direction, and an empty category matches
        // everything. The query matches merchant or card, ignoring case.
        val filtered = rows.filter {
            (cat.isEmpty() || it.category.contains(cat) || cat.contains(it.category)) &&
            (q.isEmpty() || it.merchant.contains(q, true) || it.card.contains(q, true))
        }
        val head = "${monthStr}" + (if (cat.isNotEmpty()) " · $cat" else "") +
            (if (q.isNotEmpty()) " · $q" else "") +
            " (승인 문자 ${rows.size}건 중 ${filtered.size}건)\n"
        if (filtered.isEmpty()) return head + "(해당 결제 문자 없음 — 카드 승인 문자를 받는 폰에서만 집계돼요)"
        // take(10) gives the newest payments because the query sorted by date descending.
        return head + PayParser.summarize(filtered) + "\n최근:\n" +
            filtered.take(10).joinToString("\n") {
                "${it.time} ${it.card} ${it.merchant} ${PayParser.won(it.amount)}" +
                    (if (it.kind == "취소") " (취소)" else "")
            }
    }
}
