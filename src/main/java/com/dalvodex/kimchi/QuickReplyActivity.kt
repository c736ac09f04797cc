/*
 * Shows a popup for an incoming text message with the sender's name, their recent texts, the
 * received body and an editable suggested reply, and lets the user either send that reply or hand
 * the conversation to the agent. The sender number, body and suggestion come from the "from",
 * "body" and "suggest" intent extras. The sender number is used for the name lookup, the
 * recent-message lookup, the send and the handoff. Each action button does its work and then
 * finishes the activity, so the popup closes after one action.
 */
package com.dalvodex.kimchi

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ScrollView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import org.json.JSONObject

/** 팝업형 퀵 회신 — 답장 1탭 발송 / 에이전트에게 위임. */
class QuickReplyActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no sender there is nothing to reply to, so the activity closes before any view is
        // built.
        val from = intent.getStringExtra("from") ?: run { finish(); return }
        val body = intent.getStringExtra("body") ?: ""
        val suggest = intent.getStringExtra("suggest") ?: ""
        // An empty contact name falls back to the raw number, so the title and the handoff's "to"
        // field are never blank.
        val name = SmsChat.contactName(this, from).ifEmpty { from }
        val ctx: Context = this

        val root = Ui.vbox(ctx).apply {
            setPadding(Ui.dp(ctx, 18), Ui.dp(ctx, 16), Ui.dp(ctx, 18), Ui.dp(ctx, 16)); background = Ui.round(Ui.c(ctx, R.color.bg), Ui.dp(ctx, 20))
            addView(Ui.text(ctx, "💬 $name", 17f, Ui.c(ctx, R.color.ink), true))
            // 최근 문자 6건 — 읽기에 실패하면 조용히 빈값
            val recent = runCatching { Sms.recent(this@QuickReplyActivity, 6, from.filter { it.isDigit() }.takeLast(8)) }.getOrDefault("")
            // The lookup above matches the sender on the last 8 of its digits, e.g. "+82
            // 10-1234-5678" becomes "12345678". The recent-history block appears only if that
            // returns text, and it is capped at 8 visible lines.
            if (recent.isNotBlank()) addView(Ui.text(ctx, recent.trim(), 12f, Ui.c(ctx, R.color.sub)).apply { maxLines = 8 }, Ui.lp(-1, -2).apply { topMargin = Ui.dp(ctx, 6) })
            addView(Ui.text(ctx, body, 15f, Ui.c(ctx, R.color.ink)).apply {
                background = Ui.round(Ui.c(ctx, R.color.card), Ui.dp(ctx, 14)); setPadding(Ui.dp(ctx, 12), Ui.dp(ctx, 8), Ui.dp(ctx, 12), Ui.dp(ctx, 8))
            }, Ui.lp(-1, -2).apply { topMargin = Ui.dp(ctx, 8) })
            addView(Ui.text(ctx, tr(ctx, R.string.s_qr_suggest), 12f, Ui.c(ctx, R.color.sub), true), Ui.lp(-1, -2).apply { topMargin = Ui.dp(ctx, 10) })
            // Prefilled with the suggestion. Both buttons read from this field, so an edit made
            // here is what gets sent or handed off.
            val input = EditText(this@QuickReplyActivity).apply {
                setText(suggest); textSize = 15f; typeface = Ui.regular(ctx)
                background = Ui.round(Ui.c(ctx, R.color.me), Ui.dp(ctx, 12)); setPadding(Ui.dp(ctx, 12), Ui.dp(ctx, 8), Ui.dp(ctx, 12), Ui.dp(ctx, 8))
            }
            addView(input, Ui.lp(-1, -2).apply { topMargin = Ui.dp(ctx, 4) })
            addView(Ui.hbox(ctx).apply {
                // A width of 0 with weight 1 makes the two buttons split the row equally.
                addView(Ui.pill(ctx, tr(ctx, R.string.s_qr_send), Ui.c(ctx, R.color.brand), Color.WHITE) {
                    // The text is trimmed. A blank reply does nothing and leaves the popup open.
                    val msg = input.text.toString().trim()
                    // The string that Sms.send returns is shown directly as the toast text.
                    if (msg.isNotEmpty()) { Toast.makeText(this@QuickReplyActivity, Sms.send(this@QuickReplyActivity, from, msg), Toast.LENGTH_SHORT).show(); finish() }
                }, Ui.lp(0, -2, 1f))
                addView(Ui.pill(ctx, tr(ctx, R.string.s_qr_handoff, Prefs.getAgentName(this@QuickReplyActivity)), Ui.c(ctx, R.color.ink), Ui.c(ctx, R.color.bg)) {
                    // 에이전트에게 대화를 넘김 — 입력한 초안을 함께 전달
                    val draft = input.text.toString().trim()
                    // The agent gets the number, the display name, an instruction to keep the
                    // conversation going naturally while checking with the user before settling
                    // appointments, money or personal details, and the trimmed draft, which may be
                    // empty.
                    val chat = JSONObject().put("number", from).put("to", name)
                        .put("goal", "사용자 대신 자연스럽게 대화를 이어가기. 약속·돈·개인정보는 정하지 말고 사용자에게 확인")
                        .put("body", draft)
                    SmsChat.start(this@QuickReplyActivity, chat, true)
                    Toast.makeText(this@QuickReplyActivity, tr(this@QuickReplyActivity, R.string.s_qr_handoff_done, Prefs.getAgentName(this@QuickReplyActivity)), Toast.LENGTH_LONG).show()
                    finish()
                }, Ui.lp(0, -2, 1f).apply { marginStart = Ui.dp(ctx, 8) })
            }, Ui.lp(-1, -2).apply { topMargin = Ui.dp(ctx, 12) })
            addView(Ui.text(ctx, tr(ctx, R.string.s_close), 14f, Ui.c(ctx, R.color.sub), true).apply {
                gravity = Gravity.CENTER; setPadding(0, Ui.dp(ctx, 10), 0, 0); setOnClickListener { finish() }
            }, Ui.lp(-1, -2))
        }
        // Wrapping the content in a ScrollView lets a long body or history scroll inside the
        // popup.
        setContentView(ScrollView(this).apply { addView(root) })
        // The popup takes 92% of the screen width, e.g. 1080 px gives 993 px, and its height wraps
        // the content.
        val w = (resources.displayMetrics.widthPixels * 0.92).toInt()
        window.setLayout(w, ViewGroup.LayoutParams.WRAP_CONTENT)
    }
}
