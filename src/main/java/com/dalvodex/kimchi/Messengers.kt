package com.dalvodex.kimchi

import android.app.Notification
import android.app.PendingIntent
import android.app.RemoteInput
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.provider.ContactsContract
import android.provider.Settings
import android.service.notification.StatusBarNotification
import androidx.core.app.NotificationCompat
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.max

/**
 * 메신저 앱 알림에서 대화 내용을 수집해 링 버퍼에 저장하고, 조회·답장을 제공한다.
 * 문자 앱(삼성/구글) 알림은 수집하지 않고 onSmsApp에서 따로 처리한다.
 */
object Messengers {
    /** 지원 패키지 → 표시 앱이름(한글). */
    val APPS = linkedMapOf(
        "com.Slack" to "슬랙",
        "com.discord" to "디스코드",
        "com.whatsapp" to "왓츠앱",
        "com.whatsapp.w4b" to "왓츠앱 비즈니스",
        "com.instagram.android" to "인스타",
        "com.instagram.barcelona" to "스레드",
        "com.kakao.talk" to "카톡"
    )

    private const val KEY = "messenger_log"
    private val fmt = SimpleDateFormat("MM-dd HH:mm", Locale.KOREA)
    // (app|conv) → 답장 액션. 프로세스 메모리에만 보관 — 재시작 전 알림은 답장 불가지만 본문 조회는 가능
    private val replyActions = ConcurrentHashMap<String, Notification.Action>()

    // ── 순수 로직 ────────────────────────────────────────────

    /** 대화명 추출 — conversationTitle 우선, 카톡은 subText(채팅방명), 그 외 알림 제목 */
    fun convName(pkg: String, convTitle: String?, title: String?, subText: String?): String {
        // 1. MessagingStyle conversationTitle
        convTitle?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
        // 2. subText — 카톡만, "n개의 안 읽은 메시지" 같은 안내문은 제외
        subText?.trim()?.takeIf {
            // The pattern is anchored at the start. "5개의 새 메시지" is rejected as a room name, but a
            // room name that merely contains such words later is kept.
            it.isNotEmpty() && pkg == "com.kakao.talk" && !it.contains(Regex("""^\d+개?의? ?(안 읽은|새) ?메시지"""))
        }?.let { return it }
        // 3. 알림 제목
        return title?.trim().orEmpty()
    }

    /** 앱이름 정규화 — "슬랙 DM" 같은 꼬리말을 잘라 "슬랙"으로 (긴 이름이 우선 매칭) */
    fun normApp(s: String): String {
        val norm = s.trim().lowercase().replace(" ", "")
        // The alias map keeps insertion order, so "whatsappbusiness" is tried before "whatsapp".
        // "WhatsApp Business" becomes "왓츠앱 비즈니스", not "왓츠앱".
        ALIAS.entries.firstOrNull { norm.startsWith(it.key) }?.let { return it.value }
        // Both 왓츠앱 names can prefix-match the input, so the longest one wins. If nothing matches,
        // the trimmed input is returned unchanged.
        return APPS.values.filter { norm.startsWith(it.replace(" ", "")) }.maxByOrNull { it.length }
            ?: s.trim()
    }

    /** 대화명 정규화 — 앞의 '#' 제거, 소문자화, 연속 공백을 하나로 */
    fun normConv(s: String): String =
        s.trim().removePrefix("#").trim().lowercase().replace(Regex("\\s+"), " ")

    /** 저장된 (app|conv) 키 매칭 — 앱은 APPS 정규화, 대화명은 normConv로 관대하게 */
    fun matchKey(keys: Collection<String>, app: String, conv: String): String? {
        val a = normApp(app)
        val c = normConv(conv)
        // The stored app part must equal the normalized app exactly, while conversation names are
        // normalized on both sides. "#General  Chat" matches "general chat".
        return keys.firstOrNull { it.substringBefore('|') == a && normConv(it.substringAfter('|')) == c }
    }

    /** 알림의 메시지 목록을 링 버퍼(최대 200건)에 병합. 최근 80건 안에서 이미 본 메시지는 건너뜀 —
     *  타임스탬프가 있으면 타임스탬프까지 비교, 없으면 같은 대화의 가장 최근 항목과만 비교.
     *  반환: 새로 추가한 메시지 수 */
    fun merge(
        arr: JSONArray, app: String, conv: String,
        msgs: List<Triple<String, String, Long>>,
        now: Long
    ): Int {
        var added = 0
        for ((who, text, ts) in msgs) {
            // The scan window is recomputed for every message, so messages added earlier in this
            // same call also count as already seen. With 150 entries it covers indices 149 down to
            // 70.
            val tail = (arr.length() - 1 downTo max(0, arr.length() - 80))
            var exists = false
            var seenConv = false
            for (i in tail) {
                val o = arr.getJSONObject(i)
                if (o.optString("app") != app || o.optString("conv") != conv) continue
                // With a timestamp, a stored entry that also has one must match it exactly, while
                // a stored entry without one matches on sender and text alone. Without a
                // timestamp, only the newest entry of the same conversation is compared, because
                // of the break below.
                if (o.optString("from") == who && o.optString("text") == text &&
                    (if (ts > 0 && o.has("ts")) o.optLong("ts") == ts else ts > 0 || !seenConv)
                ) {
                    exists = true
                    break
                }
                // 타임스탬프가 없으면 같은 대화의 가장 최근 항목만 비교
                if (ts <= 0) break
                seenConv = true
            }
            if (exists) continue
            val entry = JSONObject().put("app", app).put("conv", conv)
                .put("from", who).put("text", text).put("at", if (ts > 0) ts else now)
            if (ts > 0) entry.put("ts", ts)
            arr.put(entry)
            added++
        }
        // Drops the oldest entries from the front. 203 entries leave 200, and the first three are
        // gone.
        while (arr.length() > 200) arr.remove(0)
        return added
    }

    // 앱 별칭 → APPS 표시 이름 (접두어로 매칭)
    private val ALIAS = mapOf(
        "slack" to "슬랙",
        "discord" to "디스코드",
        "whatsappbusiness" to "왓츠앱 비즈니스", "whatsapp" to "왓츠앱",
        "instagram" to "인스타", "인스타그램" to "인스타",
        "threads" to "스레드",
        "kakaotalk" to "카톡", "kakao" to "카톡", "카카오톡" to "카톡"
    )

    // ── 수집 영속 ──────────────────────────────────────────────────────────

    private fun sp(ctx: Context) = ctx.getSharedPreferences("kimchi_prefs", Context.MODE_PRIVATE)

    /**
     * Unreadable stored JSON yields an empty log, and the next successful merge overwrites it.
     */
    fun log(ctx: Context): JSONArray = runCatching {
        JSONArray(sp(ctx).getString(KEY, "[]"))
    }.getOrElse { JSONArray() }

    fun enabled(ctx: Context): Boolean =
        Settings.Secure.getString(ctx.contentResolver, "enabled_notification_listeners")
            ?.contains(ComponentName(ctx, MessengerListener::class.java).flattenToString()) == true

    fun installed(ctx: Context, pkg: String): Boolean = runCatching {
        ctx.packageManager.getPackageInfo(pkg, 0); true
    }.getOrDefault(false)

    /** 알림 접근 허용 화면 열기 */
    fun openSettings(ctx: Context) {
        ctx.startActivity(
            Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    // ── 리스너 콜백 ────────────────────────────────────────────────────────

    private fun convKey(app: String, conv: String) = "$app|$conv"

    // ── 문자 알림 처리 ──────────

    /** 문자 알림 제목(발신자명/번호)을 휴대폰 번호로 — 번호면 정규화, 이름이면 연락처 역조회 */
    fun senderNumber(ctx: Context, title: String): String? {
        // 1) 제목 자체가 번호면 정규화로 끝
        //    보이지 않는 서식 문자를 먼저 지우고, 숫자와 번호 서식 문자(+()- 공백)로만 된 제목만 번호로 취급
        val clean = title.filterNot { Character.getType(it).toByte() == Character.FORMAT }.trim()
        if (clean.isNotEmpty() && clean.all { it.isDigit() || it in "+()- " }) {
            // A title made only of digits and phone punctuation never goes to a contact lookup,
            // even when the number is rejected. "(010) 123-4567" becomes "0101234567".
            val n = clean.filter { it.isDigit() || it == '+' };  return n.takeIf { Shop.isMobile(it) }
        }
        // 2) 발신자명 → 연락처 번호 exact 매칭. 동명인·다번호면 오배정 방지 위해 null
        if (ctx.checkSelfPermission(android.Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) return null
        val nums = linkedMapOf<String, String>()
        runCatching {
            ctx.contentResolver.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI, arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER),
                "${ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME} = ?", arrayOf(clean), null
            )?.use { c ->
                while (c.moveToNext()) {
                    val raw = c.getString(0) ?: continue
                    val n = raw.filter { it.isDigit() || it == '+' }
                    // putIfAbsent keeps the first raw number for each Shop.tail key, so one
                    // contact saved under several formats counts once.
                    if (Shop.isMobile(n)) nums.putIfAbsent(Shop.tail(n), n)  // Shop.tail 기준 중복 제거
                }
            }
        }
        return nums.values.singleOrNull()  // 고유 1건만 자동 — 그 외 null
    }

    /** 대화 제목 → 마지막으로 처리한 문자 (같은 문자 알림의 중복 처리 방지) */
    private val lastSms = HashMap<String, String>()

    private val SMS_APPS = setOf("com.samsung.android.messaging", "com.google.android.apps.messaging")

    /** 문자 앱(삼성/구글) 알림 처리 — 제목으로 SmsChat 대화를 찾아 SmsChat.onIncoming으로 넘기고,
     *  대화가 없으면 발신 번호를 찾아 ReserveCampaign/Shop으로 넘김 */
    private fun onSmsApp(ctx: Context, sbn: StatusBarNotification, restore: Boolean) {
        val n = sbn.notification ?: return
        if (n.flags and Notification.FLAG_GROUP_SUMMARY != 0) return
        val ex = n.extras ?: return
        val title = (ex.getCharSequence(Notification.EXTRA_CONVERSATION_TITLE)
            ?: ex.getCharSequence(Notification.EXTRA_TITLE))?.toString()?.trim().orEmpty()
        val style = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(n)
        val text = (style?.messages?.lastOrNull()?.text
            ?: ex.getCharSequence(Notification.EXTRA_TEXT))?.toString()?.trim().orEmpty()
        if (title.isEmpty() || text.isEmpty()) return
        val st = SmsChat.findByTitle(ctx, title) ?: run {
            // 진행 중인 문자 대화 없음 → 복원 중이 아니고 문자 기능이 켜져 있을 때만 발신 번호로 처리
            if (!restore && Sms.allowed(ctx) && Shop.smsOn(ctx)) senderNumber(ctx, title)?.let { num0 ->
                // 캠페인이 처리했으면 끝
                if (ReserveCampaign.incoming(ctx, num0, text, sbn.postTime)) return
                // 상점이 받을 문자면 수신 처리
                if (Shop.wants(text, num0, Shop.talking(ctx, num0)))
                    Shop.onIncoming(ctx, num0, text)
            }
            return
        }
        // Falls back to the post time when the style message has no positive timestamp.
        val ts = style?.messages?.lastOrNull()?.timestamp?.takeIf { it > 0 } ?: sbn.postTime
        // 복원 중엔 asAssistant로 시작한 대화이고 알림 시점이 시작 이후인 것만 처리
        if (restore && !(st.optBoolean("asAssistant") && st.optLong("startedAt") > 0 && ts >= st.optLong("startedAt"))) return
        // 같은 대화에 직전과 같은 문자가 다시 오면 건너뜀
        if (lastSms[title] == text) return
        // The text is recorded before handing off, so a repost with the same text is skipped even
        // if onIncoming throws. Only the last text per title is kept, so only back-to-back repeats
        // are skipped.
        lastSms[title] = text
        SmsChat.onIncoming(ctx, st.optString("number"), text, ts)
    }

    fun onPosted(ctx: Context, sbn: StatusBarNotification, restore: Boolean = false) {
        // 문자 앱은 onSmsApp에서만 처리하고 링 버퍼에는 수집 안 함
        if (sbn.packageName in SMS_APPS) { runCatching { onSmsApp(ctx, sbn, restore) }; return }
        val app = APPS[sbn.packageName] ?: return
        val n = sbn.notification ?: return
        if (n.flags and Notification.FLAG_GROUP_SUMMARY != 0) return  // 요약 알림 제외 (개별 알림이 옴)
        val ex = n.extras ?: return
        val conv = convName(
            sbn.packageName,
            ex.getCharSequence(Notification.EXTRA_CONVERSATION_TITLE)?.toString(),
            ex.getCharSequence(Notification.EXTRA_TITLE)?.toString(),
            ex.getCharSequence(Notification.EXTRA_SUB_TEXT)?.toString()
        ).ifEmpty { return }
        // 메시지 추출: MessagingStyle 우선 → bigText/text 폴백 (발신자 없으면 알림 제목)
        val nameTitle = ex.getCharSequence(Notification.EXTRA_TITLE)?.toString().orEmpty()
        val msgs = mutableListOf<Triple<String, String, Long>>()
        NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(n)?.messages?.forEach {
            val t = it.text?.toString()?.trim()
            // A message without a person falls back to the notification title as sender. Text is
            // capped at 1000 characters.
            if (!t.isNullOrEmpty()) msgs += Triple(it.person?.name?.toString() ?: nameTitle, t.take(1000), it.timestamp)
        }
        if (msgs.isEmpty()) {
            val body = (ex.getCharSequence(Notification.EXTRA_BIG_TEXT)
                ?: ex.getCharSequence(Notification.EXTRA_TEXT))?.toString()?.trim()
            if (body.isNullOrEmpty()) return
            // A timestamp of 0 makes merge treat this as an untimed message.
            msgs += Triple(nameTitle, body.take(1000), 0L)
        }
        // 답장 액션 캐싱
        n.actions?.firstOrNull { !it.remoteInputs.isNullOrEmpty() }?.let {
            // A newer notification for the same conversation replaces the cached action.
            replyActions[convKey(app, conv)] = it
            byNotif[sbn.key] = convKey(app, conv)
        }
        val arr = log(ctx)
        // Preferences are written only when something new was added; apply() saves asynchronously.
        if (merge(arr, app, conv, msgs, System.currentTimeMillis()) > 0)
            sp(ctx).edit().putString(KEY, arr.toString()).apply()
    }

    // notif key → convKey (답장 액션 생명주기를 알림과 연동하기 위한 역참조)
    private val byNotif = ConcurrentHashMap<String, String>()

    /** 알림이 사라지면, 같은 대화의 다른 알림이 남아 있지 않을 때 답장 액션도 제거 */
    fun onRemoved(sbn: StatusBarNotification) {
        val conv = byNotif.remove(sbn.key) ?: return
        // 동일 대화의 다른 활성 알림이 없으면 답장 액션도 제거
        if (conv !in byNotif.values) replyActions.remove(conv)
    }

    /** 테스트용 — 실제 메신저 알림 없이 (app, conv)에 TestReplyReceiver로 가는
     *  RemoteInput 답장 액션을 직접 심음 */
    fun seedReply(ctx: Context, app: String, conv: String) {
        val pi = PendingIntent.getBroadcast(
            ctx, convKey(app, conv).hashCode(),
            Intent(ctx, TestReplyReceiver::class.java).putExtra("conv", conv),
            PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        replyActions[convKey(app, conv)] = Notification.Action.Builder(null, "답장", pi)
            .addRemoteInput(RemoteInput.Builder("reply").build()).build()
    }

    fun canReply(app: String, conv: String) = matchKey(replyActions.keys, app, conv) != null

    // ── 조회/답장 ─────────────────────────────────────────────────

    /** 최근 메신저 알림 (app 빈값=전체, query=대화명/발신자/본문 부분일치) — 새 순 n건 */
    fun recent(ctx: Context, app: String, query: String, n: Int): String {
        if (!enabled(ctx)) return "메신저 연결(알림 읽기 허용)이 꺼져 있음. 사용자에게 🔗 연결 → 슬랙·디스코드·왓츠앱·카톡 을 눌러 '김치' 알림 접근을 켜 달라고 할 것"
        val arr = log(ctx)
        val sb = StringBuilder()
        var shown = 0
        for (i in arr.length() - 1 downTo 0) {
            val o = arr.getJSONObject(i)
            // This is a substring test, so "왓츠앱" also lists "왓츠앱 비즈니스" entries.
            if (app.isNotBlank() && !o.optString("app").contains(normApp(app))) continue
            if (query.isNotBlank() && !("${o.optString("conv")} ${o.optString("from")} ${o.optString("text")}")
                    .contains(query, true)
            ) continue
            val key = convKey(o.optString("app"), o.optString("conv"))
            sb.append("[${o.optString("app")}] ${o.optString("conv")} · ${o.optString("from")} · ${fmt.format(Date(o.optLong("at")))}")
                .append(if (replyActions.containsKey(key)) " · 답장 가능" else "")
                .append("\n  ${o.optString("text").take(300)}\n")
            if (++shown >= n) break
        }
        return sb.toString().ifEmpty { "(받은 메신저 알림 없음 — 김치를 연결한 뒤에 온 알림만 보임)" }
    }

    /** 캐시된 알림의 답장 액션으로 답장 보내기 */
    fun reply(ctx: Context, app: String, conv: String, text: String): String {
        val key = matchKey(replyActions.keys, app, conv) ?: return "그 대화의 알림이 없어 답장할 수 없어요. ${app}에서 직접 답해 주세요"
        // The action can be removed between matching and this lookup, hence the second null check.
        val action = replyActions[key] ?: return "그 대화의 알림이 없어 답장할 수 없어요. ${app}에서 직접 답해 주세요"
        val ri = action.remoteInputs?.firstOrNull()
            ?: return "답장 칸이 없는 알림이에요"
        val intent = Intent()
        // The reply text is stored under the remote input's result key. send() merges this fill-in
        // intent into the action's intent.
        RemoteInput.addResultsToIntent(action.remoteInputs, intent, Bundle().apply {
            putCharSequence(ri.resultKey, text)
        })
        return try {
            // CanceledException means the app has cancelled the PendingIntent.
            action.actionIntent.send(ctx, 0, intent)
            "${key.replace("|", " · ")} 에 답장했어요"
        } catch (e: PendingIntent.CanceledException) {
            "알림이 이미 사라져서 못 보냈어요. ${app}에서 직접 답해 주세요"
        } catch (e: Throwable) {
            "보내기 실패: ${e.message}"
        }
    }
}
