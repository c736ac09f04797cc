package com.dalvodex.kimchi

import android.app.RemoteInput
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * 시험용 답장 받는 곳 — [Messengers.seedReply] 가 심은 답장 액션이 여기로 온다.
 * 실제 메신저 대신 받은 답장(대화명, 글)을 [last] 에 남겨 시험이 확인하게 한다.
 */
class TestReplyReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, i: Intent) {
        val text = RemoteInput.getResultsFromIntent(i)?.getCharSequence("reply")?.toString() ?: return
        last = i.getStringExtra("conv").orEmpty() to text
    }

    companion object {
        /** 마지막으로 받은 (대화명, 답장). */
        @Volatile var last: Pair<String, String>? = null
    }
}
