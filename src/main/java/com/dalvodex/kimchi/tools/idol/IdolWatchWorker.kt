/*
 * Runs one IdolWatch pass each time WorkManager starts this worker, catching any exception and
 * logging it under the tag KB.
 */
package com.dalvodex.kimchi.tools.idol

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters

/** WorkManager가 깨워 한 바퀴 감시. */
class IdolWatchWorker(ctx: Context, p: WorkerParameters) : CoroutineWorker(ctx, p) {
    override suspend fun doWork(): Result {
        runCatching { IdolWatch.runOnce(applicationContext) }
            .onFailure { e -> Log.w("KB", "idol watch: ${e.message}") }
        // It reports success even after a failure, so WorkManager does not retry this run.
        return Result.success()
    }
}
