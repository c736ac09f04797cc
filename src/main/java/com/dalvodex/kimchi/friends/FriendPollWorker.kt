package com.dalvodex.kimchi.friends

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters

/**
 * Background job that polls [FriendHub] once. Failures are ignored, so the work always succeeds.
 */
class FriendPollWorker(ctx: Context, p: WorkerParameters) : CoroutineWorker(ctx, p) {
    override suspend fun doWork(): ListenableWorker.Result {
        // Exceptions from poll are swallowed, so the worker always reports success and is never
        // retried.
        runCatching { FriendHub.poll(applicationContext) }
        return ListenableWorker.Result.success()
    }
}
