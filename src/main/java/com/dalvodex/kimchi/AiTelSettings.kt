/*
 * Builds the AI calling section of the settings page: credential and number fields, a save button
 * that checks credentials, clear and guide buttons, and call-forwarding buttons. Values move from
 * the fields through save() into AiTel storage, and a background thread then asks AiTel for
 * numbers and agents. The secret fields only show in their hint whether a value is already stored.
 * Several rows are chosen once, from stored values at the moment addTo runs, so they change only
 * after redraw rebuilds the block.
 */
package com.dalvodex.kimchi

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.text.InputType
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast

/** AI 来电设置块，由设置页调用 addTo(...) 加入。 */
object AiTelSettings {

    private fun field(activity: Activity, hint: String, value: String, secret: Boolean = false): EditText =
        EditText(activity).apply {
            setHint(hint)
            setText(value)
            typeface = Ui.regular(activity)
            textSize = 16f
            setTextColor(Ui.c(activity, R.color.ink))
            setHintTextColor(Ui.c(activity, R.color.sub))
            background = Ui.round(Ui.c(activity, R.color.card), Ui.dp(activity, 14),
                Ui.c(activity, R.color.line), Ui.dp(activity, 1))
            setPadding(Ui.dp(activity, 14), Ui.dp(activity, 12), Ui.dp(activity, 14), Ui.dp(activity, 12))
            // inputType is set last, so the phone field's later apply can still override it.
            inputType = if (secret) InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                        else InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_NORMAL
        }

    private fun gap(activity: Activity) = Ui.lp(-1, -2).apply { topMargin = Ui.dp(activity, 12) }

    /** box：要加入的容器；act：当前页面；redraw：重画回调 */
    fun addTo(act: Activity, box: LinearLayout, redraw: () -> Unit) {
        val a: Context = act
        box.addView(Ui.text(a, tr(a, R.string.s_tel_head), 14f, Ui.c(a, R.color.sub), true), gap(act).apply { topMargin = Ui.dp(a, 24) })
        box.addView(Ui.text(a, tr(a, R.string.s_tel_note), 13f, Ui.c(a, R.color.sub), false), gap(act))

        val savedKey = AiTel.apiKey(a)
        val hasKey = savedKey.isNotEmpty()
        // The key field always starts empty; when a key is saved, the hint shows its last four
        // characters, so a stored "abcd1234" appears as "1234" in s_key_saved.
        val key = field(act, if (hasKey) tr(a, R.string.s_key_saved, savedKey.takeLast(4)) else tr(a, R.string.s_tel_key), "", true)
        box.addView(key, gap(act))
        val acct = field(act, if (AiTel.accountId(a).isNotEmpty()) tr(a, R.string.s_tel_acct_saved) else tr(a, R.string.s_tel_acct), "", true)
        box.addView(acct, gap(act))
        val from = field(act, tr(a, R.string.s_tel_from), AiTel.fromNumber(a), false)
            .apply { inputType = InputType.TYPE_CLASS_PHONE }
        box.addView(from, gap(act))
        val agent = field(act, tr(a, R.string.s_tel_agent), AiTel.agentId(a), false)
        box.addView(agent, gap(act))

        // Blank key or account input leaves the stored value unchanged. The number and agent
        // fields are always written, untrimmed, even when empty.
        fun save() {
            key.text.toString().trim().takeIf { it.isNotEmpty() }?.let { AiTel.setApiKey(a, it) }   // 留空=不改密钥
            acct.text.toString().trim().takeIf { it.isNotEmpty() }?.let { AiTel.setAccountId(a, it) } // 留空=不改账号ID
            AiTel.setFromNumber(a, from.text.toString()); AiTel.setAgentId(a, agent.text.toString())
        }
        // 主按钮：保存 + 拉一次号码/智能体（顺手校验密钥对不对）
        box.addView(Ui.pill(a, tr(a, R.string.s_tel_save), Ui.c(a, R.color.card), Ui.c(a, R.color.ink)) {
            // Saving first matters because AiTel.numbers and AiTel.agents receive only the
            // context, so they can only use credentials that are already stored.
            save()
            val ctx = act
            Thread {
                val msg = runCatching {
                    // If either call throws, nothing is filled in and the toast shows s_tel_fail
                    // with the exception message.
                    val nums = AiTel.numbers(ctx); val ags = AiTel.agents(ctx)
                    ctx.runOnUiThread {
                        // Empty fields are filled with the first number and the first agent's
                        // first value, then saved again so storage matches the fields.
                        if (from.text.isBlank() && nums.isNotEmpty()) from.setText(nums[0])
                        if (agent.text.isBlank() && ags.isNotEmpty()) agent.setText(ags[0].first)
                        save()
                    }
                    tr(ctx, R.string.s_tel_ok, nums.size, ags.size) +
                        if (ags.isEmpty()) tr(ctx, R.string.s_tel_no_agent) else ""
                }.getOrElse { tr(ctx, R.string.s_tel_fail, it.message ?: "") }
                ctx.runOnUiThread { Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show() }
            }.start()
        }, gap(act))

        // This button appears only if a key was stored when the block was built; redraw rebuilds
        // the block so the hints reflect the cleared state.
        if (hasKey) box.addView(Ui.pill(a, tr(a, R.string.s_tel_clear), Ui.c(a, R.color.card), Ui.c(a, R.color.sub)) {
            AiTel.clear(act); redraw()
        }, gap(act))

        // 设置指南，按钮上附带状态摘要
        box.addView(Ui.pill(a, tr(a, R.string.s_tel_guide, CallGuideSync.status(a).take(24)),
            Ui.c(a, R.color.card), Ui.c(a, R.color.ink)) {
            // The button label carries the first 24 characters of CallGuideSync.status.
            act.startActivity(Intent(act, CallGuideActivity::class.java))
        }, gap(act))

        // 接来电（前提：已填号码），通过拨号设置呼叫转移
        if (AiTel.fromNumber(a).isNotEmpty()) {
            // This section depends on the stored number when the block is built, so saving a new
            // number does not show it until the next redraw.
            box.addView(Ui.text(a, tr(a, R.string.s_tel_answer), 14f, Ui.c(a, R.color.ink), true),
                gap(act).apply { topMargin = Ui.dp(a, 18) })
            box.addView(Ui.text(a, tr(a, R.string.s_tel_answer_note), 12f, Ui.c(a, R.color.sub), false), gap(act))
            val row = Ui.hbox(a)
            row.addView(Ui.pill(a, tr(a, R.string.s_tel_on_noans), Ui.c(a, R.color.brand), 0xFFFFFFFF.toInt()) {
                // Each button reads the number from storage when clicked, so unsaved edits in the
                // field are ignored.
                AnswerMode.dial(act, AnswerMode.onNoAnswer(AiTel.fromNumber(act)))
            }, Ui.lp(0, -2, 1f).apply { marginEnd = Ui.dp(a, 6) })
            row.addView(Ui.pill(a, tr(a, R.string.s_tel_on_busy), Ui.c(a, R.color.card), Ui.c(a, R.color.ink)) {
                AnswerMode.dial(act, AnswerMode.onBusy(AiTel.fromNumber(act)))
            }, Ui.lp(0, -2, 1f).apply { marginEnd = Ui.dp(a, 6) })
            // The three buttons share the row equally, with weight 1 and zero width each.
            row.addView(Ui.pill(a, tr(a, R.string.s_tel_off), Ui.c(a, R.color.card), Ui.c(a, R.color.sub)) {
                AnswerMode.dial(act, "##002#")
            }, Ui.lp(0, -2, 1f))
            box.addView(row, gap(act))
        }
    }
}
