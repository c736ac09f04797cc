package com.dalvodex.kimchi

import android.content.Context
import android.util.Log
import androidx.work.Worker
import androidx.work.WorkerParameters

/** 6시간마다 도는 업데이트 확인(SelfUpdate.schedule). 알림만 하거나, 자동 업데이트면 받아서 설치한다. */
class SelfUpdateWorker(ctx: Context, p: WorkerParameters) : Worker(ctx, p) {
    override fun doWork(): Result {
        Log.i("KB", "self update: " + SelfUpdate.run(applicationContext, force = false))
        return Result.success()
    }
}
