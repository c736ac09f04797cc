/*
 * Keeps a shop's bookings and SMS replies: it builds a day-grouped booking board, picks and words
 * next-day reminders, and handles incoming texts. onIncoming logs a customer text, drops a repeat,
 * then starts process twice with one key: at once on a thread, and again from a ShopWorker delayed
 * 25 seconds. process uses a stored list of done keys and the in-memory running set, so only one
 * of those runs answers. It either sends an automatic reply or saves a reply draft into Store
 * messages, then posts a notification.
 */
package com.dalvodex.kimchi

import android.content.Context

import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Collections
import java.util.Date
import java.util.HashSet
import java.util.Locale
import java.util.concurrent.TimeUnit

import org.json.JSONArray
import org.json.JSONObject

object Shop {
    /**
     * The zero-padded pattern makes string order match date order, which board relies on when it
     * compares dates as strings.
     */
    private val DAY = SimpleDateFormat("yyyy-MM-dd", Locale.KOREA)
    // 지금 처리 중인 수신 키 (스레드와 워커가 같은 문자를 동시에 처리하지 않도록)
    private val running: MutableSet<String> = Collections.synchronizedSet(HashSet<String>())

    fun board(ctx: Context): String {
        // Only "ok" (confirmed) and "req" (not yet confirmed) bookings are shown; other statuses
        // are left out.
        val active = list(bookings(ctx)).filter { it.optString("status") in setOf("ok", "req") }
        val today = today()
        val tomorrow = dayPlus(1)

        // 조건에 맞는 예약을 날짜·시간 순으로 최대 12줄까지 보여준다
        fun rows(list: List<JSONObject>, pick: (JSONObject) -> Boolean, withDate: Boolean): String =
            list.filter(pick).sortedBy { it.optString("date") + it.optString("time") }.take(12).joinToString("\n") {
                "· " + (if (withDate) it.optString("date").substring(5) + " " else "") + line(it) +
                    (if (it.optString("note") == "전화") " · 📞" else "") +
                    (if (it.optString("status") == "req") " · 확정 전" else "")
            }

        val t = rows(active, { it.optString("date") == today }, false)
        val n = rows(active, { it.optString("date") == tomorrow }, false)
        // A plain string comparison finds every date after tomorrow, which works only because of
        // the fixed yyyy-MM-dd format.
        val l = rows(active, { it.optString("date") > tomorrow }, true)
        // A section with no bookings still prints its heading, followed by an empty line.
        return listOf("오늘" to t, "내일" to n, "그 뒤" to l).joinToString("\n\n") { "${it.first}\n${it.second}" }
    }

    /**
     * Only confirmed bookings on the given day that lack the reminded flag are returned, so the
     * caller must set that flag after sending.
     */
    fun dueReminders(all: List<JSONObject>, tomorrow: String): List<JSONObject> =
        all.filter { it.optString("status") == "ok" && it.optString("date") == tomorrow && !it.optBoolean("reminded") }

    fun remindText(p: JSONObject, b: JSONObject): String =
        "[${p.optString("name", "예약 안내")}] 내일 ${timeWord(b.optString("time"))} 예약 안내드립니다." +
            (if (b.optString("menu").isNotBlank()) " (${b.optString("menu")})" else "") +
            " 변경·취소는 이 번호로 문자 주세요."

    /**
     * The day count is widened to Long before it is multiplied, so large offsets do not overflow
     * Int.
     */
    fun dayPlus(days: Int): String = DAY.format(Date(System.currentTimeMillis() + days * 86400000L))

    fun today(): String = DAY.format(Date())

    // 자정부터 지난 분
    fun nowMin(): Int {
        val now = Calendar.getInstance()
        // At 14:30 this gives 14*60+30 = 870.
        return now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)
    }

    fun line(b: JSONObject): String {
        val time = b.optString("time")
        // A booking with no name is shown by the last four digits of its number.
        val name = b.optString("name").ifBlank { "손님 ${b.optString("number").takeLast(4)}" }
        val menu = if (b.optString("menu").isNotBlank()) " · " + b.optString("menu") else ""
        // A missing people field reads as 0, so the count appears only for 2 or more.
        val people = if (b.optInt("people") > 1) " · " + b.optInt("people") + "명" else ""
        return "$time · $name$menu$people"
    }

    fun schedule(ctx: Context) {
        // KEEP leaves an existing schedule alone, so calling this again does not restart the
        // hourly timer.
        WorkManager.getInstance(ctx).enqueueUniquePeriodicWork("shop-remind",
            ExistingPeriodicWorkPolicy.KEEP, PeriodicWorkRequestBuilder<ShopRemindWorker>(1, TimeUnit.HOURS).build())
    }

    /**
     * Calls are serialized, so the repeat check and the logging of the text cannot interleave
     * between two arrivals.
     */
    @Synchronized
    fun onIncoming(ctx: Context, from: String, body: String) {
        val app = ctx.applicationContext
        // 같은 손님의 같은 문자가 90초 안에 다시 들어오면 무시한다
        val recent = talkOf(app, from)
        if (recent.length() > 0) {
            // Among the newest three entries, this finds the most recent one from the customer.
            val last = (recent.length() - 1).downTo(kotlin.math.max(0, recent.length() - 3)).map { recent.getJSONObject(it) }.firstOrNull { it.optString("who") == "them" }
            if (last != null && last.optString("text") == body && System.currentTimeMillis() - last.optLong("at") < 90_000) return
        }
        say(app, from, "them", body)
        // The thread and the worker share this key; it mixes the number's tail, the body hash and
        // the arrival second.
        val k = tail(from) + ":" + body.hashCode() + ":" + (System.currentTimeMillis() / 1000)
        // 바로 처리하고, 25초 뒤 워커로 한 번 더 시도한다 (같은 키는 한 번만 처리됨)
        Thread { runCatching { process(app, from, body, k) } }.start()
        // A WorkManager failure is swallowed, and the thread has already started.
        runCatching {
            WorkManager.getInstance(app).enqueue(OneTimeWorkRequestBuilder<ShopWorker>()
                .setInitialDelay(25, TimeUnit.SECONDS)
                .setInputData(workDataOf("number" to from, "body" to body, "key" to k)).build())
        }
    }

    private fun doneKeys(ctx: Context) = (sp(ctx).getString("shop_done", "") ?: "").split("|").filter { it.isNotEmpty() }

    // 수신 문자를 처리해 자동으로 답하거나 답장 초안을 남긴다. 이미 처리했거나 처리 중인 키면 false.
    fun process(ctx: Context, number: String, body: String, key: String): Boolean {
        // An empty key skips all repeat protection.
        if (key.isNotEmpty()) {
            if (doneKeys(ctx).contains(key)) return false
            // The add fails while another caller is handling the same key.
            if (!running.add(key)) return false
        }
        try {
        val d = handle(ctx, number, body, false)
        // The key is marked done only after handle returns, so a throw lets the worker retry; only
        // the newest 40 keys are kept.
        if (key.isNotEmpty()) sp(ctx).edit().putString("shop_done", (doneKeys(ctx) + key).takeLast(40).joinToString("|")).apply()
        // A blank reply means nothing is sent or drafted, but the text still counts as handled.
        if (d.reply.isBlank()) return true
        val store = Store(ctx)
        val nameLine = "손님 ${number.takeLast(4)}"
        val label = when (d.act) { "book" -> "예약"; "change" -> "예약 변경"; "cancel" -> "예약 취소"; else -> "문의" }
        // 같은 답을 30분 안에 이미 보냈다면 자동으로 다시 보내지 않는다
        val de = talkOf(ctx, number)
        val recent3 = (de.length() - 1).downTo(kotlin.math.max(0, de.length() - 4)).map { de.getJSONObject(it) }
        val dup = recent3.firstOrNull { it.optString("who") == "me" }
        // 30 * 60_000 = 1,800,000 ms, which is 30 minutes.
        val dupe = dup != null && dup.optString("text") == d.reply && System.currentTimeMillis() - dup.optLong("at") < 30 * 60_000
        // AutoLimit.take runs last, so quota is used only when auto mode is on and the reply is
        // not a repeat.
        if (auto(ctx) && !dupe && AutoLimit.take(ctx, "shop", tail(number), 8, 20, 200)) {
            Sms.send(ctx, number, d.reply)
            say(ctx, number, "me", d.reply)
            val msgs = store.messages()
            msgs.add(Msg("assistant", "🏪 $nameLine $label · 자동 답장\n받음: $body\n보냄: ${d.reply}"))
            store.saveMessages(msgs)
            // The notification shows the booking's date and time when there is one, otherwise the
            // first 60 characters of the reply.
            SmsChat.notify(ctx, "🏪 $label · $nameLine", if (d.date.isNotBlank()) "${d.date} ${d.time}" else d.reply.take(60))
            return true
        }
        // The draft keeps the action and booking id, so it can be acted on later.
        val draft = JSONObject().put("type", "sms").put("number", number).put("to", nameLine)
            .put("body", d.reply).put("shop", d.act).put("booking", d.bookingId)
        val msgs = store.messages()
        msgs.add(Msg("assistant", "🏪 $nameLine $label · 답장 초안\n받음: $body", JSONArray().put(draft)))
        store.saveMessages(msgs)
        SmsChat.notify(ctx, "🏪 $label 문자 · $nameLine", "답장 초안이 준비됐어요")
        return true
        } finally { running.remove(key) }
    }
}
