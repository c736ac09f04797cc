/*
 * Builds the agent tool that lists monthly bills and subscriptions and schedules reminders for
 * them, without cancelling or paying anything. run loads the saved list from LifeStore under
 * "bills" once, then branches on action. scan parses payment SMS through BillParse, groups
 * repeating charges and merges them with hand-added entries; add, remove and scan each rewrite the
 * whole list. Reminders are one-shot Schedules entries found by the prompt prefix "[결제 알림]
 * merchant ", so remind and remove can cancel earlier ones, and each reminder prompt asks the
 * agent to call remind again, which chains them month to month.
 */
package com.dalvodex.kimchi.tools.bills

import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.Schedules
import com.dalvodex.kimchi.tools.AgentTool
import com.dalvodex.kimchi.tools.ToolEnv
import com.dalvodex.kimchi.tools.ToolKit
import com.dalvodex.kimchi.tools.ToolText
import com.dalvodex.kimchi.tools.life.LifeStore
import com.dalvodex.kimchi.tools.life.SmsScan
import org.json.JSONArray
import org.json.JSONObject
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

// 공과금·구독 관리. 매달 나가는 돈을 한눈에·미리 알게 한다.
// 문자에서 출금·자동이체·고지를 파싱해 반복 결제를 묶고, 알림으로 리마인드한다.
// 해지·결제는 하지 않는다 — 보기와 알림만.

class BillsSubsTool : AgentTool {
    override val name = "bills_subs"
    /**
     * Only action is required; merchant, amount, day and months are read with opt defaults, so a
     * missing value becomes an empty string or 0.
     */
    override fun schema(): JSONObject = ToolKit.fn(name,
        "공과금·구독 관리: 결제·자동이체·고지 문자(폰 안에서만 읽음)로 매달 나가는 돈 목록. " +
        "action: scan(문자를 읽어 목록 갱신·월 합계) | list(저장된 목록) | remind(merchant 비우면 전부: 다음 결제 전날 20시 알림) | " +
        "add(merchant,amount,day 직접 추가) | remove(merchant). 해지·결제는 하지 않는다",
        JSONObject()
            .put("action", JSONObject().put("type", "string")
                .put("enum", JSONArray(listOf("scan", "list", "remind", "add", "remove"))))
            .put("merchant", ToolKit.s("서비스 이름(예: 넷플릭스)"))
            .put("amount", JSONObject().put("type", "integer"))
            .put("day", JSONObject().put("type", "integer").put("description", "매달 결제일"))
            .put("months", JSONObject().put("type", "integer").put("description", "scan: 몇 달 문자까지(기본 4)")),
        listOf("action"))

    override fun label(a: JSONObject) =
        "💳 ${ToolText.t(R.string.t_lb_095)} · ${a.optString("action")} ${a.optString("merchant")}".trim()

    /**
     * The next payment date is recomputed from the stored day and today on every call, so it is
     * not saved with the entry.
     */
    private fun rowText(o: JSONObject, today: LocalDate): String =
        "${o.optString("merchant")} · ${"%,d".format(o.optInt("amount"))}원 · 매달 ${o.optInt("day")}일" +
            "(${o.optString("category")}) · 다음 ${BillParse.nextDue(o.optInt("day"), today)}"

    override fun run(env: ToolEnv, a: JSONObject): String {
        val ctx = env.ctx
        val today = LocalDate.now()
        // This snapshot is read before any branch runs, and every branch filters or extends it
        // before saving.
        val saved = LifeStore.list(ctx, "bills")
        return when (a.optString("action")) {
            "scan" -> {
                if (!SmsScan.canRead(ctx)) return "문자 읽기 권한이 없음. 설정에서 허용해 달라고 안내"
                // 결제 관련 키워드 중 하나라도 들어간 문자를 넉넉히 모은다
                val filter = Regex("승인|결제|자동이체|출금|청구|납부|고지|이용요금")
                // The lookback in days is months clamped to 1..12 times 31, so the default of 4
                // gives 124 days and a request for 20 gives 372.
                val msgs = SmsScan.find(ctx, filter, a.optInt("months", 4).coerceIn(1, 12) * 31, 300)
                // Each message date is turned into a local date in the device zone before parsing,
                // and messages the parser rejects are dropped.
                val charges = msgs.mapNotNull { m ->
                    val d = Instant.ofEpochMilli(m.date)
                        .atZone(ZoneId.systemDefault()).toLocalDate()
                    BillParse.parse(m.body, d)
                }
                val found = BillParse.recurring(charges)
                // 사용자가 직접 넣은 항목은 보존, 스캔이 만든 건 새로고침
                val manual = saved.filter { it.optBoolean("manual") }
                val scanned = found.map { f ->
                    JSONObject().put("merchant", f.merchant).put("amount", f.amount).put("category", f.category)
                        .put("day", f.day).put("months", f.months).put("last", f.last.toString())
                }
                // A scanned merchant replaces a manual entry with the exact same name, and the
                // replacement carries no manual flag, so a later scan treats it as scanned.
                val merged = scanned + manual.filter { m -> found.none { it.merchant == m.optString("merchant") } }
                LifeStore.save(ctx, "bills", merged)
                // The monthly total adds amount from every merged entry, and an entry without an
                // amount counts as 0.
                if (merged.isEmpty()) "결제 문자 ${msgs.size}통에서 매달 나가는 돈을 못 찾았어요(카드 앱 알림만 쓰면 문자가 없을 수 있음)"
                else "결제 문자 ${msgs.size}통 → 매달 나가는 돈 ${merged.size}건, 한 달 약 ${"%,d".format(merged.sumOf { it.optInt("amount") })}원:\n" +
                    merged.joinToString("\n") { rowText(it, today) } +
                    "\n(금액은 마지막 문자 기준)"
            }
            "list" -> {
                if (saved.isEmpty()) "아직 목록이 없어요. bills_subs(action=scan) 먼저"
                else saved.joinToString("\n") { rowText(it, today) }.let { lines ->
                    lines + "\n한 달 약 ${"%,d".format(saved.sumOf { it.optInt("amount") })}원"
                }
            }
            "remind" -> {
                if (saved.isEmpty()) "아직 목록이 없어요. bills_subs(action=scan) 먼저"
                else {
                    // The trailing space in the prefix keeps a name such as 넷플 from matching
                    // reminders for a longer name that starts with it.
                    val only = a.optString("merchant").trim()
                    // An empty merchant selects every saved entry, so one call can set reminders
                    // for the whole list.
                    val targets = saved.filter { only.isEmpty() || it.optString("merchant") == only }
                    if (targets.isEmpty()) "목록에 '$only' 이 없어요"
                    else targets.map { b ->
                        val m = b.optString("merchant")
                        // 같은 결제의 옛 리마인더 정리(중복 방지)
                        Schedules.all(ctx).filter { it.optString("prompt").startsWith("[결제 알림] $m ") }
                            .forEach { Schedules.cancel(ctx, it.optString("id")) }
                        val due = BillParse.nextDue(b.optInt("day"), today)
                        // If the payment falls tomorrow, the day before is today, which is not
                        // after today, so today is used, and a reminder is never set in the past.
                        val remindAt = due.minusDays(1).let { if (it.isAfter(today)) it else today }
                        val prompt = "[결제 알림] $m 내일($due) 약 ${"%,d".format(b.optInt("amount"))}원 결제 예정. " +
                            "show_info 로 짧게 알려 주고, bills_subs(action=remind, merchant=$m) 로 다음 달 알림을 다시 걸어 줘"
                        // 결제 전날 20시에 1회 발동, 전날이 이미 지났으면 오늘 20시
                        val result = Schedules.add(ctx, prompt, "${remindAt} 20:00", "none")
                        "$result ($m 결제 전날 20시. 알림이 울리면 다음 달 것을 스스로 다시 걸어 매달 이어짐)"
                    }.joinToString("\n")
                }
            }
            "add" -> {
                val m = a.optString("merchant").trim()
                when {
                    m.isEmpty() -> "merchant 가 필요해요"
                    // A missing day defaults to 0, which fails this range check, while a missing
                    // amount is saved as 0.
                    a.optInt("day", 0) !in 1..31 -> "day(매달 결제일 1~31)가 필요해요"
                    else -> {
                        // An existing entry with the same name is replaced, and the manual flag
                        // lets a later scan keep this entry.
                        LifeStore.save(ctx, "bills", saved.filter { it.optString("merchant") != m } + JSONObject()
                            .put("merchant", m).put("amount", a.optInt("amount")).put("category", "직접")
                            .put("day", a.optInt("day")).put("manual", true))
                        "추가했어요: $m 매달 ${a.optInt("day")}일"
                    }
                }
            }
            "remove" -> {
                // Unlike add, the name is not trimmed, so it must match the stored merchant
                // exactly for the entry and its reminders to be removed.
                val m = a.optString("merchant")
                LifeStore.save(ctx, "bills", saved.filter { it.optString("merchant") != m })
                Schedules.all(ctx).filter { it.optString("prompt").startsWith("[결제 알림] $m ") }
                    .forEach { Schedules.cancel(ctx, it.optString("id")) }
                "목록과 알림에서 뺐어요: $m"
            }
            else -> "action 은 scan|list|remind|add|remove"
        }
    }
}
