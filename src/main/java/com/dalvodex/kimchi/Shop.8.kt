/*
 * Turns one incoming customer text into a reply and, unless dry, a booking action. handle gathers
 * the profile, all bookings and the stored thread for the number, and sends up to eight recent
 * turns to the model. It parses the answer into an Ask, or falls back to guess when parsing yields
 * null. decide then chooses the Decision, and only after that are bookings written.
 */
package com.dalvodex.kimchi

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/** Bookings taken from customers' text messages. */
object Shop {

    /* ───────────────────────────────────────────────────── handle one text */

    data class Decision(
        val reply: String,
        val act: String,          // "book", "change" and "cancel" act on the bookings
        val date: String = "",
        val time: String = "",
        val bookingId: String = "",
        val note: String = ""
    )

    data class Ask(
        val intent: String, val date: String, val time: String, val people: Int,
        val menu: String, val name: String, val missing: String, val reply: String)

    /** One text from a customer. Works out the reply and, unless [dry],
     *  books, moves or cancels accordingly. */
    fun handle(ctx: Context, number: String, body: String, dry: Boolean): Decision {
        val p = profile(ctx)
        val all = list(bookings(ctx))
        val now = today()

        /* The model sees the last eight turns of the thread. */
        val window = JSONArray()
        val hist = talkOf(ctx, number)
        /**
         * With 12 stored messages this reads indices 4 through 11; with eight or fewer it reads
         * them all.
         */
        for (i in maxOf(0, hist.length() - 8) until hist.length()) {
            val m = hist.getJSONObject(i)
            val theirs = m.optString("who") == "them"
            window.put(JSONObject().put("role", if (theirs) "user" else "assistant")
                .put("content", JSONArray().put(JSONObject()
                    .put("type", if (theirs) "input_text" else "output_text")
                    .put("text", m.optString("text")))))
        }
        /**
         * In a dry run, or when no history exists, the body is appended as the final user turn, so
         * the model always has a message to answer.
         */
        if (dry || window.length() == 0)
            window.put(JSONObject().put("role", "user")
                .put("content", JSONArray().put(
                    JSONObject().put("type", "input_text").put("text", body))))

        /**
         * Any exception here yields an empty string, so control falls through to guess below.
         */
        val out = if (TestFlags.noAi) ""
        else runCatching {
            val agent = Agent(ctx, Store(ctx))
            val nowHm = hm(nowMin())
            // A failure reading the tone only drops the tone and does not abort the model call.
            val tone = runCatching { SmsTone.mine(ctx) }.getOrDefault("")
            agent.text(prompt(p, all, number, now!!, nowHm, tone), window)
        }.getOrDefault("")

        /**
         * Only user turns are kept; if there are none, the list falls back to just the body.
         */
        val said = buildList {
            for (i in 0 until window.length()) {
                val m = window.getJSONObject(i)
                if (m.optString("role") == "user")
                    add(m.getJSONArray("content").getJSONObject(0).optString("text")) }
        }.ifEmpty { listOf(body) }

        var a = parse(out) ?: guess(p, said, now!!, openOf(all, number, now) != null)
        val d = decide(p, all, number, a, now!!, nowMin())

        /**
         * A booking is stored as "ok" when auto is on, otherwise as "req". A change also resets
         * reminded to false. A cancel with auto off returns before setStatus, leaving the
         * booking's status unchanged.
         */
        if (!dry) when (d.act) {
            "book" -> add(ctx, number, a.name, d.date, d.time,
                a.people.coerceAtLeast(1), a.menu, "",
                if (auto(ctx)) "ok" else "req")
            "change" -> saveBookings(ctx, bookings(ctx).also { arr ->
                list(arr).firstOrNull { it.optString("id") == d.bookingId }
                    ?.put("date", d.date)?.put("time", d.time)
                    ?.put("reminded", false) })
            "cancel" -> setStatus(ctx, d.bookingId, if (auto(ctx)) "cancel"
                else return d)
        }
        return d
    }

    data class Item(val name: String, val min: Int, val price: Int)

    data class Preset(
        val group: String, val kind: String, val slot: Int, val cap: Int,
        val menu: String, val ask: String, val people: Boolean = false)

}
