package com.dalvodex.kimchi

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

// Hourly worker that picks and runs a taste nudge when suggestions are enabled and an AI provider is usable.
class TasteNudgeWorker(ctx: Context, p: WorkerParameters) : CoroutineWorker(ctx, p) {
    override suspend fun doWork(): Result {
        val ctx = applicationContext
        if (!TasteNudge.ready(ctx)) return Result.success()
        // Errors are swallowed and success is returned, so WorkManager never retries, and the next
        // attempt comes with the next hourly run.
        runCatching { TasteNudge.choose(ctx)?.let { TasteNudge.run(ctx, it) } }
        return Result.success()
    }
}
