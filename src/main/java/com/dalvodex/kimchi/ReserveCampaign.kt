/*
 * Tracks booking inquiries sent to shops by SMS, stored as a JSON array of campaigns in shared
 * preferences, where each campaign holds place objects whose status, reply, pending and rev fields
 * decide what may be sent next. start opens a campaign and sends first drafts, adopt turns an
 * existing chat into a campaign, incoming and recover record shop replies, and act carries out
 * user actions such as confirm, change, cancel and reply check. Every method that saves is
 * @Synchronized: it reloads all rows, edits place objects inside them and writes the whole array
 * back. A place's rev goes up when a reply, proposal or action is recorded, and act rejects a
 * revision that no longer matches. Outgoing texts are saved with a "발송 확인 필요" status before
 * dispatch and only move to a waiting status after the send returns.
 */
package com.dalvodex.kimchi

import android.content.Context
import android.content.SharedPreferences
import android.provider.Telephony
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

object ReserveCampaign {
    /**
     * Matches a price such as "2만 5천원" (a digit or Korean numeral, then digits, commas, dots,
     * spaces, 천 or 만, then 원), a set of Korean money terms, or a currency code or symbol; it
     * decides when a reply or an outgoing text needs the user's approval.
     */
    private val priceWords = Regex(
        "[0-9일이삼사오육칠팔구십백천만][0-9,.\\s천만]*원|금액|요금|가격|유료|결제|예약금|위약금|수수료|추가금|KRW|USD|EUR|달러|₩|\\$|€",
        RegexOption.IGNORE_CASE,
    )

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences("kimchi_prefs", Context.MODE_PRIVATE)

    /**
     * A missing key parses as an empty array. The JSONObjects returned are the ones that save
     * writes back, so callers edit them in place and then save the same list.
     */
    @Synchronized
    fun all(ctx: Context): MutableList<JSONObject> {
        val rows = JSONArray(prefs(ctx).getString("reserve_campaigns", "[]"))
        return MutableList(rows.length()) { rows.getJSONObject(it) }
    }

    /**
     * commit is synchronous, and a failed write throws IllegalStateException through error(),
     * which aborts the calling action.
     */
    private fun save(ctx: Context, rows: List<JSONObject>) {
        if (!prefs(ctx).edit().putString(
                "reserve_campaigns",
                org.json.JSONArray(rows).toString(),
            ).commit()) error("예약 기록을 저장할 수 없어요")
    }

    /**
     * Returns the stored objects of the "places" array, so changes to them show in the campaign
     * and in rows. It throws if the campaign has no "places" array.
     */
    private fun places(c: JSONObject): List<JSONObject> {
        val a = c.getJSONArray("places")
        return List(a.length()) { a.getJSONObject(it) }
    }

    // Digits only; a leading 82/0082 country code before a 10 mobile prefix becomes a 0
    fun key(number: String) = number.filter { it.isDigit() }.replace(Regex("^(0082|82)(?=10)"), "0")
    /**
     * Accepts 010, 011, 016, 017, 018 and 019 numbers with 7 or 8 more digits, 070 with 7 or 8,
     * and 050 with 8 or 9, after key(); "010-1234-5678" becomes 01012345678 and passes.
     */
    fun isMobile(n: String) = key(n).matches(Regex("^(01[016789]\\d{7,8}|070\\d{7,8}|050\\d{8,9})$"))

    /**
     * Assistant cards never count. Any other card counts when its goal, script or body contains
     * "예약".
     */
    fun isBookingChat(card: JSONObject): Boolean {
        if (card.optBoolean("asAssistant")) return false
        val text = "${card.optString("goal")} ${card.optString("script")} ${card.optString("body")}"
        return text.contains("예약")
    }

    /**
     * The id combines the normalised number and the chat start time, so adopting the same chat
     * again finds the same campaign.
     */
    private fun legacyId(chat: JSONObject): String {
        return "sms-${key(chat.optString("number"))}-${chat.optLong("startedAt")}"
    }

    /**
     * Returns the chat's campaign id if it already has one, "" for inactive or non-booking chats,
     * and otherwise the id of a new or existing single-place campaign built from the chat.
     */
    @Synchronized
    fun adopt(ctx: Context, chat: JSONObject): String {
        chat.optString("campaign").takeIf { it.isNotEmpty() }?.let { return chat.getString("campaign") }
        if (!chat.optBoolean("active") || !isBookingChat(chat)) return ""

        val rows = all(ctx)
        val id = legacyId(chat)
        if (rows.any { it.optString("id") == id }) return id
        val place = JSONObject()
            .put("number", chat.getString("number"))
            .put("name", chat.optString("to"))
            .put("status", "문의 답장 대기")
        // The log is walked in order, so the last "me" entry becomes outgoing and the last "them"
        // entry becomes reply; replyFresh ends true only if a shop reply came after the last sent
        // text.
        val log = chat.optJSONArray("log") ?: JSONArray()
        for (i in 0 until log.length()) {
            val item = log.getJSONObject(i)
            if (item.has("me")) place.put("outgoing", item.getString("me")).put("replyFresh", false)
            if (item.has("them")) place.put("reply", item.getString("them")).put("replyFresh", true)
        }
        // An unanswered shop reply is handed to the user instead of automatic replies.
        if (place.optBoolean("replyFresh")) place.put("manual", true).put("status", "가게 답장 확인")
        rows.add(
            JSONObject()
                .put("id", id)
                .put("goal", chat.optString("goal"))
                .put("createdAt", chat.optLong("startedAt"))
                .put("places", JSONArray().put(place))
        )
        save(ctx, rows)
        return id
    }

    /**
     * Wraps one card as a one-place campaign. The goal falls back from goal to script to body, and
     * the copy keeps the card's other fields, such as reservationId and body, for start.
     */
    fun single(ctx: Context, card: JSONObject): String {
        val row = JSONObject(card.toString())
            .put("goal", card.optString("goal").ifBlank { card.optString("script").ifBlank { card.optString("body") } })
            .put(
                "places",
                JSONArray().put(
                    JSONObject().put("name", card.optString("to")).put("number", card.getString("number"))
                ),
            )
        return start(ctx, row)
    }

    /**
     * Shows the booked text when one is recorded, else the goal, and "" for an unknown id.
     */
    fun status(ctx: Context, id: String): String =
        all(ctx).firstOrNull { it.optString("id") == id }
            ?.let { it.optString("booked").ifEmpty { it.optString("goal") } }
            .orEmpty()

    @Synchronized
    fun start(ctx: Context, card: JSONObject): String {
        val rows = all(ctx)
        // A card without reservationId gets a new UUID written back into it, so calling again with
        // the same card hits the duplicate check below.
        val requestId = card.optString("reservationId").ifBlank {
            UUID.randomUUID().toString().also { card.put("reservationId", it) }
        }
        if (rows.any { it.optString("id") == requestId }) return "이미 등록한 문의예요. 예약 관리에서 확인해 주세요."
        if (!Sms.canSend(ctx)) return "이 기기에서 문자 발송 권한을 먼저 확인해 주세요."
        val recovered = JSONArray()
        // Holds the normalised numbers of every open place in every campaign, so a shop that is
        // already being asked is not asked twice.
        val active = rows.flatMap(::places).filterNot(::closed).map { key(it.optString("number")) }.toMutableSet()
        places(card).forEach { p ->
            val number = p.optString("number")
            // A place is skipped if its number is not a mobile one, if the number is already
            // active (add returns false, which also drops duplicates within this card), or if an
            // SMS chat already exists for it.
            if (!isMobile(number) || !active.add(key(number)) || SmsChat.find(ctx, number) != null) return@forEach
            // Each copied place gets its own draft, with "{가게}" in the body replaced by the
            // place's name.
            recovered.put(
                JSONObject(p.toString())
                    .put("draft", card.optString("body").replace("{가게}", p.optString("name")))
                    .put("status", "발송 전")
                    .put("rev", 0)
            )
        }
        if (recovered.length() == 0) return "문의할 번호가 이미 진행 중이거나 문자를 받을 수 없어요."
        val campaign = JSONObject()
            .put("id", requestId)
            .put("goal", card.optString("goal"))
            .put("createdAt", System.currentTimeMillis())
            .put("places", recovered)
        rows.add(campaign)
        // The campaign is saved before any text is sent, so a crash during sending still leaves a
        // record of the inquiry.
        save(ctx, rows)
        // Each place is saved as needing a send check before SmsChat.start. Only a start that does
        // not throw moves it to "문의 답장 대기"; a failure keeps the check status so the user can look
        // in the messaging app.
        places(campaign).forEach { place ->
            val draft = place.getString("draft")
            place.put("status", "문의 발송 확인 필요").put("outgoing", draft)
            save(ctx, rows)
            val chat = runCatching {
                SmsChat.start(
                    ctx,
                    JSONObject()
                        .put("number", place.getString("number"))
                        .put("to", place.optString("name"))
                        .put("goal", campaign.optString("goal"))
                        .put("body", draft)
                        .put("campaign", requestId),
                    card.optBoolean("auto", true),
                )
            }
            if (chat.isSuccess) place.put("status", "문의 답장 대기")
            save(ctx, rows)
        }
        // Counts skipped places. With 3 places on the card and one already active, recovered holds
        // 2, so the reply reports 2 registered and 1 excluded.
        val failed = card.getJSONArray("places").length() - recovered.length()
        return "${recovered.length()}곳의 예약 문의를 등록했어요. 예약 관리에서 가게별 발송 상태와 답장을 볼 수 있어요." +
            if (failed != 0) " 이미 진행 중이거나 번호가 맞지 않는 ${failed}곳은 제외했어요." else ""
    }

    /**
     * A place in any of these three statuses is treated as finished: it is not matched for
     * replies, not recovered, and act refuses to change it.
     */
    fun closed(p: JSONObject) = p.optString("status") in setOf("취소함", "취소 확인", "문의 종료")

    private fun matches(p: JSONObject, n: String) = key(p.optString("number")) == key(n)

    /**
     * Records a shop reply for the newest campaign that has an open place with this number. It
     * returns true when the reply needs the user's attention, and false when no campaign matches
     * or none of the conditions in matched holds.
     */
    @Synchronized
    fun incoming(ctx: Context, n: String, body: String, receivedAt: Long = System.currentTimeMillis()): Boolean {
        val rows = all(ctx)
        val request = rows.asReversed().firstOrNull { c -> places(c).any { !closed(it) && matches(it, n) } } ?: return false
        val place = places(request).firstOrNull { !closed(it) && matches(it, n) } ?: return false
        // A reply needs attention if the place is already confirmed or manual, the campaign has a
        // booking, or the body mentions a price.
        val matched = place.optString("status") == "확정" || place.optBoolean("manual") ||
            request.optString("booked").isNotBlank() || priceWords.containsMatchIn(body)
        // A text dated before our last send, or not newer than the last recorded reply, is not
        // recorded again. This lets recover replay the inbox without duplicating replies.
        if (receivedAt < place.optLong("sentAt") || receivedAt <= place.optLong("receivedAt")) return true
        if (place.optString("status") == "확정") {
            place.put("winner", true)
            request.put("selected", key(n))
        }
        // The same body while it is still unread is a repeat delivery: nothing is stored and rev
        // does not change.
        if (place.optString("reply") == body && place.optBoolean("replyFresh")) return matched
        place.put("receivedAt", receivedAt)
            .put("reply", body).put("replyFresh", true).put("rev", place.optInt("rev") + 1)
        if (priceWords.containsMatchIn(body)) {
            // Takes the digits of the only "number 원" amount: "50,000원" gives "50000". No amount,
            // or two or more amounts, gives null. Korean-numeral prices such as "3만원" do not match
            // here.
            val detected = Regex("(?:[0-9][0-9,]*\\s*원)").findAll(body).map { matched -> matched.value.filter { it.isDigit() } }
                .toList().singleOrNull()
            // Approval is needed unless exactly one amount was found and it equals the amount
            // approved earlier.
            if (detected == null || detected != place.optString("approvedAmount")) place.put("needsApproval", true)
            place.put("quoteText", body)
            place.put("amount", detected ?: "")
        }
        if (matched) place.put("manual", true).put("status", "가게 답장 확인")
        save(ctx, rows)
        if (matched) {
            SmsChat.notify(ctx, "예약 · ${place.optString("name")}", "새 조건과 금액을 예약 관리에서 확인해 주세요.", true)
        }
        return matched
    }

    /**
     * First turns active SMS chats into campaigns, then, when SMS can be read, replays inbox
     * messages that may have arrived while the app was not listening.
     */
    fun recover(ctx: Context) {
        SmsChat.active(ctx).forEach { adopt(ctx, it) }
        if (!Sms.canRead(ctx)) return
        // Maps each open place's number to the latest of campaign creation, last send and last
        // reply. A createdAt that is missing falls back to the id read as a number, then to the
        // current time. If two campaigns share a number, the later one in the list wins.
        val first = all(ctx).flatMap { request ->
            val created = request.optLong(
                "createdAt",
                request.optString("id").toLongOrNull() ?: System.currentTimeMillis(),
            )
            places(request).filterNot(::closed).map {
                key(it.getString("number")) to maxOf(
                    created,
                    it.optLong("sentAt"),
                    it.optLong("receivedAt"),
                )
            }
        }.toMap()
        if (first.isEmpty()) return
        // Queries from the earliest start time of any number, oldest first, so incoming sees
        // replies in the order they arrived and its receivedAt check keeps the newest.
        val cursor = ctx.contentResolver.query(
            Telephony.Sms.Inbox.CONTENT_URI,
            arrayOf(Telephony.Sms.ADDRESS, Telephony.Sms.BODY, Telephony.Sms.DATE),
            "${Telephony.Sms.DATE} >= ?",
            arrayOf(first.values.min().toString()),
            "${Telephony.Sms.DATE} ASC",
        )
        cursor?.use {
            while (it.moveToNext()) {
                val address = it.getString(0) ?: continue
                val since = first[key(address)] ?: continue
                // Each number is then filtered by its own start time, since the query bound is
                // shared by all of them.
                if (it.getLong(2) < since) continue
                incoming(ctx, address, it.getString(1) ?: continue, it.getLong(2))
            }
        }
    }

    /**
     * Automatic replies are allowed only for an open, non-manual place in a campaign with no
     * chosen shop and no booking. An unknown id or number gives false.
     */
    @Synchronized
    fun allowsAuto(ctx: Context, id: String, n: String): Boolean {
        val request = all(ctx).firstOrNull { it.optString("id") == id } ?: return false
        val target = places(request).firstOrNull { matches(it, n) } ?: return false
        return !target.optBoolean("manual") && !closed(target) &&
            request.optString("selected").isBlank() && request.optString("booked").isBlank()
    }

    @Synchronized
    fun sendReply(ctx: Context, id: String, number: String, body: String, observedReply: String): Boolean {
        val campaign = all(ctx).firstOrNull { it.optString("id") == id } ?: return false
        val place = places(campaign).firstOrNull { matches(it, number) } ?: return false
        // observedReply must equal the stored reply, so an automatic answer written for an older
        // reply is dropped once a newer one arrives.
        if (!allowsAuto(ctx, id, number) || place.optString("reply") != observedReply) return false
        // Texts that mention money, confirm, book or cancel are never sent automatically; they
        // become a proposal for the user, and the method returns false.
        if (priceWords.containsMatchIn(body) ||
            Regex("확정|예약할게|예약해\\s*주세요|취소해\\s*주세요").containsMatchIn(body)
        ) {
            propose(ctx, id, number, body)
            return false
        }
        Sms.send(ctx, number, body)
        return true
    }

    @Synchronized
    fun requestMatchingSlot(
        ctx: Context,
        id: String,
        number: String,
        observed: String,
        detail: String,
        automatic: Boolean,
    ) {
        if (!allowsAuto(ctx, id, number)) return
        val campaign = all(ctx).firstOrNull { it.getString("id") == id } ?: return
        val place = places(campaign).firstOrNull { matches(it, number) } ?: return
        // Only acts on an unread reply that is still the one the caller saw.
        if (!place.optBoolean("replyFresh") || place.optString("reply") != observed) return
        // Manual mode or any price in the reply or the detail turns the slot into a proposal.
        // Otherwise it confirms through act with the place's current rev, so that revision check
        // passes.
        if (!automatic || priceWords.containsMatchIn(observed) || priceWords.containsMatchIn(detail)) {
            propose(ctx, id, number, detail)
            return
        }
        val message = act(ctx, id, number, place.optInt("rev"), "확정", "")
        SmsChat.notify(ctx, "예약 진행 상황", message, true)
    }

    /**
     * Stores the proposal and sets manual, which makes allowsAuto false from then on, so later
     * automatic replies to this place stop until the user acts.
     */
    @Synchronized
    fun propose(ctx: Context, id: String, number: String, proposal: String) {
        val rows = all(ctx)
        val campaign = rows.firstOrNull { it.optString("id") == id } ?: return
        if (!allowsAuto(ctx, id, number)) return
        val place = places(campaign).firstOrNull { matches(it, number) } ?: return
        place.put("proposal", proposal)
            .put("manual", true).put("status", "확정 전 확인").put("rev", place.optInt("rev") + 1)
        save(ctx, rows)
        SmsChat.notify(
            ctx,
            "예약 조건 확인",
            "예약 관리에서 ${place.optString("name")}의 답장을 확인해 주세요.",
            true,
        )
    }

    /**
     * Carries out one user action on one place. revision must equal the place's current rev, and
     * every change that is saved bumps it. The returned string is always a message for the user,
     * including on refusal. dispatch sends the text and can be replaced; an exception from it is
     * caught below.
     */
    @Synchronized
    fun act(
        ctx: Context,
        id: String,
        number: String,
        revision: Int,
        action: String,
        details: String,
        dispatch: (Context, String, String) -> Unit = { context, to, msg ->
            if (!Sms.canSend(context)) error("문자 발송 권한을 확인해 주세요")
            Sms.send(context, to, msg)
        },
    ): String {
        val rows = all(ctx)
        val campaign = rows.firstOrNull { it.optString("id") == id } ?: return "예약을 찾을 수 없어요"
        val place = places(campaign).firstOrNull { matches(it, number) } ?: return "가게를 찾을 수 없어요"
        if (closed(place) || place.optInt("rev") != revision) {
            return "답장 또는 상태가 바뀌었어요. 최신 조건과 금액을 다시 확인해 주세요."
        }
        val previous = place.optString("pending")
        val fresh = place.optBoolean("replyFresh")
        val selected = campaign.optString("selected")
        // Ending management closes the place locally, stops its chat and sends nothing to the
        // shop.
        if (action == "관리 종료") {
            place.put("status", "문의 종료").put("rev", revision + 1)
            save(ctx, rows)
            SmsChat.stop(ctx, number)
            return "이 기기의 예약 관리를 종료했어요. 가게에는 문자를 보내지 않았어요."
        }
        // Once another shop is selected, this place may only ask for status or cancel, or, while a
        // cancel is pending, approve terms or record the shop's reply.
        if (selected.isNotBlank() && selected != key(number) &&
            action !in setOf("상태 조회", "취소") &&
            !(previous == "취소" && action in setOf("조건 승인", "회신 확인"))
        ) return "다른 가게를 예약 중이에요. 이 문의의 철회나 상태 조회만 할 수 있어요."
        if (action == "문의" && place.optString("status") != "발송 전") {
            return "이미 발송을 시작한 문의예요. 상태 조회를 이용해 주세요."
        }
        // A new confirm is refused if this place already won, is confirmed, or has a request other
        // than an inquiry still pending.
        if (action == "확정" && (
                place.optBoolean("winner") ||
                    place.optString("status") == "확정" ||
                    previous !in setOf("", "문의")
                )
        ) {
            return "기존 예약 또는 요청이 있어요. 새로 확정하지 말고 변경이나 상태 조회를 이용해 주세요."
        }
        // Records the shop's answer to the pending confirm, change or cancel. This needs an unread
        // reply and no unapproved amount; a cancel closes the place and clears the campaign's
        // selection and booking if they belonged to it.
        if (action == "회신 확인") {
            if (place.optBoolean("needsApproval")) return "달라진 금액을 먼저 확인하고 승인해 주세요."
            if (previous !in setOf("확정", "변경", "취소") || !fresh) return "요청 이후의 가게 답장이 필요해요"
            place.put("status", if (previous == "취소") "취소 확인" else "예약 확인")
            if (previous == "취소" && selected == key(number)) campaign.remove("selected")
            if (previous == "취소" && place.optBoolean("winner")) campaign.remove("booked")
            if (previous != "취소") {
                campaign.put("booked", "${place.optString("name")} · ${place.optString("reply")}")
                place.put("winner", true)
            }
            place.remove("pending")
            place.put("rev", revision + 1)
            place.put("replyFresh", false)
            // After a confirm, every other open place with nothing pending is first marked and
            // saved, so it is visibly affected even if sending the withdrawal texts fails.
            if (previous == "확정") {
                places(campaign).filter { it !== place && !closed(it) && it.optString("pending").isBlank() }
                    .forEach {
                        it.put("manual", true).put("status", "다른 가게 확정 · 문의 철회 전").put("rev", it.optInt("rev") + 1)
                    }
            }
            save(ctx, rows)
            if (previous == "취소") SmsChat.stop(ctx, number)
            // Each withdrawal is saved as needing a send check before dispatch, and only a
            // dispatch that does not throw moves it to waiting; a failure does not stop the loop.
            if (previous == "확정") {
                places(campaign).filter { it !== place && !closed(it) && it.optString("pending").isBlank() }
                    .forEach { other ->
                    val otherNumber = other.getString("number")
                    other.put("manual", true)
                        .put("pending", "취소").put("replyFresh", false)
                        .put("outgoing",
                            "이번에는 다른 곳에 예약해서 앞선 문의를 철회합니다. 감사합니다."
                        )
                        .put("sentAt", System.currentTimeMillis())
                        .put("status", "취소 발송 확인 필요").put("rev", other.optInt("rev") + 1)
                    save(ctx, rows)
                    val cancellation = runCatching {
                        dispatch(
                            ctx,
                            otherNumber,
                            "이번에는 다른 곳에 예약해서 앞선 문의를 철회합니다. 감사합니다."
                        )
                    }
                    if (cancellation.isSuccess) {
                        other.put("status", "취소 답장 대기")
                        save(ctx, rows)
                    }
                }
            }
            return "가게 회신을 확인해 기록했어요."
        }
        if (action !in setOf("상태 조회", "문의", "조건 승인", "확정", "변경", "취소")) {
            return "요청 내용을 확인해 주세요"
        }
        if (action == "변경" && details.isBlank()) return "요청 내용을 확인해 주세요"
        // Approving terms needs an unread reply and a request to apply them to.
        if (action == "조건 승인") {
            if (!fresh) return "새 조건을 먼저 확인해 주세요"
            if (previous.isBlank()) return "새 조건을 먼저 확인해 주세요"
        }
        // A new inquiry, approval or confirm waits while an earlier request has no reply yet;
        // change, cancel and status query may still go out.
        if (action !in setOf("변경", "취소", "상태 조회")) {
            if (previous.isNotBlank() && !fresh) return "이전 요청의 가게 회신을 기다리고 있어요."
        }
        if (previous == action && !fresh) {
            return "같은 요청의 답장을 기다리고 있어요."
        }
        if (action == "확정") {
            // Confirming needs an unread reply, and no other shop selected.
            if (!fresh || selected.isNotBlank() && selected != key(number)) {
                return "확정할 가게의 최신 답장과 기존 예약을 먼저 확인해 주세요."
            }
            val booked = campaign.optString("booked")
            if (booked.isNotBlank() && place.optString("status") !in
                    setOf("확정", "예약 확인") &&
                !place.optBoolean("winner")
            ) {
                return "확정할 가게의 최신 답장과 기존 예약을 먼저 확인해 주세요."
            }
        }
        // The quoted terms are the reply plus the stored quote while an amount awaits approval;
        // distinct merges them when they are the same text, and they are joined with " / " when a
        // later reply has replaced the quote.
        val amount = if (place.optBoolean("needsApproval")) place.optString("quoteText") else ""
        val quoted = listOf(place.optString("reply"), amount).filter(String::isNotBlank).distinct()
            .joinToString(" / ")
        val message = when (action) {
            "문의" -> place.optString("draft").ifBlank { campaign.optString("goal") }
            "상태 조회" ->
                "앞서 드린 예약 요청의 현재 처리 상태를 확인 부탁드립니다. 추가 예약 요청은 아닙니다."
            "조건 승인" ->
                "안내하신 “$quoted” 조건과 금액으로 기존 ${previous}" +
                    " 요청을 처리해 주세요. 처리 결과를 알려 주세요."
            "확정" ->
                "안내하신 다음 조건으로 예약을 부탁드립니다. “$quoted” 확정 여부를 알려 주세요."
            "변경" -> "기존 예약을 다음과 같이 변경할 수 있을까요? ${details.trim()}. 최종 조건과 금액을 알려 주세요."
            "취소" -> "기존 예약 또는 문의를 취소하고 싶습니다. 취소 비용이 있다면 처리 전에 알려 주시고, 결과를 회신해 주세요."
            else -> ""
        }
        // A change, cancel or new inquiry drops earlier amounts, so the next priced reply needs
        // approval again.
        if (action in setOf("변경", "취소", "문의")) {
            place.remove("approvedAmount")
            place.remove("needsApproval")
            place.remove("quoteText")
            place.remove("amount")
        }
        if (action in setOf("확정", "조건 승인")) {
            place.put("approvedAmount", place.optString("amount"))
                .put("needsApproval", false)
        }
        if (action == "확정") campaign.put("selected", key(number))
        // A status query or approval keeps the earlier pending request, so a later reply check
        // still applies to it; any other action becomes the pending one.
        place.put("sentAt", System.currentTimeMillis()).put("manual", true)
            .put("pending", if (action in setOf("상태 조회", "조건 승인")) previous else action)
            .put("outgoing", message).put("replyFresh", false)
            .put("status", "$action 발송 확인 필요").put("rev", revision + 1)
        // Saved before sending, so a crash or an error in dispatch leaves the "발송 확인 필요" status
        // and nothing is resent automatically.
        save(ctx, rows)
        try {
            dispatch(ctx, number, message)
        } catch (e: Exception) {
            return "발송 여부를 문자 앱에서 확인해 주세요. 자동 재전송하지 않아요."
        }
        place.put("status", "$action 답장 대기")
        save(ctx, rows)
        return "가게에 $action 요청을 보냈어요. 답장이 오면 결과를 확인해 주세요."
    }
}
