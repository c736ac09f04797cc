/*
 * Builds the home-screen widget from locally stored tasks and routines and pushes it to every
 * placed widget instance. Both onUpdate and refresh go through views, which reads tasks from
 * Store, narrows them with todayTasks, and fills the header, task list, mic button and up to three
 * routine buttons. Every button launches the main activity via open, each with its own request
 * code and extra.
 */
package com.dalvodex.kimchi

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 김치 홈 화면 위젯 — 오늘 할 일 + 🎤 음성추가 + 루틴 빠른실행. 로컬 데이터 기반. */
class KimchiWidget : AppWidgetProvider() {
    /**
     * Each id gets a freshly built RemoteViews, so the store is re-read once per widget instance.
     */
    override fun onUpdate(ctx: Context, m: AppWidgetManager, ids: IntArray) {
        ids.forEach { m.updateAppWidget(it, views(ctx)) }
    }

    companion object {
        /**
         * Any exception from the manager or while building views is captured in the returned
         * Result instead of being thrown to the caller.
         */
        @Suppress("DEPRECATION")
        fun refresh(ctx: Context) = runCatching {
            val m = AppWidgetManager.getInstance(ctx)
            val ids = m.getAppWidgetIds(ComponentName(ctx, KimchiWidget::class.java))
            if (ids.isNotEmpty()) ids.forEach { m.updateAppWidget(it, views(ctx)) }
        }

        /** 위젯에 표시할 오늘 할 일: 미완료 + (마감없음 or 오늘이하), 마감일순(없음=맨뒤). */
        fun todayTasks(tasks: List<Task>, today: String): List<Task> =
            tasks.filter { !it.done && (it.due.isEmpty() || it.due <= today) }
                .sortedWith(compareBy({ it.due.isEmpty() }, { it.due }))

        /**
         * Request codes must differ per button: with equal codes the intents match, and
         * FLAG_UPDATE_CURRENT would overwrite one button's extras with another's.
         */
        private fun open(ctx: Context, code: Int, fill: Intent.() -> Unit): PendingIntent =
            PendingIntent.getActivity(ctx, code,
                Trusted.main(ctx).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP).apply(fill),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        // 위젯 루틴 빠른실행 버튼(최대 3개) id
        private val ROUTINE_BTNS = intArrayOf(R.id.w_r1, R.id.w_r2, R.id.w_r3)

        fun views(ctx: Context): RemoteViews {
            val v = RemoteViews(ctx.packageName, R.layout.widget_kimchi)
            // Due dates in this zero-padded form compare as plain strings in date order, which
            // todayTasks relies on.
            val today = SimpleDateFormat("yyyy-MM-dd", Locale.KOREA).format(Date())
            val all = Store(ctx).tasks()
            val pend = todayTasks(all, today)
            // Shows at most 4 tasks of 24 characters each, while the header counts all of them; 6
            // pending tasks give a count of 6 over 4 lines.
            v.setTextViewText(R.id.w_tasks, if (pend.isEmpty()) tr(ctx, R.string.s_w_empty)
                else pend.take(4).joinToString("\n") { "• " + it.text.take(24) })
            v.setTextViewText(R.id.w_head, if (pend.isEmpty()) tr(ctx, R.string.s_w_head) else tr(ctx, R.string.s_w_head_n, pend.size))
            v.setTextViewText(R.id.w_mic, tr(ctx, R.string.s_w_mic))
            v.setContentDescription(R.id.w_mic, tr(ctx, R.string.s_w_mic_cd))
            // 🎤 → 음성추가 열기 / 본문 → 할 일 열기
            v.setOnClickPendingIntent(R.id.w_mic, open(ctx, 900) { putExtra("w_voice", true) })
            v.setOnClickPendingIntent(R.id.w_tasks_box, open(ctx, 901) { putExtra("w_tasks", true) })
            // 빠른 실행 버튼 — 루틴 목록(최대3개). j 카운터로 버튼·루틴 1:1 매핑, 남는 버튼은 숨김
            val rs = Routines.all(ctx)
            var j = 0
            for (id in ROUTINE_BTNS) {
                val r = rs.getOrNull(j) ?: run { v.setViewVisibility(id, android.view.View.GONE); continue }
                v.setViewVisibility(id, android.view.View.VISIBLE)
                v.setTextViewText(id, "🔁 ${r.optString("name").take(6)}")
                // Gives request codes 910 to 912, clear of 900 and 901.
                val reqCode = j + 910
                v.setOnClickPendingIntent(id, open(ctx, reqCode) { putExtra("w_routine", r.optString("id")) })
                j++
            }
            // With no routines, the whole routine row is hidden, not just its buttons.
            v.setViewVisibility(R.id.w_routines, if (rs.isEmpty()) android.view.View.GONE else android.view.View.VISIBLE)
            return v
        }
    }
}
