/*
 * Turns a shop profile and its booking list into the script the shop AI follows on booking calls,
 * and handles a finished call. onCall starts a background thread that runs handleCall, which
 * renders the transcript with callText, asks the model for an intent, parses it, decides an action
 * and writes it to the booking ledger. onCall then either sends the confirmation SMS, leaves a
 * draft card, or just logs, and finally saves the chat and posts a notification.
 */
package com.dalvodex.kimchi

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

// 가게 예약 장부와 전화 예약 처리.
object Shop {

    // 전화로 예약을 잡을 때 가게 AI 에게 통째로 줄 연기 안내 — 가게 설정에서 만든다.
    fun callInstruction(p: JSONObject, all: List<JSONObject>, today: String, nowMin: Int): String {
        val ln = "\n"
        val name = CallGuide.scrub(p.optString("name").ifBlank { "가게" })
        // The fields asked for depend on the profile. A menu with two or more entries and a people
        // requirement give "날짜, 시각, 메뉴, 인원, 성함". A single-entry menu without people gives "날짜, 시각,
        // 성함".
        val got = "날짜" + ", " + "시각" + (if (Shop.menu(p.optString("menu")).size > 1) ", " + "메뉴" else "") +
                (if (Shop.needsPeople(p)) ", " + "인원" else "") + ", " + "성함"
        // Each full slot becomes a bullet line. Its leading spaces are trimmed away later when the
        // template is trimmed line by line.
        val full = Shop.fullSlots(p, all, today, nowMin).joinToString(ln) { "  · $it" }
        val kind = CallGuide.scrub(p.optString("kind", "가게"))
        // Defaults apply only when the key is absent, so a stored empty string is shown as empty.
        val openTime = p.optString("open", "10:00")
        val closeTime = p.optString("close", "20:00")
        val off = p.optString("closed")
        val slot = p.optInt("slot", 60)
        val menu = p.optString("menu")
        val addr = p.optString("addr")
        val way = p.optString("way")
        val rules = p.optString("rules")
        // After interpolation every line is trimmed and blank lines are dropped. Source
        // indentation and an empty interpolated value never leave gaps in the instruction.
        return """
[가게 예약 전화 — 아래 내용이 위의 개인 응대보다 먼저다]
이 번호로 온 전화는 '$name'($kind) 예약 전화로 받는다. 첫마디는 "안녕하세요, ${name}입니다. 예약 도와드릴까요?"로 한다.
- 오늘은 ${dayWord(today)}이다. 영업 $openTime~$closeTime, 쉬는 날: ${off.ifBlank { "없음" }}, 예약은 ${slot}분 간격.
- 메뉴·서비스: ${(menu.ifBlank { "(따로 없음)" }).replace("\n", " / ").let { CallGuide.scrub(it) }}
- 주소: ${addr.ifBlank { "(없음)" }.let { CallGuide.scrubKeepAddress(it) }} / 오는 방법: ${way.ifBlank { "(없음)" }.let { CallGuide.scrubKeepAddress(it) }}. 손님이 위치·오는 길을 물으면 이대로 알려 준다.
- 안내 사항: ${rules.ifBlank { "(없음)" }.let { CallGuide.scrub(it) }}
- 예약에 받을 것: $got. 한 번에 하나씩 묻고, 다 받으면 "○월 ○일 ○요일 ○시 … 맞으시죠?"라고 복창해 확인받는다.
- 이미 찬 시간(받지 않는다):
${full.ifBlank { "  · 없음" }}
- 찬 시간·쉬는 날·영업시간 밖이면 안 된다고 하고 같은 날 가까운 다른 시간을 권한다.
- 확인받으면 "예약 접수해 드렸습니다. 확인 문자 보내 드릴게요."라고 한다. 변경·취소도 받는다(성함과 원래 예약 날짜를 받는다).
- 할인·환불·예약금 같은 약속은 하지 않는다. 위에 없는 것을 물으면 "사장님께 확인 후 연락드리겠습니다"라고 한다.
- 예약과 상관없는 전화(택배·영업 등)는 위의 개인 응대대로 받는다.
""".trim().lines().map { it.trim() }.filter { it.isNotBlank() }.joinToString(ln)
    }

    // 통화 기록(요약 + 발화 줄)을 AI 에게 줄 글로 만든다. 빈 발화는 뺀다.
    fun callText(summary: String, lines: List<Pair<Boolean, String>>): String {
        val head = if (summary.isNotBlank()) "요약: $summary\n" else ""
        // A true flag marks the caller's line and false marks the shop AI's line. A blank summary
        // omits the summary line entirely.
        return "[가게 AI 가 받은 전화 통화 기록]\n" + head + lines.filter { it.second.isNotBlank() }
            .joinToString("\n") { (t, s) -> if (t) "예약 전화: $s" else "내: $s" }
    }

    // 통화 기록을 AI 에게 보내 예약 의도를 받고, 결정(예약 등록/변경/취소)을 계산해 장부에 반영한다.
    // dry 면 계산만 하고 장부는 건드리지 않는다.
    fun handleCall(ctx: Context, number: String, summary: String, lines: List<Pair<Boolean, String>>, dry: Boolean): Decision {
        val p = profile(ctx)
        val all = list(bookings(ctx))
        val today = today()
        // The whole transcript is sent as one user turn with a single input_text part.
        val turns = JSONArray().put(JSONObject().put("role", "user").put("content", JSONArray()
            .put(JSONObject().put("type", "input_text").put("text", callText(summary, lines)))))
        val agent = Agent(ctx, Store(ctx))
        // The shared booking prompt gets call-specific rules appended. These say the reply is the
        // post-call confirmation SMS and must stay empty when nothing was settled.
        val text = agent.text(
            prompt(p, all, number, today, hm(nowMin())) +
            "\n- 지금 입력은 문자가 아니라 가게 AI 가 받은 전화 통화 기록이다. 통화에서 손님과 정한 예약을 그대로 옮긴다(손님이 확인한 날짜·시각·메뉴·인원·성함).\n- reply 는 통화가 끝난 뒤 손님에게 보낼 확인 문자다. 통화에서 예약이 정해지지 않았으면(문의만 했거나 중간에 끊김) intent 는 ask 또는 other 로 하고 reply 는 빈칸으로 둔다.",
            turns)
        // An unreadable model answer yields act "none", so nothing is written.
        val ask = parse(text) ?: return Decision("", "none", note = "답을 읽지 못함")
        if (ask.intent == "ask" || ask.intent == "other") return Decision("", "none", note = "예약 없음")
        val d = decide(p, all, number, ask, today, nowMin())
        // Returning here, before the when, is what keeps dry runs from touching the ledger.
        if (dry) return d   // 결과만 — 예약 장부는 건드리지 않는다.
        // A booking is stored as "ok" when auto is on and "req" otherwise, with people clamped to
        // at least 1. A cancel is applied only when auto is on.
        when (d.act) {
            "book" -> add(ctx, number, ask.name, d.date, d.time, ask.people.coerceAtLeast(1), ask.menu, "전화", if (auto(ctx)) "ok" else "req")
            "change" -> {
                val arr = bookings(ctx)
                // If no booking has the decided id, the safe-call chain does nothing and the array
                // is saved as loaded.
                list(arr).firstOrNull { it.optString("id") == d.bookingId }
                    ?.put("date", d.date)?.put("time", d.time)?.put("reminded", false)
                saveBookings(ctx, arr)
            }
            "cancel" -> if (auto(ctx)) setStatus(ctx, d.bookingId, "cancel")
        }
        return d
    }

    // 통화가 끝났을 때. 백그라운드에서 장부에 반영하고, 자동이면 확인 문자를 바로 보내고
    // 아니면 확인 문자 초안을 카드로 남긴 뒤 알림을 띄운다.
    fun onCall(ctx: Context, from: String, summary: String, lines: List<Pair<Boolean, String>>) {
        // The application context is used because the thread can outlive the caller's context.
        val app = ctx.applicationContext
        Thread {
            // 모델이 실패하면(네트워크·파싱) 아무것도 안 한다.
            val d = runCatching { handleCall(app, from, summary, lines, dry = false) }.getOrNull() ?: return@Thread
            if (d.act == "none" && d.reply.isBlank()) return@Thread
            val st = Store(app); val msgs = st.messages()
            // Only the last four digits are shown, e.g. "01012345678" gives "손님 5678".
            val who = "손님 " + from.takeLast(4)
            val label = when (d.act) { "book" -> "전화 예약"; "change" -> "전화 예약 변경"; "cancel" -> "전화 예약 취소"; else -> "전화 예약 문의" }
            val date = if (d.date.isNotBlank()) " · " + dayWord(d.date) + " " + timeWord(d.time) else ""
            val body: String
            when {
                // Branch order matters. Sending needs auto, a mobile number and a reply. Without
                // auto the reply becomes a draft. Anything else is logged without a reply.
                auto(app) && isMobile(from) && d.reply.isNotBlank() -> {   // 자동 처리 — 회신 즉시 발송, 카드 없음(채팅 로그).
                    Sms.send(app, from, d.reply); say(app, from, "me", d.reply)
                    body = "🏪 $who $label$date · 장부에 적고 확인 문자를 보냈어요\n보냄: ${d.reply}"
                    msgs += Msg("assistant", body)
                }
                isMobile(from) && d.reply.isNotBlank() -> {   // 자동 끔 — 회신 초안 카드로.
                    // The card action carries the recipient, SMS body, decided act and booking id,
                    // so the draft can be acted on later.
                    val actions = JSONArray().put(JSONObject().put("type", "sms").put("number", from).put("to", who)
                        .put("body", d.reply).put("shop", d.act).put("booking", d.bookingId))
                    body = "🏪 $who $label$date · 장부에 적었어요. 확인 문자 초안이에요" +
                        (if (d.note.isNotBlank()) "\n(${d.note})" else "")
                    msgs += Msg("assistant", body, actions)
                }
                else -> {   // 접수(확인 문자 회신 없음) — 카드 없이 로그만.
                    body = "🏪 $who $label$date · 장부에 적었어요" + (if (d.note.isNotBlank()) " (${d.note})" else "")
                    msgs += Msg("assistant", body)
                }
            }
            st.saveMessages(msgs)
            // The notification shows the decided date and time, or else the first 60 characters of
            // the reply.
            SmsChat.notify(app, "🏪 $label · $who", if (d.date.isNotBlank()) "${d.date} ${d.time}" else d.reply.take(60))
        }.start()
    }

}
