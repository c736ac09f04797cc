/*
 * Builds the bulk-SMS card view from a stored act JSON: a header with the recipient count, a
 * recipient list, an editable body, up to three personalized previews and a daily-limit line. The
 * JSON "status" field drives the layout. An empty status shows send and cancel buttons. Any other
 * status shows the stored result, plus a progress row with a pause button when the status is
 * "done". Each button changes the JSON, then calls h.save() before h.refresh() so the rebuilt card
 * reads the new state.
 */
package com.dalvodex.kimchi.cards

import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.Toast
import com.dalvodex.kimchi.BulkSms
import com.dalvodex.kimchi.Phone
import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.Ui
import com.dalvodex.kimchi.tr
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** SMS 대량 발송 카드 — 수신자·본문 미리보기와 발송 한도 안내, 발송·중단·취소 버튼. */
class BulkSmsCard(private val h: CardHost) : CardRenderer {
    /**
     * Key this renderer is matched on; it equals the act's type name.
     */
    override val type = "sms_bulk"

    @Throws(JSONException::class)
    override fun render(a: JSONObject): View {
        val act = h.act
        // A missing "recipients" array becomes empty, so the header count is 0 and the name and
        // preview loops draw nothing.
        val recips = a.optJSONArray("recipients") ?: JSONArray()
        return Ui.vbox(act).apply {
            background = Ui.round(Ui.c(act, R.color.card), Ui.dp(act, 20)); elevation = 0f
            setPadding(Ui.dp(act, 16), Ui.dp(act, 14), Ui.dp(act, 16), Ui.dp(act, 14))
            addView(Ui.hbox(act).apply {
                addView(h.img(R.drawable.ic3_sms), Ui.lp(Ui.dp(act, 36), Ui.dp(act, 36)).apply { setMarginEnd(Ui.dp(act, 10)) })
                addView(Ui.text(act, tr(act, R.string.c_bulk_head, recips.length()), 17f, Ui.c(act, R.color.ink), true), Ui.lp(0, -2, 1f))
            })
            // Label rules: a blank name gives the number alone, name plus number gives
            // "name(number)", and a blank number gives the name alone; e.g. "Kim" and "010" become
            // "Kim(010)".
            val names = (0 until recips.length()).map { i -> recips.getJSONObject(i).let { o -> val nm = o.optString("name").trim(); val nu = o.optString("number").trim(); when { nm.isBlank() -> nu; nu.isNotBlank() -> "$nm($nu)"; else -> nm } } }
            // Lists at most 12 labels; with 15 recipients the "more" suffix is formatted with 3.
            addView(Ui.text(act, tr(act, R.string.c_bulk_to, names.take(12).joinToString(", ") + if (names.size > 12) tr(act, R.string.c_bulk_more, names.size - 12) else ""), 13f, Ui.c(act, R.color.sub)), Ui.lp(-1, -2).apply { topMargin = Ui.dp(act, 6) })
            // 본문: 발송 전이면 편집 가능
            val body = EditText(act).apply {
                setText(a.optString("body")); textSize = 14f; typeface = Ui.regular(act)
                background = Ui.round(Ui.c(act, R.color.bg), Ui.dp(act, 10)); setPadding(Ui.dp(act, 10), Ui.dp(act, 8), Ui.dp(act, 10), Ui.dp(act, 8))
                // The body is editable only while status is empty, so it locks after a send or
                // cancel.
                isEnabled = a.optString("status").isEmpty()
            }
            addView(body, Ui.lp(-1, -2).apply { topMargin = Ui.dp(act, 8) })
            addView(Ui.text(act, tr(act, R.string.c_preview), 12f, Ui.c(act, R.color.sub), true), Ui.lp(-1, -2).apply { topMargin = Ui.dp(act, 8) })
            for (i in 0 until minOf(3, recips.length())) { val o = recips.getJSONObject(i)
                // Previews use the saved body, not the field's live text, so typing does not
                // update them until the send handler stores the body and the card redraws.
                val one = BulkSms.personalize(a.optString("body"), o.optString("name"))
                addView(Ui.text(act, "→ ${o.optString("name")}: $one", 12f, Ui.c(act, R.color.ink)).apply { maxLines = 3 }) }
            // Passes 100 as the per-send cap and 300 minus today's sent count as the remainder;
            // e.g. 120 sent today gives 180.
            addView(Ui.text(act, tr(act, R.string.c_bulk_rule, 100, 300 - BulkSms.sentToday(act)), 12f, Ui.c(act, R.color.sub)), Ui.lp(-1, -2).apply { topMargin = Ui.dp(act, 6) })
            if (a.optString("status").isNotEmpty()) {
                // Sent and cancelled cards both show the stored result here.
                addView(Ui.text(act, "✔ " + a.optString("result"), 13f, Ui.c(act, R.color.ok), true), Ui.lp(-1, -2).apply { topMargin = Ui.dp(act, 8) })
                // 발송된 카드엔 진행률·중단 버튼
                BulkSms.progress(act)?.takeIf { a.optString("status") == "done" }?.let { (done, total) ->
                    addView(Ui.hbox(act).apply {
                        gravity = Gravity.CENTER_VERTICAL
                        // This row appears only when status is "done" and BulkSms.progress returns
                        // a non-null pair, destructured as done/total.
                        addView(Ui.text(act, "📨 $done/$total", 15f, Ui.c(act, R.color.ink), true), Ui.lp(0, -2, 1f))
                        addView(Ui.pill(act, tr(act, R.string.c_pause), Ui.c(act, R.color.brand), 0xFFFFFFFF.toInt()) {
                            // Stops sending and appends a paused-at note with the done count; each
                            // further pause appends another note.
                            BulkSms.stop(act); a.put("result", a.optString("result") + tr(act, R.string.c_paused_at, done)); h.save(); h.refresh()
                        })
                    }, Ui.lp(-1, -2).apply { topMargin = Ui.dp(act, 8) })
                }
            } else {
                addView(Ui.hbox(act).apply {
                    // The label caps the count at 100; e.g. 150 recipients shows 100.
                    addView(Ui.pill(act, tr(act, R.string.c_send_to_n, minOf(recips.length(), 100)), Ui.c(act, R.color.brand), 0xFFFFFFFF.toInt()) {
                        // Without phone service it shows a toast and returns, leaving the JSON
                        // unchanged.
                        if (!Phone.inService(act)) { Toast.makeText(act, tr(act, R.string.c_no_service), Toast.LENGTH_LONG).show(); return@pill }
                        val r = BulkSms.start(act, recips, body.text.toString())
                        // Stores the field text as the body so later renders show what was sent,
                        // and stores BulkSms.start's return string as the result.
                        a.put("body", body.text.toString()).put("status", "done").put("result", r); h.save(); h.refresh()
                    }, Ui.lp(0, -2, 1f))
                    addView(Ui.pill(act, tr(act, R.string.c_cancel), Ui.c(act, R.color.bg), Ui.c(act, R.color.sub)) {
                        // "cancel" is non-empty, so the next render locks the body and drops these
                        // buttons.
                        a.put("status", "cancel").put("result", tr(act, R.string.c_canceled)); h.save(); h.refresh()
                    }, Ui.lp(-2, -2).apply { setMarginStart(Ui.dp(act, 8)) })
                }, Ui.lp(-1, -2).apply { topMargin = Ui.dp(act, 10) })
            }
        }
    }
}
