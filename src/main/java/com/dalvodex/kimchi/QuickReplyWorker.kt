/*
 * A background job reads the sender and body from its input data, asks QuickReply.suggest for a
 * reply and posts it with QuickReply.notify. A missing sender fails the job without retry.
 */
package com.dalvodex.kimchi

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/** 회신 제안을 만들어 알림으로 띄우는 백그라운드 작업. */
class QuickReplyWorker(ctx: Context, p: WorkerParameters) : CoroutineWorker(ctx, p) {
    override suspend fun doWork(): Result {
        val from = inputData.getString("from") ?: return Result.failure()
        val body = inputData.getString("body") ?: ""
        val reply = QuickReply.suggest(applicationContext, from, body)
        QuickReply.notify(applicationContext, from, body, reply)
        return Result.success()
    }
}
