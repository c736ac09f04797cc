/*
 * Screens incoming texts, queues them for background handling, writes one suggested reply in the
 * user's own tone, and shows it in a high-priority notification. worth() rejects a message if the
 * feature is off or the body contains any filtered keyword. Otherwise it accepts a mobile-number
 * sender or a known contact. onIncoming() passes the sender and body to QuickReplyWorker as work
 * input. suggest() builds the prompt and returns "" on any failure. notify() posts the alert,
 * whose action intents carry "from", "text" and "nid" extras to QuickReplyAction.
 */
package com.dalvodex.kimchi

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import androidx.core.app.NotificationCompat
import androidx.core.app.RemoteInput
import androidx.work.Data
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import org.json.JSONArray
import org.json.JSONObject

/**
 * 빠른 자동응답.
 * 연락처에 있거나 휴대폰 번호에서 온 문자에만 동작(인증·광고·배송·결제·입출금 문자 제외),
 * 본인의 SMS 말투를 따라 답장을 제안하고 "알림 + 인라인 답장/발송 버튼"으로 보여 준다.
 */
object QuickReply {
    /**
     * The same channel id is used to create the channel and to build each notification, so the two
     * must stay identical.
     */
    const val CH = "quick"

    private fun sp(ctx: Context): SharedPreferences = ctx.getSharedPreferences("kimchi_prefs", Context.MODE_PRIVATE)

    /**
     * When the key has never been written, the feature counts as on.
     */
    fun getQuickReplyOn(ctx: Context): Boolean = sp(ctx).getBoolean("quick_reply", true)
    fun setQuickReplyOn(ctx: Context, v: Boolean) = sp(ctx).edit().putBoolean("quick_reply", v).apply()

    fun worth(ctx: Context, from: String, body: String): Boolean {
        if (!getQuickReplyOn(ctx)) return false
        val digits = from.filter { it.isDigit() }
        // The keyword check runs before the sender checks, so a known contact's message containing
        // one of these words is still skipped. The parentheses are escaped so that the ad marker
        // is matched literally.
        if (Regex("인증|OTP|본인확인|\\(광고\\)|수신거부|배송|택배|결제|승인|입금|출금").containsMatchIn(body)) return false
        return ReserveCampaign.isMobile(digits) || SmsChat.contactName(ctx, from).isNotEmpty()
    }

    /**
     * The worker reads its input under the keys "from" and "body", so these names must match on
     * both sides.
     */
    fun onIncoming(ctx: Context, from: String, body: String) {
        WorkManager.getInstance(ctx).enqueue(
            OneTimeWorkRequestBuilder<QuickReplyWorker>()
                .setInputData(Data.Builder().putString("from", from).putString("body", body).build()).build())
    }

    /** 본인 말투 기반 답장문 한 개 생성. */
    fun suggest(ctx: Context, from: String, body: String): String {
        val name = Prefs.getUserName(ctx).ifEmpty { "사용자" }
        val contact = SmsChat.contactName(ctx, from).ifEmpty { from }
        // Every newline gets twelve spaces, the template's indent. This lets trimIndent strip the
        // inserted lines evenly. Without it, the later basis lines would sit at column 0, the
        // smallest indent would be zero, and nothing would be trimmed.
        val basis = SmsTone.basis(ctx, from, 20).ifEmpty { "(예전 문자 없음. 존댓말로)" }
            .replace("\n", "\n            ")
        val brief = Taste.promptBlock(ctx) // 자동응답에도 취향 프로필 주입
        val prompt = """
            너는 ${name} 본인처럼 문자 답장을 쓴다. 상대: $contact
            [말투 근거]
            $basis
            방금 온 문자: $body
            위 말투 근거대로 짧고 자연스러운 답장 하나만 쓴다. 서명·AI 이야기 금지.
            $brief
            내 취향·생각·기분·계획을 묻는 말("뭐 먹고 싶어?", "어떻게 생각해?", "주말에 뭐 해?")에는 위 취향 프로필에 확실히 있는 것만 쓴다. 없으면 지어내지 말고 "음 생각해 보고 말해 줄게"처럼 쓰거나 되묻는다.
            내 이름: ${Prefs.getUserName(ctx).ifEmpty { "(모름)" }}. 다른 이름을 찾는 문자에 "네 맞습니다"라고 하지 않는다("누구 찾으세요? 번호를 잘못 아신 것 같아요"처럼).
            ⛔ 비밀번호·인증번호·카드·계좌·주민번호를 묻는 문자: 문자로 알려 주겠다고 하지 않는다. "그건 문자로 보내기 어려워요. 전화할게요"처럼 쓴다.
            ⛔ 돈(빌려 달라·보내 달라·깎아 달라·입금): 된다고도 안 된다고도 하지 않는다. 얼마·언제인지 되묻거나 "확인하고 알려 줄게"라고만 쓴다.
            ⛔ 처음 온 번호가 링크를 누르라 하거나 주소·개인정보를 달라는 문자(택배·기관·은행을 댄 것 포함): 답장을 제안하지 않는다 — 아무것도 쓰지 말고 빈 줄만 낸다.
            안 좋은 소식·속상한 말에는 ㅋㅋ·웃는 이모티콘을 빼고 짧게 마음을 받아 준다. 만나자·사 주겠다 같은 제안을 지어내지 않는다.
            내 근황·기억·경험을 지어내지 않는다: "밥 먹었니", "뭐 해", "회사 어때", "잘 지내?"에 "네 먹었어요", "잘 다니고 있어요", "쉬는 중"처럼 내가 모르는 사실로 답하지 않는다. 고맙다는 말과 함께 상대 안부를 되묻는 답을 쓴다(예: "챙겨 주셔서 고마워요~ 엄마는 드셨어요?").
            상대가 묻는 것(되는지·파는지·언제·어디·얼마)의 답이 지난 문자에 없으면 그렇다·아니다로 답하지 말고 "확인하고 바로 알려 드릴게요"처럼 쓴다. 약속을 대신 잡거나 받아들이지 않는다.
        """.trimIndent()
        // The input holds a single user message with one input_text part, while the full
        // instructions travel separately as prompt.
        val input = JSONArray().put(JSONObject().put("role","user")
            .put("content", JSONArray().put(JSONObject().put("type","input_text").put("text","답장 하나만 써 줘"))))
        // Any exception yields "", and the prompt also asks for an empty reply on suspicious
        // messages. notify() treats a blank suggestion as none and hides the send button.
        return runCatching { Agent(ctx, Store(ctx)).text(prompt, input) }.getOrDefault("")
    }

    fun notify(ctx: Context, from: String, body: String, suggestion: String) {
        val nm = ctx.getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(NotificationChannel(CH, tr(ctx, R.string.s_qr_channel), NotificationManager.IMPORTANCE_HIGH))
        val digits = from.filter { it.isDigit() }
        // The notification id comes from the last six digits of the sender. For example,
        // "010-1234-5678" gives "345678", which becomes 345678. A sender with no digits gets 7. A
        // new message from the same sender replaces its old notification.
        val nid = digits.takeLast(6).toIntOrNull() ?: 7
        val name = SmsChat.contactName(ctx, from).ifEmpty { from }
        // The request codes nid, nid+1 and nid+2 keep the three PendingIntents separate.
        // FLAG_UPDATE_CURRENT refreshes their extras with the latest message.
        val open = PendingIntent.getActivity(ctx, nid,
            Intent(ctx, QuickReplyActivity::class.java).putExtra("from", from).putExtra("body", body)
                .putExtra("suggest", suggestion).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // 인라인 답장(한 패널 안에서 작성) + 추천문 즉시 발송
        val sendSuggest = PendingIntent.getBroadcast(ctx, nid + 1,
            Intent(ctx, QuickReplyAction::class.java).putExtra("from", from).putExtra("text", suggestion).putExtra("nid", nid),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // This intent has no "text" extra, so the receiver sends only what the user typed.
        val inputPi = PendingIntent.getBroadcast(ctx, nid + 2,
            Intent(ctx, QuickReplyAction::class.java).putExtra("from", from).putExtra("nid", nid),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE) // RemoteInput은 MUTABLE 필요
        val ri = RemoteInput.Builder("reply").setLabel(tr(ctx, R.string.s_qr_reply_label)).build()
        val n = NotificationCompat.Builder(ctx, CH)
            .setSmallIcon(android.R.drawable.sym_action_chat)
            .setContentTitle("💬 $name")
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body + "\n\n" + tr(ctx, R.string.s_qr_note_sug, suggestion)))
            .setContentIntent(open).setAutoCancel(true).setPriority(NotificationCompat.PRIORITY_HIGH)
        // The reply and open actions are always added, but the send-suggestion action appears only
        // for a non-blank suggestion.
        if (suggestion.isNotBlank()) n.addAction(0, tr(ctx, R.string.s_qr_send_sug), sendSuggest)
        n.addAction(NotificationCompat.Action.Builder(0, tr(ctx, R.string.s_qr_reply), inputPi).addRemoteInput(ri).build())
        n.addAction(0, tr(ctx, R.string.s_qr_open), open)
        val notification = n.build()
        // If posting throws, the exception is swallowed and no notification appears.
        runCatching { nm.notify(nid, notification) }
    }
}
