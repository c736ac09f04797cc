package com.dalvodex.kimchi

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/** 예약된 루틴 하나를 실행하는 등록형 작업. */
class RoutineWorker(ctx: Context, p: WorkerParameters) : CoroutineWorker(ctx, p) {
    override suspend fun doWork(): Result {
        // A missing id fails outright.
        val id = inputData.getString("id") ?: return Result.failure()
        val list = Routines.all(applicationContext)
        // A routine that has been deleted ends as success.
        val r = list.firstOrNull { it.optString("id") == id } ?: return Result.success()
        if (r.optBoolean("paused")) return Result.success() // 일시중지된 루틴은 실행 건너뜀
        val name = r.optString("name")
        val prompt = r.optString("prompt")
        val title = tr(applicationContext, R.string.b_routine_tag, name)
        // 루틴 id 끝 세 자리로 알림 id를 만든다(숫자가 아니면 0).
        val notifId = 4000 + (id.takeLast(3).toIntOrNull() ?: 0)
        Routines.runPrompt(applicationContext, title, prompt, notifId)
        // 실행을 마친 뒤에 완료를 기록한다.
        Routines.completed(applicationContext, id)
        return Result.success()
    }
}
