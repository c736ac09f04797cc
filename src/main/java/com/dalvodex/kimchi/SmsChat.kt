/*
 * Stores one SMS conversation per phone number as a JSON array in shared preferences and runs it
 * from first text to automated replies. start sends the opening text and records the chat, and
 * sendManual adds texts the user sends. onIncoming first hands each received text to
 * ReserveCampaign, then logs it and queues an SmsChatWorker job. prompt and history turn a chat
 * into model input, and notify posts results. Every write goes through update, which rewrites the
 * whole array, so stored objects change only when passed back to it.
 */
package com.dalvodex.kimchi

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.ContactsContract
import androidx.core.app.NotificationCompat
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import org.json.JSONArray
import org.json.JSONObject

object SmsChat {
    private const val KEY = "sms_chats"

    const val AUTO_LIMIT = 100
    private fun sp(ctx: Context) = ctx.getSharedPreferences("kimchi_prefs", Context.MODE_PRIVATE)
    /**
     * Parses the stored string afresh on each call, so editing a returned object changes nothing
     * on disk until it is passed to update.
     */
    fun all(ctx: Context) = JSONArray(sp(ctx).getString(KEY, "[]"))
    private fun save(ctx: Context, a: JSONArray) = sp(ctx).edit().putString(KEY, a.toString()).apply()

    // 숫자와 '+'만 남기고 국가번호(+82/0082)를 0으로 바꿔 번호 비교 키로 쓴다.
    private fun numberKey(number: String): String {
        // Example: "+82-10-555-0100" keeps "+82105550100", drops "+82" and becomes "0105550100".
        // Other country prefixes keep their '+'.
        val digits = number.filter { it.isDigit() || it == '+' }
        return when {
            digits.startsWith("+82") -> "0" + digits.drop(3)
            digits.startsWith("0082") -> "0" + digits.drop(4)
            else -> digits
        }
    }

    /**
     * Compares normalized keys, so differently formatted numbers still match. Only active chats
     * are returned, and the first match in stored order wins.
     */
    fun find(ctx: Context, number: String): JSONObject? {
        val a = all(ctx)
        for (i in 0 until a.length()) {
            val o = a.getJSONObject(i)
            if (o.optBoolean("active") && numberKey(o.optString("number")) == numberKey(number)) return o
        }
        return null
    }

    /**
     * Removes every entry with the same number key, active or stopped, and then appends c. Each
     * key therefore has at most one entry, and the updated chat moves to the end of the array.
     */
    private fun update(ctx: Context, c: JSONObject) {
        val a = all(ctx)
        val b = JSONArray()
        (0 until a.length()).map { a.getJSONObject(it) }
            .filter { numberKey(it.optString("number")) != numberKey(c.optString("number")) }
            .forEach { b.put(it) }
        b.put(c); save(ctx, b)
    }

    /**
     * Sends before saving, and the chat is recorded whatever Sms.send reports. The log starts with
     * the opening text as a "me" entry. Goal falls back to "script", and a missing campaign is
     * stored as an empty string.
     */
    fun start(ctx: Context, a: JSONObject, auto: Boolean): String {
        val first = a.optString("body")
        val sent = Sms.send(ctx, a.optString("number"), first)
        val goal = a.optString("goal").ifEmpty { a.optString("script") }
        update(ctx, JSONObject()
            .put("number", a.optString("number")).put("to", a.optString("to"))
            .put("goal", goal).put("asAssistant", a.optBoolean("asAssistant"))
            .put("startedAt", System.currentTimeMillis()).put("auto", auto).put("active", true)
            .put("campaign", a.optString("campaign"))
            .put("log", JSONArray().put(JSONObject().put("me", first))))

        // Joins the send result with a note that depends on whether replies go out automatically
        // or are shown as drafts.
        return "$sent · 답장이 오면 ${if (auto) "김치가 바로 답해요" else "답장 초안을 보여 드려요"}"
    }

    // 사용자가 직접 보낸 문자도 대화 기록에 남긴다.
    fun sendManual(ctx: Context, number: String, body: String): String {
        // Does nothing for numbers without an active chat and returns the notice in place of a
        // send result.
        val c = find(ctx, number) ?: return "진행 중인 대화가 아니에요"
        val sent = Sms.send(ctx, number, body)
        c.getJSONArray("log").put(JSONObject().put("me", body))
        update(ctx, c)
        return sent
    }

    fun replyNow(ctx: Context, number: String) {
        // Not unique work, so this forced run can overlap the per-number chain queued in
        // onIncoming.
        WorkManager.getInstance(ctx).enqueue(
            OneTimeWorkRequestBuilder<SmsChatWorker>()
                .setInputData(workDataOf("number" to number, "force" to true)).build())
    }

    fun stop(ctx: Context, number: String) {
        // Keeps the entry but marks it inactive, so find and active ignore it from then on.
        find(ctx, number)?.let { it.put("active", false); update(ctx, it) }
    }

    fun setAuto(ctx: Context, number: String, auto: Boolean) {
        find(ctx, number)?.let { it.put("auto", auto); update(ctx, it) }
    }

    fun active(ctx: Context): List<JSONObject> = all(ctx).let { a ->
        (0 until a.length()).map { a.getJSONObject(it) }.filter { it.optBoolean("active") }
    }

    /**
     * Reads the autoSent counter and returns 0 when it is missing.
     */
    fun autoCount(c: JSONObject): Int = c.optInt("autoSent", 0)

    // 수신 문자를 예약 캠페인에 먼저 넘기고, 진행 중인 대화면 기록에 더한 뒤 답장 작업을 예약한다.
    // notificationTime이 0이면 현재 시각을 쓰고, 이미 처리한 알림 시각 이하의 수신은 무시한다.
    fun onIncoming(ctx: Context, from: String, body: String, notificationTime: Long = 0L,
                   reservationChecked: Boolean = false) {
        // Runs only for a number that already has an active chat.
        find(ctx, from)?.let { ReserveCampaign.adopt(ctx, it) }
        // When ReserveCampaign.incoming returns true, the text is treated as handled and the chat
        // log is left untouched. A zero notificationTime is replaced by the current time for that
        // call.
        if (!reservationChecked && ReserveCampaign.incoming(ctx, from, body,
                notificationTime.takeIf { it > 0 } ?: System.currentTimeMillis())
        ) return
        // Texts from numbers without an active chat stop here.
        val c = find(ctx, from) ?: return
        if (notificationTime > 0L) {
            // Drops repeated notifications. With a stored value of 1000, a time of 1000 is ignored
            // and 1001 is accepted. A zero time skips this check and is never stored.
            if (notificationTime <= c.optLong("lastNotificationTime")) return
            c.put("lastNotificationTime", notificationTime)
        }

        // AI 비서 대화에서는 종료 요청을 받으면 대화를 멈춘다.
        val isAiSession = c.optBoolean("asAssistant")
        if (isAiSession) {
            // " 그만! " becomes "그만" and stops the chat, but "그만해" does not, because the match is
            // exact.
            val trimmed = body.trim().trimEnd('.', '!')
            if (trimmed in setOf("그만", "중지", "대화 종료", "수신거부")) { stop(ctx, from); return }
        }
        // 직전 수신 내용과 같은 문자는 무시한다.
        val log = c.getJSONArray("log")
        // Compares only with the last log entry, so the same text after a "me" entry is logged
        // again.
        if (log.length() > 0 && log.getJSONObject(log.length() - 1).optString("them") == body) return
        log.put(JSONObject().put("them", body)); update(ctx, c)
        val phone = c.optString("number")
        // One unique chain per number key: APPEND_OR_REPLACE runs replies for a number in order,
        // and it starts a fresh chain if the previous one failed or was cancelled.
        WorkManager.getInstance(ctx).enqueueUniqueWork("sms-chat-${numberKey(phone)}",
            ExistingWorkPolicy.APPEND_OR_REPLACE,
            OneTimeWorkRequestBuilder<SmsChatWorker>().setInputData(workDataOf("number" to phone)).build())
    }

    // asAssistant면 AI 비서 프롬프트, 아니면 사용자 대신 보내는 문자 프롬프트를 돌려준다.
    fun prompt(ctx: Context, c: JSONObject): String {
        // Assistant chats use only the goal. Name, contacts, tone and calendar are not read.
        if (c.optBoolean("asAssistant")) {
            val goal = c.optString("goal")
            return """
            너는 사용자가 이 문자 대화를 맡긴 AI 비서 김치닷이다. 상대에게 받은 문자와 지금까지 이 대화의 내용으로만 답한다.
            사용자 개인 정보나 일정을 추측하거나 사용자의 이름으로 약속하지 않는다. 상대의 말이나 질문에 자연스러운 짧은 한국어 문자로 직접 답한다.
            상대가 대화를 계속하는 동안 문맥을 이어간다. 상대가 종료를 원하면 [끝]과 한 줄 요약을 출력한다.
            사용자가 맡긴 목적: ${goal.ifBlank { "상대와 문자로 대화하고 질문에 답하기" }}
        """.trimIndent()
        }
        // asst falls back to a generic label. identity tells the model whether it may state the
        // user's name or must end and ask.
        val asst = Prefs.getUserName(ctx).ifEmpty { "사용자" }
        val identity = if (Prefs.getUserName(ctx).isEmpty())
            "(모름 — 상대가 이름을 물으면 지어내지 말고 [끝] 으로 ${asst}에게 묻는다)"
        else "${Prefs.getUserName(ctx)}(상대가 물으면 답해도 된다)"
        // Lookup errors are swallowed. The fallbacks are the stored "to" name and then the raw
        // number.
        val other = runCatching { contactName(ctx, c.optString("number")) }.getOrDefault("")
            .ifEmpty { c.optString("to").ifEmpty { c.optString("number") } }
        val tone = SmsTone.basis(ctx, c.optString("number")).ifEmpty { "(예전 문자 없음. 존댓말로)" }
        // Errors give "", which the prompt shows as an unreadable schedule. The text is capped at
        // 1500 characters.
        val events = runCatching { Device.events(ctx, 14) }.getOrDefault("").take(1500)
        val now = java.text.SimpleDateFormat("yyyy-MM-dd(E) HH:mm", java.util.Locale.KOREA).format(java.util.Date())
        // Campaign chats get reservation-confirmation instructions with the current
        // ReserveCampaign status. Other chats get a rule to end on any counteroffer outside the
        // goal.
        val campaignSection = if (c.optString("campaign").isNotEmpty())
            "\n            [여러 곳 동시 예약 문의] ${ReserveCampaign.status(ctx, c.optString("campaign"))}\n            - 예약자 이름은 $asst. 이 가게가 목표에 맞는 날짜·시간을 주면, 확정이 아직이면 맨 앞에 [예약확정] 을 쓰고 한 줄로 \"날짜 시간 · 내용\"을,\n              다음 줄부터 가게에 보낼 확정 문자(예: \"네 그 시간으로 예약할게요. 이름은 ${asst}입니다\")를 쓴다.\n            - 이미 다른 곳으로 확정됐으면 정중히 사양하는 문자를 쓰고 맨 앞에 [끝] 을 붙인다(그 뒤 한 줄 요약).\n            - 시간이 안 맞으면 가능한 다른 시간을 묻는다."
        else
            "\n            상대가 목표와 다른 날짜·시간·금액·조건을 내놓거나, 목표에 정해지지 않은 장소·인원·추가 서비스를 정하자고 하면 $asst 대신 받아들이지 않는다: 맨 앞에 [끝] 을 쓰고 \"상대가 ○○를 제안했어요. 어떻게 할까요?\"처럼 ${asst}에게 줄 한 줄만 쓴다. 목표에 적힌 범위 안이면 받아들여도 된다."
        // The inserted multi-line values are re-indented to match the template, so trimIndent
        // strips one common indent from every line.
        return """
            너는 ${asst} 본인처럼 문자를 대신 쓰는 비서다. 상대: ${other}
            목표: ${c.optString("goal")}
            [말투 근거]
            ${tone.replace("\n", "\n            ")}
            지금: $now
            [내 일정 — 앞으로 14일]
            ${events.ifBlank { "(일정을 읽지 못함)" }.replace("\n", "\n            ")}
            날짜·시간을 정할 때: 상대가 낸 시간이 위 일정과 겹치면 받아들이지 말고 비는 시간을 다시 제안한다. 일정을 읽지 못했으면 시간을 확정하지 말고 맨 앞에 [끝] 을 쓰고 ${asst}에게 "○○가 △△를 제안했어요. 일정 확인이 필요해요"라고만 쓴다.
            내 이름: ${identity}
            지어내지 않기: 목표에 없는 구체적인 것(출구 번호·가게 이름·내가 도착할 시각·인원·주소·호수)을 만들어 쓰지 않는다. 상대가 정해도 되는 것은 상대에게 편한 쪽을 묻고, 내 답이 꼭 필요한데 목표에 없으면 "확인하고 다시 연락드릴게요"가 아니라 맨 앞에 [끝] 을 쓰고 ${asst}에게 무엇이 필요한지 한 줄로 묻는다.
            규칙: 위 말투 근거대로 ${asst}이 직접 쓰는 것처럼 1인칭, 짧고 자연스러운 문자체. 목표에 없는 약속·부탁·제안을 덧붙이지 않는다.
            서명("- 이름")은 붙이지 않는다. AI·비서·앱 이야기 금지.
            $campaignSection
            모르는 정보(계좌, 비밀번호, 주민번호, 약속 안 한 금액)는 쓰지 말고 "확인하고 다시 연락드릴게요"라고 한다.
            목표가 이루어졌거나 상대가 거절·대화 끝이면 맨 앞에 [끝] 을 쓰고 그 뒤에 ${asst}에게 줄 한 줄 요약만 쓴다(문자는 보내지 않음).
            아니면 보낼 문자 내용만 출력한다.
        """.trimIndent()
    }

    // 대화 기록을 역할(assistant/user)별 input 배열로 변환한다.
    fun history(c: JSONObject): JSONArray {
        val out = JSONArray(); val log = c.getJSONArray("log")
        for (i in 0 until log.length()) {
            val o = log.getJSONObject(i)
            // "me" entries become assistant output_text. Any other entry becomes user input_text
            // prefixed with the sender label, and an entry without "them" gives an empty text
            // after the label.
            val (role, text) = if (o.has("me")) "assistant" to o.getString("me")
            else "user" to "상대: ${o.optString("them")}"
            out.put(JSONObject().put("role", role).put("content",
                JSONArray().put(JSONObject().put("type", if (role == "user") "input_text" else "output_text").put("text", text))
            ))
        }
        return out
    }

    // 알림 제목으로 진행 중인 대화를 찾는다. 제목이 전화번호 꼴이면 번호로 먼저 찾고,
    // 아니면 상대 이름(없으면 연락처 이름)과 일치·포함 관계로 찾는다.
    fun findByTitle(ctx: Context, title: String): JSONObject? {
        // Removes Unicode format characters such as direction marks, which notification titles can
        // carry around numbers.
        val cleaned = title.filterNot { Character.getType(it) == Character.FORMAT.toInt() }.trim()
        if (cleaned.isEmpty()) return null
        val digitsOnly = cleaned.all { it.isDigit() || it in "+()- " }
        // A miss on the number lookup falls through to matching by name.
        if (digitsOnly) find(ctx, cleaned)?.let { return it }
        val a = all(ctx)
        for (i in 0 until a.length()) {
            val co = a.getJSONObject(i)
            // Assistant chats are never matched by name.
            if (!co.optBoolean("active") || co.optBoolean("asAssistant")) continue
            val name = co.optString("to").ifEmpty { contactName(ctx, co.optString("number")) }
            // Uses the unfiltered title. A stored name "Kim" matches the title "Kim Minsu" and the
            // reverse, so the first partial match in stored order wins.
            if (name.isNotBlank() && (title == name || title.contains(name) || name.contains(title))) return co
        }
        return null
    }

    // 사용자 연락처에서 이름 찾기(없으면 빈 문자열)
    fun contactName(ctx: Context, number: String): String {
        // Without contacts permission, this returns "" without querying.
        if (ctx.checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) return ""
        val uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number))
        ctx.contentResolver.query(uri, arrayOf(ContactsContract.PhoneLookup.DISPLAY_NAME), null, null, null)
            ?.use { if (it.moveToFirst()) return it.getString(0).orEmpty() }
        return ""
    }

    /**
     * reservation switches both the activity that is opened and the request code.
     */
    fun notify(ctx: Context, title: String, text: String, reservation: Boolean = false) {
        val nm = ctx.getSystemService(NotificationManager::class.java)
        // Called on every notification. Re-creating an existing channel keeps the user's settings
        // for it.
        nm.createNotificationChannel(NotificationChannel("smschat",
            ctx.tr(R.string.b_ch_smschat), NotificationManager.IMPORTANCE_HIGH))
        val target = if (reservation) ReservationActivity::class.java else MainActivity::class.java
        // Distinct request codes keep the two activity intents from replacing each other.
        val pi = PendingIntent.getActivity(ctx, if (reservation) 5 else 4,
            Intent(ctx, target), PendingIntent.FLAG_IMMUTABLE)
        // 알림 게시에 실패해도 예외를 밖으로 내보내지 않는다.
        runCatching {
            // The id is the clock mod 100000, for example 123456789 gives 56789. Ids repeat every
            // 100 seconds, so a later notification can replace an earlier one.
            nm.notify((System.currentTimeMillis() % 100000).toInt(),
                NotificationCompat.Builder(ctx, "smschat")
                    .setSmallIcon(android.R.drawable.sym_action_chat).setContentTitle(title)
                    .setContentText(text).setStyle(NotificationCompat.BigTextStyle().bigText(text))
                    .setContentIntent(pi).setAutoCancel(true).build())
        }
    }

}
