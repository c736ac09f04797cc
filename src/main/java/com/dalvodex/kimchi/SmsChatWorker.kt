package com.dalvodex.kimchi

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import org.json.JSONArray
import org.json.JSONObject

// Generates a reply to the latest inbound text of an SMS chat, then either sends it
// automatically (directly or through a reservation campaign) or saves it as a draft.
class SmsChatWorker(ctx: Context, p: WorkerParameters) : CoroutineWorker(ctx, p) {
    override suspend fun doWork(): Result {
        val ctx = applicationContext
        val number = inputData.getString("number") ?: return Result.failure()
        val c = SmsChat.find(ctx, number) ?: return Result.success()   // no chat for this number
        val store = Store(ctx)
        val their = c.optString("to").ifEmpty { number }
        val log = c.getJSONArray("log")
        val inbound = log.getJSONObject(log.length() - 1).optString("them")
        // Only react when the last turn carries inbound text, unless explicitly forced.
        if (inbound.isBlank() && !inputData.getBoolean("force", false))
            return Result.success()
        // Snapshot of the log taken before generation. It is compared with a fresh read afterwards
        // to detect turns added in the meantime.
        val logJson = c.getJSONArray("log").toString()

        val reply = runCatching {
            Agent(ctx, store).text(SmsChat.prompt(ctx, c), SmsChat.history(c))
        }.getOrElse { return Result.retry() }     // generation failed: retry

        // An empty reply is handled like a failed generation and retried.
        if (reply.isBlank()) return Result.retry()
        val fresh = SmsChat.find(ctx, number) ?: return Result.success()
        // The log changed during generation, so this reply is stale.
        if (fresh.getJSONArray("log").toString() != logJson) return Result.success()

        // Campaign chats go on only while the campaign allows automatic replies.
        val cid = ReserveCampaign.adopt(ctx, c)
        if (cid.isNotEmpty() && !ReserveCampaign.allowsAuto(ctx, cid, number)) return Result.success()
        // Preserve a runtime AUTO preference if the user changed it during generation.
        c.put("auto", fresh.optBoolean("auto"))
        val msgs = store.messages()
        // The slot is the first line after the marker, so "[예약확정] 3pm\nsee you" gives "3pm". The
        // campaign takes over from here, and no chat message is saved.
        if (reply.startsWith("[예약확정]") && cid.isNotEmpty()) {
            val slot = reply.removePrefix("[예약확정]").trim().lines().firstOrNull()?.trim().orEmpty()
            ReserveCampaign.requestMatchingSlot(ctx, cid, number, inbound, slot, fresh.optBoolean("auto"))
            return Result.success()
        }
        if (reply.startsWith("[끝]")) {                           // the agent ended the chat
            SmsChat.stop(ctx, number)
            val summary = reply.removePrefix("[끝]").trim()
            msgs.add(Msg("assistant", ctx.tr(R.string.b_sc_got, inbound) + "\n\n" +
                ctx.tr(R.string.b_sc_chat_end, their, summary)))
            SmsChat.notify(ctx, ctx.tr(R.string.b_sc_done, their), summary)
        } else if (c.optBoolean("auto") && SmsChat.autoCount(c) < 100) {
            // The count is bumped on c before sending. If the campaign declines, the early return
            // skips saveLog, so the bump is not persisted.
            c.put("autoSent", SmsChat.autoCount(c) + 1)
            if (cid.isNotEmpty()) {
                if (!ReserveCampaign.sendReply(ctx, cid, number, reply, inbound))
                    return Result.success()       // the campaign did not send this reply
            } else Sms.send(ctx, number, reply)
            // saveLog stores c, so the new log entry, the count and the refreshed auto flag are
            // written together.
            c.getJSONArray("log").put(JSONObject().put("me", reply)); saveLog(ctx, c)
            msgs.add(Msg("assistant", ctx.tr(R.string.b_sc_chat_auto, their, inbound, reply)))
            SmsChat.notify(ctx, ctx.tr(R.string.b_sc_replied, their), ctx.tr(R.string.b_sc_got_sent, inbound, reply))
        } else {
            // MANUAL (or the 100 cap was hit): a draft to review, not a send.
            val cmd = JSONObject().put("type", "sms").put("number", number).put("to", their)
                .put("body", reply).put("chat", true)
            msgs.add(Msg("assistant", ctx.tr(R.string.b_sc_chat_draft, their, inbound),
                actions = JSONArray().put(cmd)))
            SmsChat.notify(ctx, ctx.tr(R.string.b_sc_reply_in, their), ctx.tr(R.string.b_sc_draft, inbound, reply))
        }
        // Only the end, auto and draft branches reach here. The early returns above leave the
        // message list untouched.
        store.saveMessages(msgs)
        return Result.success()
    }

    // Persist one chat's updated log without disturbing the other chats.
    private fun saveLog(ctx: Context, c: JSONObject) = synchronized(SmsChatWorker::class.java) {
        val all = SmsChat.all(ctx)
        val next = JSONArray()
        for (i in 0 until all.length())
            all.getJSONObject(i).also { if (it.optString("number") != c.optString("number")) next.put(it) }
        // Chats are matched by number. The updated chat is re-added last, so it moves to the end
        // of the list.
        next.put(c)
        // apply() writes to disk asynchronously, while in-memory reads see the new value at once.
        ctx.getSharedPreferences("kimchi_prefs", Context.MODE_PRIVATE).edit().putString("sms_chats", next.toString()).apply()
    }
}
