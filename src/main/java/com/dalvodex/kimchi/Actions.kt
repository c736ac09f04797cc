/*
 * Turns action cards, which are JSON objects whose "type" string picks the behaviour, into list
 * text and into real effects on the device. The icon, image, title, detail and buttonLabel
 * functions only read the card to draw it, while run acts on it: some types finish through a
 * helper object and return its message, and the rest build an Intent that the shared block at the
 * end of run launches. Reminders are kept both as alarms and as a JSON array under "reminders" in
 * the "kimchi_prefs" preferences, which setReminder, reminders and cancelReminder all read and
 * rewrite.
 */
package com.dalvodex.kimchi

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.CalendarContract
import android.provider.ContactsContract
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Locale

// 카드 → 앱을 실제로 움직이는 실행기.
object Actions {

    /**
     * Parses the "start", "end" and "at" strings of cards. Without a time zone set, it reads them
     * in the device's default zone.
     */
    private val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.KOREA)
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")
    /**
     * Yields epoch milliseconds, or null when the text does not fit the pattern, because the parse
     * exception is swallowed by runCatching.
     */
    private fun time(s: String): Long? = runCatching { fmt.parse(s)?.time }.getOrNull()

    /**
     * Text glyph for each card type; any unknown type gets the sparkle glyph.
     */
    fun icon(card: JSONObject): String = when (card.optString("type")) {
        "map" -> "📍"; "route" -> "🧭"
        "calendar" -> "📅"; "sms_later" -> "⏰"; "sms" -> "💬"
        "reminder" -> "⏰"; "task" -> "✅"
        "link" -> "🔗"; "web" -> "🔎"; "email" -> "✉️"
        "ktx" -> "🚄"; "contact" -> "👤"; "ledger" -> "🧾"
        "messenger_reply" -> "💬"; "sms_chat" -> "💬"; "ai_call" -> "📞"
        else -> "✨"
    }

    // 카드별 고정 벡터 이미지. 없으면 0(글리프 유지).
    fun image(card: JSONObject): Int = when (card.optString("type")) {
        "messenger_reply" -> R.drawable.ic3_sms
        "ledger" -> R.drawable.ic3_tasks
        "ai_call" -> 0   // AI 전화 — 이미지 없음(글리프 유지)
        "map" -> R.drawable.ic3_browser
        "route" -> R.drawable.ic3_browser
        "calendar" -> R.drawable.ic3_calendar
        "sms_later" -> R.drawable.ic3_sms
        "sms" -> R.drawable.ic3_sms
        "reminder" -> R.drawable.ic3_alarm
        "task" -> R.drawable.ic3_tasks
        "link" -> R.drawable.ic3_cart
        "web" -> R.drawable.ic3_browser
        "email" -> R.drawable.ic3_code
        "ktx" -> R.drawable.ic3_train
        "contact" -> R.drawable.ic3_sms
        "sms_chat" -> R.drawable.ic3_sms
        else -> 0
    }

    // 번역된 문구. 컨텍스트가 없거나 번역이 없으면 기본 한국어 문구를 쓴다.
    private fun localized(ctx: Context?, id: Int, ko: String, vararg a: Any): String =
        ctx?.let { tr(it, id, *a) } ?: ko

    /**
     * Builds the recipient label from the "to" name and the "number" field, using whichever one is
     * present when the other is blank. For example, "엄마" with "010-1234" gives "엄마(010-1234)",
     * while "010-1234-5678" with "01012345678" has the same digits in both and so gives just the
     * name.
     */
    internal fun who(card: JSONObject): String {
        val to = card.optString("to").trim(); val num = card.optString("number").trim()
        if (to.isEmpty()) return num
        if (num.isEmpty()) return to
        val tn = to.filter { it.isDigit() }; val nn = num.filter { it.isDigit() }
        // 이름의 숫자가 번호와 같으면 이름만, 다르면 번호를 덧붙인다.
        return if (tn == nn) to else "$to($num)"
    }

    // 리스트용 한 줄
    fun title(card: JSONObject, ctx: Context? = null): String = when (card.optString("type")) {
        "map" -> localized(ctx, R.string.b_ac_map, "지도 · ${card.optString("query")}", card.optString("query"))
        "route" -> {
            // A card with no start point is shown as starting from "here", and the same word is
            // passed to the route string.
            val from = card.optString("from").ifEmpty { localized(ctx, R.string.b_ac_here, "여기") }
            localized(ctx, R.string.b_ac_route, "길찾기 · $from → ${card.optString("to")}", from, card.optString("to"))
        }
        "calendar" -> localized(ctx, R.string.b_ac_calendar, "일정 · ${card.optString("title")}", card.optString("title"))
        "sms_later" -> localized(ctx, R.string.b_ac_sms_later, "${who(card)}에 예약 문자 · ${card.optString("at")}", who(card), card.optString("at"))
        "sms" -> localized(ctx, R.string.b_ac_sms, "${who(card)}에 문자", who(card))
        "reminder" -> localized(ctx, R.string.b_ac_reminder, "알림 · ${card.optString("text")}", card.optString("text"))
        "task" -> localized(ctx, R.string.b_ac_task, "할 일 · ${card.optString("text")}", card.optString("text"))
        "link" -> card.optString("title").ifEmpty { card.optString("url").removePrefix("https://").take(30) }
        "web" -> localized(ctx, R.string.b_ac_web, "검색 · ${card.optString("query")}", card.optString("query"))
        "email" -> localized(ctx, R.string.b_ac_email, "메일 · ${card.optString("subject")}", card.optString("subject"))
        "ktx" -> localized(ctx, R.string.b_ac_ktx, "코레일 예매")
        "contact" -> {
            // Business cards without a person's name fall back to the company, so the title still
            // names something.
            val name = card.optString("name").ifEmpty { card.optString("company") }
            localized(ctx, R.string.b_ac_contact, "연락처 · $name", name)
        }
        "ledger" -> {
            // Receipts without a store name are titled with the word for receipt instead.
            val st = card.optString("store").ifEmpty { localized(ctx, R.string.b_ac_receipt, "영수증") }
            // optInt returns 0 when "total" is missing. Grouping follows the default locale, so
            // 12500 becomes "12,500" where commas are used.
            val won = String.format("%,d", card.optInt("total"))
            // The amount is localized once as its own string and then passed into the ledger
            // title.
            localized(ctx, R.string.b_ac_ledger, "가계부 · $st ${won}원", st, localized(ctx, R.string.b_won, "${won}원", won))
        }
        "messenger_reply" -> localized(ctx, R.string.b_ac_messenger, "${card.optString("app")} · ${card.optString("to")}에 답장",
            card.optString("app"), card.optString("to"))
        "sms_chat" -> localized(ctx, R.string.b_ac_sms_chat, "${who(card)}와 문자 대화", who(card))
        "ai_call" -> localized(ctx, R.string.b_ac_ai_call, "${who(card)}에 AI 대신 전화", who(card))
        else -> card.optString("type")
    }

    // 두 번째 줄
    fun detail(card: JSONObject, ctx: Context? = null): String = when (card.optString("type")) {
        "calendar" -> listOf(card.optString("start") + " ~ " + card.optString("end"), card.optString("place"))
            .filter{it.isNotBlank() && it != " ~ "}.joinToString("\n")
        "sms_later" -> localized(ctx, R.string.b_ac_sms_later_d, "${card.optString("at")} 에 보냄", card.optString("at")) +
            "\n" + card.optString("body")
        "sms" -> card.optString("body")
        "reminder" -> card.optString("at")
        "task" -> card.optString("due")
        "link" -> card.optString("url").let { if (card.optString("title").isBlank()) "" else it.take(90) }
        "web" -> ""
        "map" -> ""
        "route" -> ""
        "email" -> "${card.optString("to")}\n${card.optString("body")}"
        "ktx" -> ""
        "contact" -> listOf(listOf(card.optString("company"), card.optString("title")).filter{it.isNotBlank()}.joinToString(" · "),
            card.optString("mobile").let { if (it.isEmpty()) "" else "📱 $it" },
            card.optString("tel").let { if (it.isEmpty()) "" else "☎ $it" },
            card.optString("email"), card.optString("address"))
            .filter{it.isNotBlank()}.joinToString("\n")
        "ledger" -> listOf(card.optString("date"), card.optString("items")).filter{it.isNotBlank()}.joinToString("\n")
        "messenger_reply" -> card.optString("body")
        "sms_chat" -> localized(ctx, R.string.b_at_goal, "목표: ${card.optString("goal")}", card.optString("goal")) + "\n" +
            localized(ctx, R.string.b_ac_first, "첫 문자: ${card.optString("body")}", card.optString("body"))
        "ai_call" -> (localized(ctx, R.string.b_ac_ai_call_d, "${card.optString("number")} · 내 070 번호로 AI 가 겁니다", card.optString("number")) + "\n" +
            localized(ctx, R.string.b_at_goal, "목표: ${card.optString("goal")}", card.optString("goal")) + "\n" + card.optString("body")).trim()
        else -> ""
    }

    // 버튼 글자
    fun buttonLabel(card: JSONObject, ctx: Context? = null): String = when (card.optString("type")) {
        "calendar" -> localized(ctx, R.string.b_btn_calendar, "캘린더에 넣기")
        "ledger" -> localized(ctx, R.string.b_btn_ledger, "가계부에 적기")
        "reminder" -> localized(ctx, R.string.b_btn_remind, "알림 맞추기")
        "task" -> localized(ctx, R.string.b_btn_task, "할 일에 추가")
        "contact" -> localized(ctx, R.string.b_btn_contact, "연락처에 저장")
        "sms" -> localized(ctx, R.string.b_btn_sms, "문자 보내기")
        "sms_chat" -> localized(ctx, R.string.b_btn_auto, "자동으로 대화")
        "email" -> localized(ctx, R.string.b_btn_email, "메일 열기")
        "messenger_reply" -> localized(ctx, R.string.b_btn_reply, "답장 보내기")
        "sms_later" -> localized(ctx, R.string.b_btn_sms_later, "예약하기")
        "ai_call" -> localized(ctx, R.string.b_btn_call, "전화 걸기")
        else -> localized(ctx, R.string.b_btn_open, "열기")
    }

    // 실행. 결과 메시지를 돌려준다.
    fun run(ctx: Context, card: JSONObject, store: Store): String {
        // 문자를 보내는 카드는 실행 직전에 허락을 다시 확인한다.
        val t = card.optString("type")
        // Only the three types that send text messages check the SMS permission here, right before
        // anything is sent.
        if (t in setOf("sms_later", "sms_chat", "sms")) {
            // When permission is missing, the optional assistAsker callback runs if one is set. A
            // plain "sms" card keeps going because its branch can fall back to opening the system
            // messaging app.
            if (!Sms.allowed(ctx)) {
                // The callback is invoked with ?. so nothing happens when no asker is registered.
                Perms.assistAsker?.invoke()
                // sms 만 계속 진행하고, 나머지는 여기서 멈춘다.
                if (t != "sms") return tr(ctx, R.string.b_ac_store_only)
            }
        }
        // Branches that finish the job themselves return their message at once. Only branches that
        // end in an Intent reach the launch block after this when.
        val intent: Intent = when (t) {
            "route" -> Intent(Intent.ACTION_VIEW, Uri.parse("https://m.map.naver.com/route.nhn?menu=route&sname=${enc(card.optString("from"))}&ename=${enc(card.optString("to"))}&pathType=1"))
            "map" -> Intent(Intent.ACTION_VIEW, Uri.parse("https://m.map.naver.com/search2/search.naver?query=${enc(card.optString("query"))}"))
            "calendar" -> {
                // 먼저 기기 캘린더에 바로 넣어 보고, 안 되면 캘린더 앱의 일정 추가 화면을 연다.
                val s = time(card.optString("start")); val e = time(card.optString("end")) ?: 0L
                // A direct insert is tried only when the start time parses. An end that fails to
                // parse is passed as 0.
                val did = if (s != null) Device.addEvent(ctx, card.optString("title"), s, e, card.optString("place")) else null
                // A non-null result from Device.addEvent means the event was handled, and its
                // message becomes the result.
                if (did != null) return did
                // Otherwise the calendar app's insert screen opens. Begin and end extras are added
                // only for times that parse.
                Intent(Intent.ACTION_INSERT).setData(CalendarContract.Events.CONTENT_URI)
                    .putExtra(CalendarContract.Events.TITLE, card.optString("title"))
                    .putExtra(CalendarContract.Events.EVENT_LOCATION, card.optString("place"))
                    .also { time(card.optString("start"))?.let { t -> it.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, t) } }
                    .also { time(card.optString("end"))?.let { t -> it.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, t) } }
            }
            "sms_later" -> return SmsLater.add(ctx, card.optString("number"), card.optString("to"), card.optString("body"), card.optString("at"))
            "reminder" -> return setReminder(ctx, card)
            "sms" -> {
                // Both sending paths stop here when the phone has no service, before any chat log
                // or shop record is touched.
                if (!Phone.inService(ctx)) return tr(ctx, R.string.b_ac_no_service)
                // When direct sending is possible, the result is whatever Sms.send returns. If it
                // is not possible, control falls through to the prefilled-app Intent below.
                if (Sms.canSend(ctx)) {
                    return try {
                        // 대화 중인 상대면 보낸 문자를 그 대화 기록에 붙인다.
                        if (card.optBoolean("chat")) {
                            // Chats are looked up by the card's number, and a number with no chat
                            // skips the whole log update.
                            val ak = card.optString("number")
                            SmsChat.find(ctx, ak)?.also { c ->
                                c.getJSONArray("log").put(JSONObject().put("me", card.optString("body")))
                                // Rewrites the stored chat list. Every other chat is kept in its
                                // current order, and the updated chat is moved to the end.
                                val chats = SmsChat.all(ctx)
                                val rest = JSONArray()
                                for (i in 0 until chats.length()) {
                                    val x = chats.getJSONObject(i)
                                    // Entries are matched by exact "number" string, so the old
                                    // copy of this chat is dropped before the new one is appended.
                                    if (x.optString("number") != c.optString("number")) rest.put(x)
                                }
                                rest.put(c)
                                // This write replaces the whole "sms_chats" value.
                                ctx.getSharedPreferences("kimchi_prefs", 0).edit().putString("sms_chats", rest.toString()).apply()
                            }
                        }
                        // The chat log is written before sending, so it already holds the
                        // message if Sms.send throws. Shop records are written after the send.
                        val sent = Sms.send(ctx, card.optString("number"), card.optString("body"))
                        // 가게 예약 문자면 접수함에 남기고 예약 상태를 바꾼다.
                        if (card.has("shop")) {
                            // Records the outgoing line in the shop inbox under "me".
                            Shop.say(ctx, card.optString("number"), "me", card.optString("body"))
                            val today = Shop.today()
                            // Looks for today's open booking for this number among the stored
                            // bookings. It is null when there is none.
                            val openB = Shop.openOf(Shop.list(Shop.bookings(ctx)), card.optString("number"), today)
                            // "book" and "change" mark that open booking "ok". "cancel" uses the
                            // booking id carried on the card and does nothing when that id is
                            // blank.
                            when (card.optString("shop")) {
                                "book", "change" -> openB?.let { Shop.setStatus(ctx, it.optString("id"), "ok") }
                                "cancel" -> card.optString("booking").takeIf { it.isNotBlank() }?.let { Shop.setStatus(ctx, it, "cancel") }
                            }
                        }
                        // Any Throwable raised by the log update, the send or the shop records is
                        // turned into the send-failure message below, with the exception text
                        // passed in.
                        sent
                    } catch (e: Throwable) { tr(ctx, R.string.b_ac_send_fail, e.message ?: "") }
                }
                // 바로 보낼 수 없으면 시스템 문자 앱에 미리 채워 연다.
                val num = card.optString("number").filter { it.isDigit() || it == '+' }
                // The number is stripped to digits and '+', so "010-1234-5678" becomes
                // "01012345678". The body goes in the "sms_body" extra.
                Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:$num")).putExtra("sms_body", card.optString("body"))
            }
            "email" -> Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:${card.optString("to")}?subject=${Uri.encode(card.optString("subject"))}&body=${Uri.encode(card.optString("body"))}"))
            "task" -> { store.addTask(card.optString("text"), card.optString("due")); return tr(ctx, R.string.b_ac_task_added) }
            "web" -> Intent(Intent.ACTION_VIEW, Uri.parse("https://m.search.naver.com/search.naver?query=${enc(card.optString("query"))}"))
            "contact" -> Intent(Intent.ACTION_INSERT).setType(ContactsContract.RawContacts.CONTENT_TYPE).apply {
                // Name, company and job title are always put in, even when empty.
                putExtra(ContactsContract.Intents.Insert.NAME, card.optString("name"))
                putExtra(ContactsContract.Intents.Insert.COMPANY, card.optString("company"))
                putExtra(ContactsContract.Intents.Insert.JOB_TITLE, card.optString("title"))
                // A mobile number fills the primary phone slot, marked as mobile type.
                card.optString("mobile").takeIf{it.isNotBlank()}?.let { putExtra(ContactsContract.Intents.Insert.PHONE, it); putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE) }
                // A landline fills the secondary phone slot, marked as work type. Blank values for
                // either phone are skipped.
                card.optString("tel").takeIf{it.isNotBlank()}?.let { putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE, it); putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK) }
                card.optString("email").takeIf{it.isNotBlank()}?.let { putExtra(ContactsContract.Intents.Insert.EMAIL, it) }
                card.optString("address").takeIf{it.isNotBlank()}?.let { putExtra(ContactsContract.Intents.Insert.POSTAL, it) }
                // Sets the finishActivityOnSaveCompleted extra to true on the insert request.
                putExtra("finishActivityOnSaveCompleted", true)
            }
            "ledger" -> {
                // Receipt cards are saved by Receipts.add, and its message is returned.
                return Receipts.add(ctx, card.optString("store"), card.optString("date"), card.optInt("total"), card.optString("items"))
            }
            "ai_call" -> {
                // Calling is handed entirely to AiTel, which reads the card itself.
                return AiTel.startFromCard(ctx, card)
            }
            "link" -> {
                // The url is used as it stands; a malformed one will surface as a failure only
                // when it is launched.
                val u = card.optString("url")
                // app:<패키지>는 그 앱을 띄우고, 설치돼 있지 않으면 카카오 지도 웹을 연다.
                if (u.startsWith("app:")) {
                    // For the "app:" form, a package with no launch Intent is opened as the map
                    // website instead.
                    ctx.packageManager.getLaunchIntentForPackage(u.removePrefix("app:"))
                        ?: Intent(Intent.ACTION_VIEW, Uri.parse("https://m.map.kakao.com"))
                } else {
                    // YouTube links are pinned to the YouTube app. This makes the package
                    // non-null, so they skip the built-in browser below, and they end in the
                    // no-app message if that app is absent.
                    Intent(Intent.ACTION_VIEW, Uri.parse(u)).apply { if (u.contains("youtube.com") || u.contains("youtu.be")) setPackage("com.google.android.youtube") }
                }
            }
            "messenger_reply" -> return Messengers.reply(ctx, card.optString("app"), card.optString("to"), card.optString("body"))
            "sms_chat" -> {
                // The chat path needs service too, because starting a conversation sends messages.
                if (!Phone.inService(ctx)) return tr(ctx, R.string.b_ac_no_service)
                // 예약 대화면 예약 캠페인으로, 아니면 일반 문자 대화로 시작한다.
                return try {
                    // When the card has no "auto" field, the conversation starts in automatic
                    // mode.
                    if (ReserveCampaign.isBookingChat(card)) ReserveCampaign.single(ctx, card)
                    else SmsChat.start(ctx, card, card.optBoolean("auto", true))
                } catch (e: Throwable) { tr(ctx, R.string.b_fail_msg, e.message ?: "") }
            }
            "ktx" -> Intent(Intent.ACTION_VIEW, Uri.parse("https://www.korail.com/ticket/search/general"))
            else -> return tr(ctx, R.string.b_ac_unknown)
        }
        // 패키지가 정해지지 않은 http(s) VIEW 는 내장 브라우저로 열고, 그 외는 해당 앱을 띄운다.
        return try {
            // Only VIEW intents with no package set are candidates for the in-app browser.
            if (intent.action == Intent.ACTION_VIEW && intent.`package` == null) {
                if (intent.data?.scheme in setOf("http", "https")) {
                    // Web addresses open in the app's own browser, and the Intent itself is not
                    // launched.
                    Browser.openInternal(ctx, intent.dataString ?: "")
                } else ctx.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            } else ctx.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            // The "opened" message is returned for both the in-app browser and external apps. Any
            // Exception from launching is reported as no app being available.
            tr(ctx, R.string.b_ac_opened)
        } catch (e: Exception) { tr(ctx, R.string.b_ac_no_app) }
    }

    /**
     * Schedules one reminder and records it so that reminders and cancelReminder can find it
     * later.
     */
    private fun setReminder(ctx: Context, card: JSONObject): String {
        // A time that fails to parse stops the reminder before anything is scheduled or stored.
        val ms = time(card.optString("at")) ?: return tr(ctx, R.string.b_ac_bad_time)
        // Times already passed are refused, which matches reminders() dropping entries whose time
        // is at or before now.
        if (ms < System.currentTimeMillis()) return tr(ctx, R.string.b_ac_past)
        val text = card.optString("text")
        // The request code is the alarm time in whole seconds. Two reminders in the same second
        // therefore share one PendingIntent, and FLAG_UPDATE_CURRENT swaps in the newer text.
        val pi = PendingIntent.getBroadcast(ctx, (ms / 1000).toInt(),
            Intent(ctx, ReminderReceiver::class.java).putExtra("text", text),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // The alarm is armed before it is saved, so the saved list only holds reminders that were
        // scheduled.
        Reliable.alarm(ctx, ms, pi)
        // Reading the list through reminders() prunes expired entries before the new one is
        // appended.
        val list = reminders(ctx)
        list.put(JSONObject().put("t", ms).put("at", card.optString("at")).put("text", text))
        // The record holds "t", the millisecond key that cancelReminder matches on, plus the raw
        // text for display.
        ctx.getSharedPreferences("kimchi_prefs",0).edit().putString("reminders", list.toString()).apply()
        return tr(ctx, R.string.b_ac_remind_set, card.optString("at"))
    }

    // 예약된 알림 목록. 이미 지난 알림은 지운다.
    fun reminders(ctx: Context): JSONArray {
        // This is the same preferences file that the chat list uses.
        val p = ctx.getSharedPreferences("kimchi_prefs",0)
        // A corrupt stored value is treated as an empty list.
        val arr = runCatching { JSONArray(p.getString("reminders","[]")) }.getOrElse { JSONArray() }
        val now = System.currentTimeMillis()
        // Entries are kept only if their "t" is later than now. A missing "t" reads as 0 and is
        // dropped.
        val kept = JSONArray(); for (i in 0 until arr.length()) arr.getJSONObject(i).let { if (it.optLong("t") > now) kept.put(it) }
        // Storage is written back only when something was pruned.
        if (kept.length() != arr.length()) p.edit().putString("reminders", kept.toString()).apply()
        return kept
    }

    // 알림 취소
    fun cancelReminder(ctx: Context, t: Long) {
        // Rebuilds the PendingIntent with the same request code and target that setReminder used.
        // Extras are not compared when PendingIntents are matched, so leaving out "text" still
        // finds the same one.
        val pi = PendingIntent.getBroadcast(ctx, (t / 1000).toInt(),
            Intent(ctx, ReminderReceiver::class.java), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // Cancels the alarm through AlarmManager using that matching PendingIntent.
        ctx.getSystemService(AlarmManager::class.java).cancel(pi)
        // Removes every stored entry whose "t" equals the given time, after reminders() has pruned
        // expired ones.
        val all = reminders(ctx); val kept = JSONArray(); for (i in 0 until all.length()) all.getJSONObject(i).let { if (it.optLong("t") != t) kept.put(it) }
        ctx.getSharedPreferences("kimchi_prefs",0).edit().putString("reminders", kept.toString()).apply()
    }
}
