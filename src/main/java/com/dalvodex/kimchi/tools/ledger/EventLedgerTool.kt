/*
 * Keeps a ledger of money given or received for weddings, funerals, first-birthday parties and
 * similar events, and scans recent text messages for such invitations and notices. The ledger is a
 * list of JSON records that LifeStore stores under the "ledger" key. run reloads that list on
 * every call and then branches on action. add and delete change the list and save all of it back.
 * list filters and totals the records through Ledger, and scan reads messages through SmsScan and
 * turns them into events with EventParse, without writing to the ledger.
 */
package com.dalvodex.kimchi.tools.ledger

import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.tools.AgentTool
import com.dalvodex.kimchi.tools.ToolEnv
import com.dalvodex.kimchi.tools.ToolKit
import com.dalvodex.kimchi.tools.ToolText
import com.dalvodex.kimchi.tools.life.LifeStore
import com.dalvodex.kimchi.tools.life.SmsScan
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject

/**
 * 경조사 원장 — 누가 언제 뭘 냈는지.
 */
class EventLedgerTool : AgentTool {
    override val name = "event_ledger"

    /**
     * Only action is required; each action reads just the fields it needs and ignores the rest.
     */
    override fun schema(): JSONObject = ToolKit.fn(
        name,
        "경조사 장부. action: scan(최근 문자에서 청첩장·부고·돌잔치를 찾아 종류·누구·날짜·시간·장소·발인·계좌를 뽑음 → 일정은 propose_action calendar 카드) | add(person,kind,amount,dir=냄|받음,date,note 기록) | list(query 로 사람·종류 찾기, 합계 포함: '민수 결혼식 얼마 냈지?') | delete(id). 돈 보내기는 하지 않는다",
        JSONObject()
            .put("action", JSONObject()
                .put("type", "string")
                .put("enum", JSONArray(listOf("scan", "add", "list", "delete"))))
            .put("days", JSONObject().put("type", "integer").put("description", "scan: 며칠 전 문자까지(기본 60)"))
            .put("person", ToolKit.s("누구(예: 김민수)"))
            .put("kind", ToolKit.s("결혼|부고|돌잔치|생일|기타"))
            .put("amount", ToolKit.s("금액(예: 10만원)"))
            .put("dir", JSONObject().put("type", "string").put("enum", JSONArray(listOf("냄", "받음"))))
            .put("date", ToolKit.s("yyyy-MM-dd"))
            .put("note", ToolKit.s("메모(예: 회사 동기, 화환)"))
            .put("query", ToolKit.s("찾을 이름·종류"))
            .put("id", ToolKit.s("지울 기록 id")),
        listOf("action"),
    )

    override fun label(a: JSONObject): String =
        "💌 ${ToolText.t(R.string.t_lb_011)} · ${a.optString("action")} ${a.optString("person")}".trim()

    override fun run(env: ToolEnv, a: JSONObject): String {
        val ctx = env.ctx
        val list = LifeStore.list(ctx, "ledger").toMutableList()
        return when (a.optString("action")) {
            "add" -> {
                // The amount is parsed before the person check, and its result is formatted with
                // "%,d", so it is a whole number; 100000 prints as "100,000".
                val amount = Ledger.amount(a.optString("amount"))
                // A blank person returns from run at once, so nothing is saved.
                val who = a.optString("person").trim().ifEmpty { return "person(누구)이 필요해요" }
                val item = JSONObject()
                    .put("id", System.currentTimeMillis().toString())
                    .put("person", who)
                    .put("kind", a.optString("kind", "기타"))
                    .put("amount", amount)
                    .put("dir", a.optString("dir", "냄"))
                    .put("date", a.optString("date").ifBlank { LocalDate.now().toString() })
                    .put("note", a.optString("note"))
                list.add(item)
                LifeStore.save(ctx, "ledger", list)
                "기록했어요: ${item.optString("date")} $who ${item.optString("kind")} ${"%,d".format(amount)}원 ${item.optString("dir")}"
            }
            "list" -> {
                // The search key falls back to person when query is blank.
                val key = a.optString("query").ifBlank { a.optString("person") }
                // Dates sort as strings, newest first. Only the first 30 hits are printed, but
                // Ledger.summary totals all of them.
                val hit = list.filter { Ledger.matches(it, key) }.sortedByDescending { it.optString("date") }
                if (hit.isEmpty()) "장부에 '$key' 기록이 없어요" else
                    hit.take(30).joinToString("\n") { o ->
                        "[${o.optString("id")}] ${o.optString("date")} ${o.optString("person")} ${o.optString("kind")} ${"%,d".format(o.optInt("amount"))}원 ${o.optString("dir")} ${o.optString("note")}".trim()
                    } + "\n" + Ledger.summary(hit)
            }
            "scan" -> {
                // Returns early without permission to read messages, so no scan is attempted.
                if (!SmsScan.canRead(ctx)) return "문자 읽기 권한이 없음. 설정에서 허용해 달라고 안내"
                val items = SmsScan.find(
                    ctx,
                    Regex("청첩|결혼|웨딩|부고|별세|장례|발인|빈소|돌잔치|첫돌|소천|영면"),
                    a.optInt("days", 60).coerceIn(1, 365),
                    40,
                )
                val evs = JSONArray()
                for (it in items) {
                    // 문자를 받은 날짜
                    val received = Instant.ofEpochMilli(it.date)
                        .atZone(ZoneId.systemDefault()).toLocalDate()
                    // Messages that EventParse cannot turn into an event are skipped.
                    val parsed = EventParse.parse(it.body, received) ?: continue
                    evs.put(JSONObject()
                        .put("kind", parsed.kind)
                        .put("who", parsed.who)
                        .put("date", parsed.date)
                        .put("time", parsed.time)
                        .put("place", parsed.place)
                        .put("until", parsed.until)
                        .put("account", parsed.account)
                        .put("received", received.toString())
                        .put("past", parsed.date.isNotEmpty() && LocalDate.parse(parsed.date).isBefore(LocalDate.now())))
                }
                // The returned JSON text is cut off at 5000 characters.
                if (evs.length() == 0) "최근 문자에 청첩장·부고가 없어요" else
                    JSONObject().put("count", evs.length()).put("events", evs)
                        .put("note", "past=false 인 것만 일정 카드(propose_action calendar)로. 누가 보낸 건지 모르면 who 비워 둠. 계좌로 돈 보내기는 사용자가 직접").toString().take(5000)
            }
            "delete" -> {
                // Every record with the given id is removed. The list is saved even when nothing
                // matched.
                val removed = list.removeAll { it.optString("id") == a.optString("id") }
                LifeStore.save(ctx, "ledger", list)
                if (removed) "지웠어요" else "그런 기록이 없어요"
            }
            else -> "action 은 scan|add|list|delete"
        }
    }
}
