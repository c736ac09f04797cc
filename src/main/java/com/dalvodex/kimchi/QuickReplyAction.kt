/*
 * Handles the broadcasts from the notification's send-suggestion and inline-reply buttons by
 * sending the SMS, clearing that notification, and showing a toast.
 */
package com.dalvodex.kimchi

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.core.app.RemoteInput

/** 알림의 [보내기]/[답장] 입력으로 실제 발송. */
class QuickReplyAction : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        val to = intent.getStringExtra("from") ?: return
        // Typed RemoteInput text takes priority over the "text" extra. The send-suggestion intent
        // has no remote input, so it falls back to that extra. If neither exists, nothing is sent.
        val typed = RemoteInput.getResultsFromIntent(intent)?.getCharSequence("reply")?.toString()
            ?: intent.getStringExtra("text") ?: return
        if (typed.isBlank()) return
        Sms.send(ctx, to, typed)
        // If the "nid" extra is missing, id 0 is cancelled.
        ctx.getSystemService(NotificationManager::class.java).cancel(intent.getIntExtra("nid", 0))
        Toast.makeText(ctx, tr(ctx, R.string.s_qr_sent), Toast.LENGTH_SHORT).show()
    }
}
