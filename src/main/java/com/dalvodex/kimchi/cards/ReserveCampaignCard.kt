/*
 * Builds the card view for a reservation campaign action held in a JSON object: a header with the
 * place count, the goal, a numbered place list, any skipped entries, a button that opens the
 * reservation screen, an editable message and, while no status is set, send and cancel buttons.
 * The same JSON object serves as the card's state. The button handlers write body, reservationId,
 * status and result into it and then call the host's save and refresh, so the rebuilt card shows a
 * result line instead of the buttons.
 */
package com.dalvodex.kimchi.cards

import android.content.Intent
import android.graphics.Color
import android.view.View
import android.widget.EditText
import android.widget.Toast
import com.dalvodex.kimchi.Phone
import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.ReservationActivity
import com.dalvodex.kimchi.ReserveCampaign
import com.dalvodex.kimchi.Ui
import com.dalvodex.kimchi.tr
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/** 예약 캠페인 카드. 장소 목록과 메시지를 보여주고 승인하면 ReserveCampaign을 시작한다. */
class ReserveCampaignCard(private val h: CardHost) : CardRenderer {
    override val type = "reserve_campaign"

    override fun render(a: JSONObject): View {
        val act = h.act
        val ctx = act
        // A missing "places" array becomes an empty one, so no places are listed and the header
        // and send counts both show 0.
        val places = a.optJSONArray("places") ?: JSONArray()
        val box = Ui.vbox(ctx).apply {
            background = Ui.round(Ui.c(ctx, R.color.card), Ui.dp(ctx, 20))
            elevation = 0f
            setPadding(Ui.dp(ctx, 16), Ui.dp(ctx, 14), Ui.dp(ctx, 16), Ui.dp(ctx, 14))
        }
        val head = Ui.hbox(ctx)
        head.addView(
            h.img(R.drawable.ic3_calendar),
            Ui.lp(Ui.dp(ctx, 36), Ui.dp(ctx, 36)).apply { marginEnd = Ui.dp(ctx, 10) }
        )
        head.addView(
            Ui.text(ctx, tr(ctx, R.string.c_rc_head, places.length()), 17f, Ui.c(ctx, R.color.ink), true),
            Ui.lp(0, -2, 1f)
        )
        box.addView(head)
        box.addView(
            Ui.text(ctx, tr(ctx, R.string.c_rc_goal, a.optString("goal")), 13f, Ui.c(ctx, R.color.sub)).apply {
                layoutParams = Ui.lp(-1, -2).apply { topMargin = Ui.dp(ctx, 6) }
            }
        )
        for (i in 0 until places.length()) {
            val p = places.getJSONObject(i)
            box.addView(
                Ui.text(ctx, "${i + 1}. ${p.optString("name")} · ${p.optString("number")} ${p.optString("address")}", 13f, Ui.c(ctx, R.color.ink)).apply {
                    layoutParams = Ui.lp(-1, -2).apply { topMargin = Ui.dp(ctx, 3) }
                }
            )
        }
        // Skipped entries appear only when the array exists and is non-empty, joined with ", ",
        // for example ["A","B"] gives "A, B".
        val skipped = a.optJSONArray("skipped")
        if (skipped != null && skipped.length() > 0) {
            box.addView(
                Ui.text(
                    ctx,
                    tr(ctx, R.string.c_rc_skipped, (0 until skipped.length()).joinToString(", ") { skipped.getString(it) }),
                    12f, Ui.c(ctx, R.color.sub)
                ).apply { layoutParams = Ui.lp(-1, -2).apply { topMargin = Ui.dp(ctx, 4) } }
            )
        }
        box.addView(
            Ui.pill(ctx, "예약 관리 · 변경 및 취소", Ui.c(ctx, R.color.bg), Ui.c(ctx, R.color.ink)) {
                act.startActivity(Intent(act, ReservationActivity::class.java))
            }
        )

        // 메시지(편집 가능)
        val msg = EditText(ctx).apply {
            setText(a.optString("body"))
            textSize = 14f
            typeface = Ui.regular(ctx)
            background = Ui.round(Ui.c(ctx, R.color.bg), Ui.dp(ctx, 10))
            setPadding(Ui.dp(ctx, 10), Ui.dp(ctx, 8), Ui.dp(ctx, 10), Ui.dp(ctx, 8))
            // Editing is allowed only while status is empty; once the card is sent or cancelled,
            // the stored body stays fixed.
            isEnabled = a.optString("status").isEmpty()
        }
        box.addView(msg, Ui.lp(-1, -2).apply { topMargin = Ui.dp(ctx, 8) })
        box.addView(
            Ui.text(ctx, tr(ctx, R.string.c_rc_note), 12f, Ui.c(ctx, R.color.sub))
                .apply { layoutParams = Ui.lp(-1, -2).apply { topMargin = Ui.dp(ctx, 6) } }
        )

        // Any non-empty status, "done" or "cancel", replaces the buttons with "✔ " followed by the
        // stored result.
        val st = a.optString("status")
        if (st.isNotEmpty()) {
            box.addView(
                Ui.text(ctx, "✔ ${a.optString("result")}", 13f, Ui.c(ctx, R.color.ok), true)
                    .apply { layoutParams = Ui.lp(-1, -2).apply { topMargin = Ui.dp(ctx, 8) } }
            )
        } else {
            box.addView(
                Ui.hbox(ctx).apply {
                    addView(
                        Ui.pill(ctx, tr(ctx, R.string.c_rc_send, places.length()), Ui.c(ctx, R.color.brand), Color.WHITE) {
                            // Without phone service, only a toast is shown and nothing in the
                            // object changes.
                            if (!Phone.inService(act)) {
                                Toast.makeText(act, tr(act, R.string.c_no_service), Toast.LENGTH_LONG).show()
                                return@pill
                            }
                            // Copying the edited text back first means start and the saved card
                            // both use what the user typed.
                            a.put("body", msg.text.toString())
                            // An id is created only when blank, so a repeat tap after a failed
                            // start reuses the same id.
                            if (a.optString("reservationId").isBlank()) {
                                a.put("reservationId", UUID.randomUUID().toString())
                            }
                            // Saving before start keeps the body and id stored even if starting
                            // does not succeed.
                            h.save()
                            val res = ReserveCampaign.start(act, a)
                            // Success is judged by whether ReserveCampaign.all now holds an entry
                            // whose id equals this reservationId, not by the returned text. That
                            // text becomes the result on success or is shown as a toast otherwise.
                            if (ReserveCampaign.all(act).any { it.optString("id") == a.optString("reservationId") }) {
                                a.put("status", "done").put("result", res)
                                h.save()
                                h.refresh()
                            } else {
                                Toast.makeText(act, res, Toast.LENGTH_LONG).show()
                            }
                        }, Ui.lp(0, -2, 1f)
                    )
                    addView(
                        Ui.pill(ctx, tr(ctx, R.string.c_cancel), Ui.c(ctx, R.color.bg), Ui.c(ctx, R.color.sub)) {
                            // Cancel stores status "cancel" with the localized cancelled text, so
                            // the refreshed card shows that line and locks the message.
                            a.put("status", "cancel").put("result", tr(act, R.string.c_canceled)); h.save(); h.refresh()
                        }, Ui.lp(-2, -2).apply { marginStart = Ui.dp(ctx, 8) }
                    )
                }, Ui.lp(-1, -2).apply { topMargin = Ui.dp(ctx, 10) }
            )
        }
        return box
    }
}
