/*
 * A WorkManager coroutine worker runs AiTel's inbound check; because any exception is swallowed,
 * WorkManager never schedules a retry.
 */
package com.dalvodex.kimchi

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

// 수신 통화를 확인한다. 실패해도 작업은 성공으로 끝낸다.
class AiTelInboundWorker(ctx: Context, p: WorkerParameters) : CoroutineWorker(ctx, p) {
    override suspend fun doWork(): Result {
        runCatching { AiTel.checkInbound(applicationContext) }
        return Result.success()
    }
}
