/*
 * Runs as a WorkManager job for one price-watch item, chosen by the "id" input. With "open" set,
 * it builds an opening-soon message from the item's title. Otherwise it uses the text returned by
 * PriceWatch.check. Any resulting text is appended to the stored chat as an assistant message with
 * a link card, and then posted as a high-importance notification. When no text comes out, the job
 * succeeds and changes nothing.
 */
package com.dalvodex.kimchi

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import org.json.JSONArray
import org.json.JSONObject

// ── 가격 감시 항목을 확인하거나 오픈 임박을 알리는 워커 ──
class PriceWatchWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {
    override suspend fun doWork(): Result {
        // Without an id there is nothing to look up, so the job is reported as failed.
        val id = inputData.getString("id") ?: return Result.failure()
        val open = inputData.getBoolean("open", false)
        val text: String? = if (open) {
            val title = PriceWatch.all(applicationContext)
                .firstOrNull { it.optString("id") == id }?.optString("title")
            title?.let { tr(applicationContext, R.string.b_pw_open_soon, it) }
        } else {
            // An exception from the check becomes null, so the run ends as a success with no
            // message.
            runCatching { PriceWatch.check(applicationContext, id) }.getOrNull()
        }
        if (text == null) return Result.success()

        // 채팅에 링크 카드를 남긴다.
        val item = PriceWatch.all(applicationContext).firstOrNull { it.optString("id") == id }
        val store = Store(applicationContext)
        // The chat history is read, extended and written back in full.
        val msgs = store.messages()
        val action = JSONObject().put("type","link").put("url", item?.optString("url") ?: "").put("title", tr(applicationContext, R.string.b_open_link))
        msgs.add(Msg("assistant", text, JSONArray().put(action)))
        store.saveMessages(msgs)

        val nm = applicationContext.getSystemService(NotificationManager::class.java)
        // This runs on every job. For a "price" channel that already exists, Android keeps the
        // channel and its importance.
        nm.createNotificationChannel(NotificationChannel("price", tr(applicationContext, R.string.b_ch_price), NotificationManager.IMPORTANCE_HIGH))
        val pi = PendingIntent.getActivity(applicationContext, 8, Trusted.main(applicationContext),
            PendingIntent.FLAG_IMMUTABLE)
        runCatching {
            // The notification id is the last six characters of the item id plus 3; for example,
            // "...123456" gives 123459. If those characters are not numeric, runCatching skips the
            // notification, but the chat message is already saved.
            nm.notify(id.takeLast(6).toInt() + 3, NotificationCompat.Builder(applicationContext, "price")
                .setSmallIcon(android.R.drawable.stat_notify_more)
                .setContentTitle(tr(applicationContext, R.string.b_pw_title)).setContentText(text)
                .setStyle(NotificationCompat.BigTextStyle().bigText(text))
                .setContentIntent(pi).setAutoCancel(true).build())
        }
        return Result.success()
    }
}
