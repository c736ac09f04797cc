/*
 * Draws one screen of a step-by-step bottom-sheet form each time it is invoked with a step index.
 * An index below summary shows the question for that slot as tappable answers, and any other index
 * shows a review of every slot with a memo field and a confirm button. Answers live in the shared
 * vals map keyed by slot and are set through the activity's formPick, formWrite and picker
 * dialogs, each of which also receives open and show. The confirm button saves some answers to
 * prefs, closes the dialog and passes the composed request to activity.go.
 */
package com.dalvodex.kimchi

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.ClipboardManager
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import com.google.android.material.bottomsheet.BottomSheetDialog
import java.util.Calendar

internal class DoListFormStep(
    private val dialog: BottomSheetDialog, 
    private val layout: LinearLayout, 
    private val summary: Int, 
    private val all: List<DoForms.Slot>, 
    private val activity: DoListActivity, 
    private val ask: String, 
    private val vals: LinkedHashMap<DoForms.Slot, String>, 
    private val imm: InputMethodManager, 
    private val item: DoListData.Item, 
    private val open: LinkedHashSet<DoForms.Slot>, 
    private val prefs: SharedPreferences, 
    private val peopleDelegate: Lazy<List<String>>, 
    var memo: String,
    private val key: String
) : (Int) -> Unit {
    /**
     * Must be assigned before invoke runs, because formBack receives it while the screen is being
     * built; reading it unset throws UninitializedPropertyAccessException.
     */
    lateinit var show: (Int) -> Unit
    override fun invoke(step: Int) {
        // 단계를 새로 그리기 전에 열린 키보드를 내리고 포커스를 푼다.
        dialog.currentFocus?.let { imm.hideSoftInputFromWindow(it.windowToken, 0); it.clearFocus() }
        DoListActivity.formHeader(layout, activity, item, summary, open, step)
        layout.requestFocus()
        // Only indices below summary are question screens; summary itself, or any larger index,
        // draws the review.
        if (step < summary) {
            val slot = all[step]
            layout.addView(
                Ui.text(
                    activity,
                    activity.question(slot),
                    22f,
                    Ui.c(activity, R.color.ink),
                    true
                ),
                Ui.lp(-1, -2).apply { bottomMargin = Ui.dp(activity, 8) })
            // 주소 칸은 복사해 온 링크도 후보로 띄운다.
            val copied = if (slot.key.endsWith("주소")) try {
                (activity.getSystemService(
                    Context.CLIPBOARD_SERVICE
                ) as ClipboardManager).primaryClip?.getItemAt(0)?.text?.toString()
                    ?.trim()?.takeIf { url -> url.startsWith("http") }
            } catch (e: Throwable) {
                // Any failure reading the clipboard just drops the link suggestion; otherwise only
                // the first clip item is used, trimmed, and only if it starts with "http".
                null
            } else null
            // Choice options starting with "직접" are dropped because a separate free-text button is
            // added below. The fallback branch merges the last answer, people, the copied link and
            // suggestions, removes blanks and keeps the first copy of each duplicate, so a last
            // answer that is also a suggestion appears once, at the top. The "복사해 둔 주소 쓰기"
            // suggestion is removed when a real link was found, since the link itself is listed.
            val base = when (slot.kind) {
                "choice" -> slot.opts.filterNot { it.startsWith("직접") }
                "time" -> if (slot.opts.isEmpty()) listOf(
                    "10:00",
                    "12:00",
                    "15:00",
                    "18:00",
                    "19:00",
                    "20:00"
                ) else slot.opts

                "date" -> listOf("오늘", "내일", "모레", "이번 주 토요일", "이번 주 일요일")
                "count" -> if (slot.key == "박") listOf(
                    "1박",
                    "2박",
                    "3박",
                    "4박"
                ) else listOf("1명", "2명", "3명", "4명", "5명 이상")

                "place" -> listOf("근처에서 찾아 줘")
                else -> (// 직전에 쓴 답을 가장 앞에 둔다.
                        listOf(activity.formLast(prefs, slot)) +
                                // 누구·받는 사람 칸에는 사람 목록도 넣는다.
                                (if (slot.key == "누구" || slot.key == "받는 사람") activity.formPeople(peopleDelegate) else emptyList()) +
                                listOfNotNull(copied) +
                                DoForms.suggest(ask, slot).filterNot { it == "복사해 둔 주소 쓰기" && copied != null }
                                ).filter { it.isNotBlank() }.distinct()
            }.let {
                when {
                    // Optional slots get a no-preference option, except place slots, which already
                    // offer "근처에서 찾아 줘".
                    slot.optional && slot.kind != "place" -> it + "상관없음"
                    else -> it
                }
            }
            val pre = vals[slot].orEmpty()
            // The two no-preference options store an empty string, so they are highlighted when
            // the value is empty and the slot is not in open. Every other option is highlighted
            // only on an exact match. Example: an optional slot with no value and not in open
            // shows "상관없음" selected.
            base.forEach { opt ->
                layout.addView(activity.formChoice(
                    opt, if (opt == "근처에서 찾아 줘" || opt == "상관없음") pre.isEmpty() && slot !in open else pre == opt
                ).apply {
                    setOnClickListener {
                        activity.formPick(
                            vals,
                            open,
                            show,
                            all,
                            summary,
                            slot,
                            when (opt) {
                                "근처에서 찾아 줘", "상관없음" -> ""
                                else -> opt
                            }
                        )
                    }
                }, Ui.lp(-1, -2).apply { topMargin = Ui.dp(activity, 8) })
            }
            // 날짜·시간 칸에는 달력과 시계에서 고르는 선택지도 붙인다.
            val cal = Calendar.getInstance()
            // The picker opens on today's date and returns a zero-based month, hence m + 1. For
            // 생년월일, picking 5 March 1990 gives "1990년 3월 5일", and 음력 생일 gets a "음력 " prefix
            // instead of the year.
            if (slot.kind == "date" || DoForms.calendar(slot.key)) layout.addView(
                activity.formChoice("📅 달력에서 고르기", false).apply {
                    setOnClickListener {
                        DatePickerDialog(
                            activity,
                            { _, y, m, d ->
                                activity.formPick(
                                    vals,
                                    open,
                                    show,
                                    all,
                                    summary,
                                    slot,
                                    "" + (if (slot.key == "생년월일") "${y}년 " else "") + (if (slot.key == "음력 생일") "음력 " else "") + "${m + 1}월 ${d}일"
                                )
                            },
                            cal.get(Calendar.YEAR),
                            cal.get(Calendar.MONTH),
                            cal.get(Calendar.DAY_OF_MONTH)
                        ).show()
                    }
                }, Ui.lp(-1, -2).apply { topMargin = Ui.dp(activity, 8) })
            if (slot.kind == "time") layout.addView(activity.formChoice("🕒 시계에서 고르기", false).apply {
                setOnClickListener {
                    // Opens at 19:00 in 24-hour mode; the result is zero-padded, so 9:05 becomes
                    // "09:05".
                    TimePickerDialog(
                        activity,
                        { _, h, m -> activity.formPick(vals, open, show, all, summary, slot, "%02d:%02d".format(h, m)) },
                        19,
                        0,
                        true
                    ).show()
                }
            }, Ui.lp(-1, -2).apply { topMargin = Ui.dp(activity, 8) })
            // 추천에 딱 맞는 답이 없으면 글로 직접 적는다.
            if (slot.kind in setOf("text", "choice", "place")) {
                // True when the saved answer matches none of the listed options. Example: pre
                // "강남역" not in base labels the button "✏️ 강남역" and shows it selected.
                val typed = pre.isNotBlank() && pre !in base
                layout.addView(activity.formChoice(
                    if (typed) "✏️ $pre" else "✏️ 직접 적기", typed
                ).apply {
                    // formWrite receives the same shared state plus the current step.
                    setOnClickListener { activity.formWrite(layout, activity, vals, item, summary, open, ask, imm, show, all, slot, step) }
                }, Ui.lp(-1, -2).apply { topMargin = Ui.dp(activity, 8) })
            }
            // The return keeps the review screen from being drawn under a question.
            layout.addView(activity.formBack(summary, open, dialog, show, step))
            return
        }

        layout.addView(
            Ui.text(
                activity,
                "이대로 할까요?",
                22f,
                Ui.c(activity, R.color.ink),
                true
            ),
            Ui.lp(-1, -2).apply { bottomMargin = Ui.dp(activity, 10) })
        // One row per slot in all, not only the first summary. Tapping a row calls show(i), which
        // redraws that slot's question, or the review again when i is not below summary.
        all.forEachIndexed { i, slot ->
            val row = Ui.hbox(activity).apply {
                gravity = Gravity.CENTER_VERTICAL
                setPadding(Ui.dp(activity, 14), Ui.dp(activity, 12), Ui.dp(activity, 14), Ui.dp(activity, 12))
                background = Ui.round(Ui.c(activity, R.color.card), Ui.dp(activity, 14))
                setOnClickListener { show(i) }
                // 행 전체가 바꾸기 단추다.
                addView(
                    Ui.text(activity, slot.key, 16f, Ui.c(activity, R.color.sub)),
                    Ui.lp(Ui.dp(activity, 96), -2)
                )
                var cur = vals[slot].orEmpty()
                // An empty value was stored by a no-preference pick, so it is shown with the
                // matching label rather than as blank.
                if (cur.isBlank()) cur = if (slot.kind == "place") "근처에서 찾기" else "상관없음"
                addView(
                    Ui.text(activity, cur, 16f, Ui.c(activity, R.color.ink), true),
                    Ui.lp(0, -2, 1f)
                )
                addView(Ui.text(activity, "바꾸기", 14f, Ui.c(activity, R.color.brand), true))
            }
            layout.addView(row, Ui.lp(-1, -2).apply { bottomMargin = Ui.dp(activity, 6) })
        }
        // 메모 칸은 비어 있으면 숨겨 두고, 위의 글씨를 누르면 펼쳐진다.
        val note = EditText(activity).apply {
            textSize = 17f
            setText(memo)
            hint = "예: 창가 자리, 조용한 곳"
            minLines = 2
            // The memo starts hidden only when blank, so a memo kept from an earlier visit to the
            // review stays visible.
            visibility = if (memo.isBlank()) View.GONE else View.VISIBLE
            background = Ui.round(Ui.c(activity, R.color.card), Ui.dp(activity, 12), Ui.c(
                activity, R.color.line
            ), Ui.dp(activity, 1))
            setPadding(Ui.dp(activity, 14), Ui.dp(activity, 13), Ui.dp(activity, 14), Ui.dp(activity, 13))
            // Keeps memo current on every edit, so the confirm button and later redraws see the
            // latest text.
            addTextChangedListener(FormMemoWatcher(this@DoListFormStep))
        }
        layout.addView(Ui.text(
            activity,
            "✏️ 더 알려 줄 것 (선택)",
            15f,
            Ui.c(activity, R.color.sub),
            true
        ).apply {
            setPadding(
                Ui.dp(
                    activity,
                    4
                ), Ui.dp(activity, 12), Ui.dp(activity, 4), Ui.dp(activity, 8)
            ); setOnClickListener {
            // showSoftInput is posted so it runs after the field has been made visible and
            // focused.
            note.visibility = View.VISIBLE; note.requestFocus(); note.post { imm.showSoftInput(
                note,
                0
            )
            }
        }
        }); layout.addView(note, Ui.lp(-1, -2))
        layout.addView(Ui.text(
            activity,
            "보내기·예약·결제는 마지막에 직접 눌러요.",
            14f,
            Ui.c(activity, R.color.sub)
        ), Ui.lp(
            -1,
            -2
        ).apply { topMargin = Ui.dp(activity, 8) })
        layout.addView(Ui.text(activity, "이대로 해줘", 18f, Color.WHITE, true).apply {
            gravity = Gravity.CENTER; background =
            Ui.round(Ui.c(activity, R.color.brand), Ui.dp(activity, 26)); setOnClickListener {
            // Saves only slots listed in DoForms.REMEMBER that have a non-blank value, each under
            // "do_last_" plus the slot key. The edits are queued with apply, not written
            // synchronously.
            prefs.edit().apply { all.forEach { if (it.key in DoForms.REMEMBER && !vals[it].isNullOrBlank()) putString("do_last_${it.key}", vals[it]) } }.apply()
            // The dialog is dismissed before go is called. The composed text uses ask, the
            // slot-value pairs in vals' insertion order and the memo.
            dialog.dismiss(); activity.go(DoForms.compose(ask, vals.toList(), memo), key, item.ko, true)
        }
        }, Ui.lp(-1, Ui.dp(activity, 56)).apply { topMargin = Ui.dp(activity, 18) })
        // The review also ends with the back control, built from the same step and open state as
        // the question screens.
        layout.addView(activity.formBack(summary, open, dialog, show, step))
    }
}

/** 메모 칸에 적은 글을 memo에 담는 워처. */
private class FormMemoWatcher(private val outer: DoListFormStep) : TextWatcher {
    /**
     * A null Editable is stored as an empty string, so memo is never null.
     */
    override fun afterTextChanged(s: Editable?) { outer.memo = s?.toString().orEmpty() }
    override fun beforeTextChanged(s: CharSequence?, S: Int, C: Int, A: Int) {}
    override fun onTextChanged(s: CharSequence?, S: Int, B: Int, C: Int) {}
}
