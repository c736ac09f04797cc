/*
 * Runs MovieWatch.runOnce once in the background. Any exception is logged under tag KB and
 * dropped, so the work always reports success and is never retried.
 */
package com.dalvodex.kimchi.tools.movie

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters

/** 영화 감시를 한 번 돌리는 백그라운드 작업 — 실패해도 기록만 하고 성공으로 끝냄 */
class MovieWatchWorker(ctx: Context, p: WorkerParameters) : CoroutineWorker(ctx, p) {
    override suspend fun doWork(): ListenableWorker.Result {
        runCatching { MovieWatch.runOnce(applicationContext) }.onFailure { Log.w("KB", "movie watch: ${it.message}") }
        return ListenableWorker.Result.success()
    }
}
