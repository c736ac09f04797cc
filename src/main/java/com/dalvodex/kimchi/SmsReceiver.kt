package com.dalvodex.kimchi

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony

/**
 * 일반 문자(SMS) 수신 — 문자 앱 알림(Messengers.onSmsApp)과 같은 곳으로 넘긴다:
 * 진행 중인 문자 대화, 예약 캠페인, 상점, 그리고 아무도 맡지 않은 문자는 빠른 자동응답.
 */
class SmsReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        // 긴 문자는 여러 조각으로 오므로 보낸 번호별로 본문을 잇는다.
        Telephony.Sms.Intents.getMessagesFromIntent(intent).orEmpty().groupBy { it.originatingAddress.orEmpty() }
            .forEach { (from, parts) -> runCatching { onSms(ctx, from, parts.joinToString("") { it.messageBody.orEmpty() }) } }
    }

    private fun onSms(ctx: Context, from: String, body: String) {
        if (SmsChat.find(ctx, from) != null) return SmsChat.onIncoming(ctx, from, body)
        if (Sms.allowed(ctx) && Shop.smsOn(ctx)) {
            if (ReserveCampaign.incoming(ctx, from, body)) return
            if (Shop.wants(body, from, Shop.talking(ctx, from))) return Shop.onIncoming(ctx, from, body)
        }
        if (QuickReply.worth(ctx, from, body)) QuickReply.onIncoming(ctx, from, body)
    }
}
