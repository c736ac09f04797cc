package com.dalvodex.kimchi

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/**
 * 수신 문자 처리 워커. 번호가 없으면 실패, 처리 중 오류가 나면 실행 횟수가 2 미만일 때 재시도.
 */
class ShopWorker(ctx: Context, p: WorkerParameters) : CoroutineWorker(ctx, p) {
    override suspend fun doWork(): Result {
        val from = inputData.getString("number") ?: return Result.failure()
        // A missing body is processed as empty text.
        val body = inputData.getString("body") ?: ""
        return runCatching {
            Shop.process(applicationContext, from, body, inputData.getString("key") ?: "")
        }.fold(
            onSuccess = { Result.success() },
            onFailure = { if (runAttemptCount < 2) Result.retry() else Result.failure() }
        )
    }
}
