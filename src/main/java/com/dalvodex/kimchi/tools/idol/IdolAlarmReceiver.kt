/*
 * Each extra (key, title, text, link) is read with null turned into an empty string before it
 * reaches fireTicket.
 */
package com.dalvodex.kimchi.tools.idol

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/// 예약된 알림을 받아 백그라운드 스레드에서 IdolWatch.fireTicket 으로 넘긴다.
class IdolAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, i: Intent) {
        val app = ctx.applicationContext
        val pending = goAsync()
        Thread {
            runCatching {
                IdolWatch.fireTicket(app,
                    i.getStringExtra("key").orEmpty(),
                    i.getStringExtra("title").orEmpty(),
                    i.getStringExtra("text").orEmpty(),
                    i.getStringExtra("link").orEmpty())
            }
            // finish() runs even when fireTicket throws, because runCatching swallows the error,
            // and the goAsync result needs finish() to end the broadcast.
            pending.finish()
        }.start()
    }
}
