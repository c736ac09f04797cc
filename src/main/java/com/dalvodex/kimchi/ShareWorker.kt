/*
 * Runs one queued request off the UI through Share.runOnce and reports the outcome only as a
 * notification whose title word depends on whether a usable answer came back.
 */
package com.dalvodex.kimchi

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

class ShareWorker(ctx: Context, p: WorkerParameters) : CoroutineWorker(ctx, p) {
    override suspend fun doWork(): Result {
        val label = inputData.getString("label").orEmpty()
        // Without an ask there is nothing to run, so it fails without posting a notification.
        val ask = inputData.getString("ask") ?: return Result.failure()
        val reply = runCatching { Share.runOnce(applicationContext, ask) }.getOrNull()
        val say = reply?.say.orEmpty()
        // 답이 없거나 비었거나, 끊김/중단 문구로 끝났으면 실패로 알림.
        val ok = reply != null && say.isNotBlank() &&
                !say.contains("연결이 잠깐 끊겼") && !say.startsWith("그만했어요")
        Share.notify(applicationContext, "김치닷 · ${Share.word(label, ok)}",
            say.ifBlank { "다시 맡겨 주세요" })
        // Succeeds even when ok is false, so the work is not retried. The failure shows up only in
        // the notification.
        return Result.success()
    }
}
