/*
 * Shows a dialog listing the account's recent AI calls, where each row with a usable call id opens
 * a nested detail dialog. Both dialogs go through one helper that shows a loading label, runs the
 * given loader in the activity's lifecycle scope and cancels it when the dialog is dismissed. The
 * loaders run on the IO dispatcher, and views are changed back on the main thread.
 */
package com.dalvodex.kimchi

import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray

class AiCallHistoryDialog(
    private val activity: AppCompatActivity,
    private val loadCalls: () -> JSONArray,
    private val loadDetail: (String) -> String,
) {
    fun show(): AlertDialog = dialog("최근 AI 통화") { content ->
        val calls = withContext(Dispatchers.IO) { loadCalls() }
        if (calls.length() == 0) message(content, "이 계정에 아직 통화 기록이 없어요.")
        for (i in 0 until calls.length()) {
            val call = calls.optJSONObject(i) ?: continue
            // optString gives the text "null" for a JSON null, so isNull is checked too. Rows
            // whose id is null or blank are still listed but cannot be clicked.
            val callId = call.optString("callId").takeUnless { call.isNull("callId") || it.isBlank() }
            val row = Ui.text(activity, AiCallRecord.label(call), 16f, Ui.c(activity, R.color.ink))
            row.setPadding(0, Ui.dp(activity, 12), 0, Ui.dp(activity, 12))
            callId?.let { id ->
                row.isFocusable = true
                row.setOnClickListener {
                    dialog("통화 상세") { detail ->
                        message(detail, withContext(Dispatchers.IO) { loadDetail(id) })
                    }
                }
            }
            content.addView(row)
        }
    }

    private fun dialog(title: String, load: suspend (LinearLayout) -> Unit): AlertDialog {
        val padding = Ui.dp(activity, 20)
        val panel = Ui.vbox(activity).apply {
            setPadding(padding, padding / 2, padding, padding / 2)
        }
        val dialog = AlertDialog.Builder(activity).setTitle(title).setView(ScrollView(activity).apply { addView(panel) })
            .setPositiveButton("닫기", null).setNeutralButton("새로고침", null).create()
        var job: Job? = null
        dialog.setOnDismissListener { job?.cancel() }
        dialog.show()
        // getButton returns the button only after show(). Setting its click listener here replaces
        // the default dismissing one, so "새로고침" reloads the panel without closing the dialog.
        val refresh = dialog.getButton(AlertDialog.BUTTON_NEUTRAL)
        fun reload() {
            // The button stays disabled until the finally block runs, so only one load runs at a
            // time.
            refresh.isEnabled = false
            panel.removeAllViews()
            val loading = Ui.text(activity, "불러오는 중…", 15f, Ui.c(activity, R.color.sub))
            panel.addView(loading)
            job = activity.lifecycleScope.launch {
                // Cancellation from dismissal is rethrown, so it ends the load quietly instead of
                // showing the error message.
                try { load(panel) } catch (exception: CancellationException) { throw exception
                } catch (_: Exception) { message(panel, "불러오지 못했어요. 연결을 확인한 뒤 새로고침해 주세요.")
                } finally { panel.removeView(loading); refresh.isEnabled = true }
            }
        }
        refresh.setOnClickListener { reload() }
        reload()
        return dialog
    }

    private fun message(parent: LinearLayout, value: String) {
        parent.addView(Ui.text(activity, value, 15f, Ui.c(activity, R.color.ink)).apply { setTextIsSelectable(true) })
    }
}
