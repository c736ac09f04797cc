/*
 * Shows the meeting-notes screen as one scrolling column that is rebuilt from scratch on every
 * state change. draw empties box and then fills it with either the home list or one meeting's
 * detail, chosen by openId. Recording, background jobs and storage live in MeetingRecService,
 * MeetingWork and MeetingNotes. This activity only reads their state and installs callbacks on
 * them while resumed, so their events redraw the screen on the main thread. Navigation, the chosen
 * tab, the list filter and the search text are plain fields that survive redraws. Notion saves and
 * questions are handed to the main activity through ask, which then finishes this screen.
 */
package com.dalvodex.kimchi.meeting

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import com.dalvodex.kimchi.Lang
import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.Tabs
import com.dalvodex.kimchi.Trusted
import com.dalvodex.kimchi.Ui

/**
 * 회의록 화면 — 홈(녹음·가져오기·목록)과 회의 상세(요약·스크립트·화자 3탭).
 */
class MeetingActivity : AppCompatActivity() {

    /**
     * Root column inside the ScrollView. Every draw empties it and re-adds all views, so no child
     * view reference outlives a redraw.
     */
    private lateinit var box: LinearLayout
    private var filter = 0 // 필터 칩: 0 전체 · 1 이번 주 · 2 Notion에 있음
    /**
     * Id of the meeting shown in detail; null means the home list. When the id no longer resolves
     * to a stored meeting, draw falls back to home, which clears it.
     */
    private var openId: String? = null
    /**
     * Kept across redraws, so the chosen tab survives refreshes. Opening a meeting from the list
     * resets it to 0.
     */
    private var tabOf = 0 // 0 제목(요약) · 1 스크립트 · 2 화자
    /**
     * Large elapsed-time label on the home recording card. It is non-null only while that card is
     * on screen, and draw nulls it before rebuilding so tick never writes to a discarded view.
     */
    private var timer: TextView? = null
    /**
     * All redraws and the tick loop go through this main-looper handler. It also lets callbacks
     * from other threads post their work back to the UI thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Self-reposting loop. Each run divides the service's elapsed value by 1000.0, formats it with
     * clock, and schedules itself again 500 ms later. home starts it, and draw and onPause stop it
     * with removeCallbacks, so only one chain runs at a time.
     */
    private val tick = object : Runnable {
        override fun run() {
            timer?.text = MeetingNotes.clock(MeetingRecService.elapsed() / 1000.0)
            main.postDelayed(this, 500)
        }
    }
    /**
     * Eight ARGB colours, cycled through for speaker dots, rails and share bars.
     */
    private val COLORS = intArrayOf(-899794, -10704656, -9449332, -870325,
        -4616971, -11546171, -684864, -5196096)

    /**
     * Picks a colour from the first letter's distance from 'A', clamped at zero and wrapped by the
     * palette size. "C" gives 2, and "K" gives 10 % 8 = 2 again. An empty key falls back to 'A'
     * and gives 0. A key starting with a digit lies below 'A', so it is clamped to 0.
     */
    private fun colorOf(sp: String): Int {
        val i = (sp.firstOrNull() ?: 'A') - 'A'
        return COLORS[(i.coerceAtLeast(0)) % COLORS.size]
    }

    /**
     * Activity-result launchers must be registered before the activity starts, and creating them
     * in property initializers meets that rule. A granted microphone permission starts recording;
     * a denial only shows a toast.
     */
    private val mic = registerForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.RequestPermission(),
    ) { ok ->
        if (ok) startRec() else toast(getString(R.string.mt_need_mic))
    }
    private val pick = registerForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.GetContent(),
    ) { uri -> if (uri != null) importFile(uri) }
    /**
     * Case-insensitive substring filter used by home. It changes only when the search action fires
     * or a filter chip is tapped.
     */
    private var query = "" // 검색어(제목·요약·스크립트 부분일치)

    /**
     * Builds the fixed frame once. Everything inside box is left to draw, which first runs from
     * onResume.
     */
    override fun onCreate(s: Bundle?) {
        super.onCreate(s)
        // Lets the content draw behind the system bars.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        box = Ui.vbox(this).apply {
            setPadding(Ui.dp(this@MeetingActivity, 18), Ui.dp(this@MeetingActivity, 14),
                Ui.dp(this@MeetingActivity, 18), Ui.dp(this@MeetingActivity, 40))
        }
        val content = android.widget.ScrollView(this).apply {
            setBackgroundColor(Ui.c(this@MeetingActivity, R.color.bg))
            addView(box)
        }
        setContentView(Tabs.page(this, content, 2))

        // The launching intent may name a meeting. The draw in onResume then opens its detail
        // directly.
        openId = intent.getStringExtra("id")
        // start 인텐트면 바로 녹음을 시작한다
        if (intent.getBooleanExtra("start", false) && !MeetingRecService.running) askMicThenStart()
        intent.getStringExtra("test_import")
    }

    /** 새 인텐트에 id가 있으면 그 회의의 상세로 간다. */
    override fun onNewIntent(i: Intent) {
        // Only intents that carry an "id" change the screen; any other intent leaves the current
        // view as it is.
        super.onNewIntent(i)
        val id = i.getStringExtra("id") ?: return
        openId = id
        draw()
    }

    override fun onResume() {
        super.onResume()
        // The listener and callback are installed on each resume and removed in onPause, so these
        // shared objects refer to this activity only while it is in the foreground. Both post to
        // main, so draw runs on the UI thread whichever thread reports the event.
        MeetingWork.listener = { main.post { draw() } }
        // 녹음이 멈추면 그 회의를 정리하고 상세로 연다
        MeetingRecService.onStopped = { id, dur -> main.post {
            MeetingWork.afterStop(this, id, dur)
            openId = id
            draw()
        } }
        // Rebuilds on every resume, so work that finished or a recording that stopped while paused
        // shows up.
        draw()
    }

    override fun onPause() {
        // Stops the tick loop and detaches from MeetingWork and MeetingRecService. Events that
        // arrive while paused appear only with the redraw on the next onResume.
        super.onPause(); main.removeCallbacks(tick); MeetingWork.listener = null
        MeetingRecService.onStopped = null
    }

    @Deprecated("back")
    override fun onBackPressed() {
        // Back first leaves a meeting detail for the list, and closes the activity only from the
        // list.
        if (openId != null) { openId = null; draw() } else super.onBackPressed()
    }

    // ───────────────────────── 렌더 ─────────────────────────

    private fun draw() {
        // Cancels the tick chain of the previous render and forgets its label before the views are
        // discarded. home restarts the chain if recording is still running.
        main.removeCallbacks(tick)
        timer = null
        // 녹음 중이면 화면이 꺼지지 않게 한다
        if (MeetingRecService.running) window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        else window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        box.removeAllViews()
        // 작업이 끝난 뒤 미뤄 둔 Notion 저장을 잇는다
        val pending = MeetingWork.pendingNotion
        // The pending save runs only once no job is busy, and the field is cleared first so it
        // runs once. If the meeting still exists, nothing else is rendered, because saveNotion
        // either opens the settings dialog or hands off through ask and finishes. If the meeting
        // is gone, the code falls through to the normal render.
        if (pending != null && MeetingWork.busy == null) {
            MeetingWork.pendingNotion = null
            MeetingNotes.get(this, pending)?.let { saveNotion(it); return }
        }
        // A stale or deleted id resolves to null, so the home list is shown instead.
        val open = openId?.let { MeetingNotes.get(this, it) }
        if (open != null) detail(open) else home()
    }

    /**
     * Calendar-day key in the device time zone. It is used both to group meetings and to compare
     * against today and yesterday. The US locale keeps the digits ASCII.
     */
    private fun dayKey(at: Long): String =
        java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(java.util.Date(at))

    private fun home() {
        // Home always resets the detail selection, which also clears an openId that did not
        // resolve.
        openId = null
        // 녹음·작업 중이 아니면 남은 녹음 파일을 목록으로 거둔다
        if (!MeetingRecService.running && MeetingWork.busy == null)
            MeetingNotes.adoptOrphans(this, MeetingRecService.id)
        val list = MeetingNotes.list(this)
        box.addView(Ui.text(this, getString(R.string.mt_title), 26f, Ui.c(this, R.color.ink), true).also {
            it.layoutParams = Ui.lp(-1, -2).apply { bottomMargin = Ui.dp(this@MeetingActivity, 12) }
        })
        // 통계 줄: 전체 · 이번 주 · 총 길이
        val weekMs = System.currentTimeMillis() - 7L * 86400_000
        // weekMs is a rolling cut-off 7 × 86,400,000 ms before now, not the calendar week. The
        // same cut-off drives the week filter chip further down.
        box.addView(Ui.hbox(this).apply {
            // Only the first tile passes first = true, so only it has no leading margin.
            tile(this, getString(R.string.mt_all), getString(R.string.mt_count, list.size), true)
            tile(this, getString(R.string.mt_week), getString(R.string.mt_count,
                list.count { it.at >= weekMs }), false)
            // The total length sums dur over every stored meeting, whatever filter is active.
            tile(this, getString(R.string.mt_stat_len), MeetingNotes.clock(list.sumOf { it.dur }), false)
        }.also { it.layoutParams = Ui.lp(-1, -2).apply { bottomMargin = Ui.dp(this@MeetingActivity, 12) } })

        box.addView(Ui.vbox(this).apply {
            gravity = android.view.Gravity.CENTER_HORIZONTAL
            background = Ui.round(Ui.c(this@MeetingActivity, R.color.card), Ui.dp(this@MeetingActivity, 24))
            setPadding(Ui.dp(this@MeetingActivity, 16), Ui.dp(this@MeetingActivity, 20),
                Ui.dp(this@MeetingActivity, 16), Ui.dp(this@MeetingActivity, 18))
            // 녹음 중이면 타이머와 정지 버튼, 아니면 녹음 시작과 파일 가져오기
            if (MeetingRecService.running) {
                addView(Ui.text(this@MeetingActivity, "● ${getString(R.string.mt_recording)}", 14f,
                    Ui.c(this@MeetingActivity, R.color.brand), true).apply { gravity = android.view.Gravity.CENTER },
                    Ui.lp(-1, -2))
                // Placeholder text. The tick posted below overwrites it on its first run.
                timer = Ui.text(this@MeetingActivity, "0:00", 52f, Ui.c(this@MeetingActivity, R.color.ink), true)
                    .apply { gravity = android.view.Gravity.CENTER }
                addView(timer, Ui.lp(-1, -2).apply { bottomMargin = Ui.dp(this@MeetingActivity, 12) })
                addView(bigBtn("■  ${getString(R.string.mt_stop)}",
                    Ui.c(this@MeetingActivity, R.color.ink), Ui.c(this@MeetingActivity, R.color.bg)) {
                    // Stopping only signals the service. The detail opens later, through the
                    // onStopped callback set in onResume.
                    MeetingRecService.stop(this@MeetingActivity)
                }, Ui.lp(-1, Ui.dp(this@MeetingActivity, 56)))
                // Starts the tick loop for this card; draw cancels it on the next rebuild.
                main.post(tick)
            } else {
                addView(Ui.hbox(this@MeetingActivity).apply {
                    gravity = android.view.Gravity.CENTER_VERTICAL
                    addView(Ui.icon(this@MeetingActivity, R.drawable.ic5_microphone, 0xFFFFFFFF.toInt()).apply {
                        background = Ui.round(Ui.c(this@MeetingActivity, R.color.brand), Ui.dp(this@MeetingActivity, 36))
                        setPadding(Ui.dp(this@MeetingActivity, 18), Ui.dp(this@MeetingActivity, 18),
                            Ui.dp(this@MeetingActivity, 18), Ui.dp(this@MeetingActivity, 18))
                        // Only the round icon starts recording. The text beside it has no click
                        // listener.
                        setOnClickListener { askMicThenStart() }
                        contentDescription = getString(R.string.mt_start)
                    }, Ui.lp(Ui.dp(this@MeetingActivity, 72), Ui.dp(this@MeetingActivity, 72)))
                    addView(Ui.vbox(this@MeetingActivity).apply {
                        addView(Ui.text(this@MeetingActivity, getString(R.string.mt_start), 19f,
                            Ui.c(this@MeetingActivity, R.color.ink), true))
                        addView(Ui.text(this@MeetingActivity, getString(R.string.mt_flow), 13f,
                            Ui.c(this@MeetingActivity, R.color.sub), false).also {
                            it.layoutParams = Ui.lp(-1, -2).apply { topMargin = Ui.dp(this@MeetingActivity, 2) }
                        })
                    }, Ui.lp(0, -2, 1f).apply { marginStart = Ui.dp(this@MeetingActivity, 14) })
                }, Ui.lp(-1, -2))
                addView(bigBtn("＋ ${getString(R.string.mt_import)}",
                    Ui.c(this@MeetingActivity, R.color.soft), Ui.c(this@MeetingActivity, R.color.ink)) {
                    // The chosen file arrives in pick, which hands it to importFile.
                    pick.launch("audio/*")
                }, Ui.lp(-1, Ui.dp(this@MeetingActivity, 46)).apply {
                    topMargin = Ui.dp(this@MeetingActivity, 14)
                })
            }
        }, Ui.lp(-1, -2).apply { bottomMargin = Ui.dp(this@MeetingActivity, 10) })

        // When transcription is unavailable, only a hint is shown. Recording and importing stay
        // enabled.
        if (!MeetingNotes.canTranscribe(this)) {
            box.addView(Ui.text(this, "🔑 ${getString(R.string.mt_need_key)}", 13f,
                Ui.c(this, R.color.sub), false).apply {
                setPadding(Ui.dp(this@MeetingActivity, 4), Ui.dp(this@MeetingActivity, 2),
                    Ui.dp(this@MeetingActivity, 4), Ui.dp(this@MeetingActivity, 10))
            })
        }

        // The status row sits above the list, so it is visible even when there are no meetings.
        status()

        // With no meetings at all, neither the search box nor the filter chips are built.
        if (list.isEmpty()) {
            box.addView(Ui.text(this, getString(R.string.mt_empty), 15f, Ui.c(this, R.color.sub), false).apply {
                gravity = android.view.Gravity.CENTER
                setPadding(0, Ui.dp(this@MeetingActivity, 40), 0, Ui.dp(this@MeetingActivity, 40))
            }, Ui.lp(-1, -2))
            return
        }

        // The field is recreated on every draw and seeded from query, so the last submitted search
        // stays in the box after a rebuild.
        val search = EditText(this).apply {
            setText(query)
            hint = getString(R.string.mt_search)
            setSingleLine()
            textSize = 15f
            setTextColor(Ui.c(this@MeetingActivity, R.color.ink))
            setHintTextColor(Ui.c(this@MeetingActivity, R.color.sub))
            background = Ui.round(Ui.c(this@MeetingActivity, R.color.card), Ui.dp(this@MeetingActivity, 16))
            setPadding(Ui.dp(this@MeetingActivity, 16), Ui.dp(this@MeetingActivity, 11),
                Ui.dp(this@MeetingActivity, 16), Ui.dp(this@MeetingActivity, 11))
            imeOptions = EditorInfo.IME_ACTION_SEARCH
            // Returning true consumes the editor action, so the IME does not also handle it.
            setOnEditorActionListener { v, _, _ -> query = v.text.toString().trim(); draw(); true }
        }
        box.addView(search, Ui.lp(-1, -2).apply { topMargin = Ui.dp(this@MeetingActivity, 6) })
        // 필터 칩: 누르면 검색어도 함께 반영한다
        val chips = listOf(getString(R.string.mt_all), getString(R.string.mt_week), getString(R.string.mt_in_notion))
        box.addView(flow(chips.mapIndexed { i, t ->
            chip(t, filter == i) {
                // draw recreates the field, so its text is read here, before redrawing, to keep
                // text the user typed but never submitted.
                query = search.text.toString().trim(); filter = i; draw()
            }
        }), Ui.lp(-1, -2).apply { topMargin = Ui.dp(this@MeetingActivity, 10) })

        // The filter runs first, then the search. With filter 1 and query "budget", only meetings
        // from the last seven days whose title, minutes or any transcript line contains "budget",
        // in any letter case, are kept. A blank query keeps everything the filter passed.
        val shown = list.filter {
            when (filter) {
                1 -> it.at >= weekMs
                2 -> MeetingNotes.notionUrl(this, it).isNotBlank()
                else -> true
            }
        }.filter {
            query.isBlank() || MeetingNotes.titleOf(it.minutes, it.title).contains(query, true) ||
                    it.minutes.contains(query, true) || it.lines.any { l -> l.text.contains(query, true) }
        }
        // This message is for "nothing matches"; the empty-store case returned earlier with its
        // own message.
        if (shown.isEmpty()) {
            box.addView(Ui.text(this, getString(R.string.mt_none_found), 15f,
                Ui.c(this, R.color.sub), false).apply { gravity = android.view.Gravity.CENTER
                setPadding(0, Ui.dp(this@MeetingActivity, 36), 0, Ui.dp(this@MeetingActivity, 36)) }, Ui.lp(-1, -2))
            return
        }
        val todayKey = dayKey(System.currentTimeMillis())
        // Yesterday's key is taken from exactly 24 hours before now.
        val yestKey = dayKey(System.currentTimeMillis() - 86400_000)
        // Day headers use the app's chosen language; row times use 24-hour ASCII digits.
        val dayFmt = java.text.SimpleDateFormat("M/d (E)", java.util.Locale.forLanguageTag(Lang.code(this)))
        val timeFmt = java.text.SimpleDateFormat("HH:mm", java.util.Locale.US)

        // groupBy keeps each day in the order its first meeting appears in list. Every meeting of
        // that day lands under one header, even if the list interleaves days.
        shown.groupBy { dayKey(it.at) }.forEach { (key, items) ->
            val head = when (key) {
                todayKey -> getString(R.string.mt_today)
                yestKey -> getString(R.string.mt_yesterday)
                else -> dayFmt.format(java.util.Date(items.first().at))
            }
            // The header is Today, Yesterday or the first item's formatted date, followed by the
            // group's item count.
            box.addView(Ui.text(this, "$head · ${getString(R.string.mt_count, items.size)}",
                13f, Ui.c(this, R.color.sub), true).apply {
                layoutParams = Ui.lp(-1, -2).apply {
                    topMargin = Ui.dp(this@MeetingActivity, 18)
                    bottomMargin = Ui.dp(this@MeetingActivity, 8)
                }
            })
            items.forEach { m ->
                val title = MeetingNotes.titleOf(m.minutes, m.title)
                val row = Ui.vbox(this).apply {
                    background = Ui.round(Ui.c(this@MeetingActivity, R.color.card), Ui.dp(this@MeetingActivity, 20))
                    setPadding(Ui.dp(this@MeetingActivity, 16), Ui.dp(this@MeetingActivity, 14),
                        Ui.dp(this@MeetingActivity, 16), Ui.dp(this@MeetingActivity, 14))
                    contentDescription = title
                    // Opening a meeting from the list always starts on the first tab.
                    setOnClickListener { openId = m.id; tabOf = 0; draw() }
                }
                row.addView(Ui.hbox(this).apply {
                    gravity = android.view.Gravity.CENTER_VERTICAL
                    addView(Ui.text(this@MeetingActivity, title, 17f,
                        Ui.c(this@MeetingActivity, R.color.ink), true).apply {
                        maxLines = 1; ellipsize = android.text.TextUtils.TruncateAt.END
                    }, Ui.lp(0, -2, 1f))
                    // 작업 중인 회의면 진행 표시, 아니면 화살표
                    if (MeetingWork.busy == m.id) addView(android.widget.ProgressBar(this@MeetingActivity),
                        Ui.lp(Ui.dp(this@MeetingActivity, 22), Ui.dp(this@MeetingActivity, 22)))
                    else addView(Ui.icon(this@MeetingActivity, R.drawable.ic5_caret_right,
                        Ui.c(this@MeetingActivity, R.color.sub)),
                        Ui.lp(Ui.dp(this@MeetingActivity, 16), Ui.dp(this@MeetingActivity, 16)))
                })
                // Second line: the start time as HH:mm, then the duration formatted by clock.
                row.addView(Ui.text(this, "${timeFmt.format(java.util.Date(m.at))} · ${MeetingNotes.clock(m.dur)}",
                    13f, Ui.c(this@MeetingActivity, R.color.sub), false).apply {
                    layoutParams = Ui.lp(-1, -2).apply { topMargin = Ui.dp(this@MeetingActivity, 3) }
                })
                // 태그 행: 화자 점·결정·할 일·Notion·재시도
                val chips = mutableListOf<TextView>()
                // Local helper that both styles a tag and appends it to chips. Call order
                // therefore sets chip order: speakers, decisions, to-dos, Notion, retry.
                fun tag(t: String) = Ui.text(this, t, 13f,
                    Ui.c(this@MeetingActivity, R.color.ink), false).apply {
                    setPadding(Ui.dp(this@MeetingActivity, 10), Ui.dp(this@MeetingActivity, 5),
                        Ui.dp(this@MeetingActivity, 10), Ui.dp(this@MeetingActivity, 5))
                    background = Ui.round(Ui.c(this@MeetingActivity, R.color.soft), Ui.dp(this@MeetingActivity, 12))
                }.also { chips.add(it) }
                val sps = MeetingNotes.speakers(m)
                if (sps.isNotEmpty()) {
                    val dots = android.text.SpannableStringBuilder()
                    // Up to six coloured dots are drawn, but the count after them uses the full
                    // speaker list, so seven speakers show six dots and the number 7. Each colour
                    // span covers only the dot character, not the space after it.
                    sps.take(6).forEach { sp ->
                        val start = dots.length
                        dots.append("● ")
                        dots.setSpan(android.text.style.ForegroundColorSpan(colorOf(sp)), start, start + 1,
                            android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                    dots.append(getString(R.string.mt_people, sps.size))
                    // tag accepts only a String, so the spannable dot text gets its own TextView
                    // with the same padding and background.
                    chips.add(TextView(this).apply {
                        textSize = 13f
                        setTextColor(Ui.c(this@MeetingActivity, R.color.ink))
                        text = dots
                        setPadding(Ui.dp(this@MeetingActivity, 10), Ui.dp(this@MeetingActivity, 5),
                            Ui.dp(this@MeetingActivity, 10), Ui.dp(this@MeetingActivity, 5))
                        background = Ui.round(Ui.c(this@MeetingActivity, R.color.soft), Ui.dp(this@MeetingActivity, 12))
                    })
                }
                // A decision or to-do tag appears only when the count returned by items is above
                // zero.
                MeetingNotes.items(m.minutes, MeetingNotes.DECIDED).takeIf { it > 0 }
                    ?.let { tag("${getString(R.string.mt_stat_decide)} $it") }
                MeetingNotes.items(m.minutes, MeetingNotes.TODO).takeIf { it > 0 }
                    ?.let { tag("${getString(R.string.mt_stat_todo)} $it") }
                if (MeetingNotes.notionUrl(this@MeetingActivity, m).isNotBlank()) tag("📓 Notion")
                // 전사된 줄이 없고 작업 중도 아니면 재시도 태그를 단다
                if (m.lines.isEmpty() && MeetingWork.busy != m.id)
                    // This tag has no click handler. Tapping the row opens the detail, where the
                    // retry button is.
                    tag(getString(R.string.mt_retry))
                // Tags wrap with a 6 dp gap. A meeting with no tags gets no tag row at all.
                if (chips.isNotEmpty()) row.addView(flow(chips, 6).also {
                    it.layoutParams = Ui.lp(-1, -2).apply { topMargin = Ui.dp(this@MeetingActivity, 10) }
                })
                box.addView(row, Ui.lp(-1, -2).apply { bottomMargin = Ui.dp(this@MeetingActivity, 8) })
            }
        }
    }

    /**
     * Builds the detail header line as "M/d(E) HH:mm" in the app language, then the duration. A "👥
     * n" part is added only when the meeting has at least one speaker.
     */
    private fun meta(m: MeetingNotes.Meeting): String {
        val dt = java.text.SimpleDateFormat("M/d(E) HH:mm", java.util.Locale.forLanguageTag(Lang.code(this)))
            .format(java.util.Date(m.at))
        val sp = MeetingNotes.speakers(m).size
        return "$dt · ${MeetingNotes.clock(m.dur)}" + if (sp > 0) " · 👥 $sp" else ""
    }

    /** 백그라운드 작업 상태를 한 줄로 보여 준다 */
    private fun status() {
        // The return inside ifBlank leaves status itself, so no row is added when there is no
        // message.
        val msg = MeetingWork.status.ifBlank { return }
        val row = Ui.hbox(this).apply {
            background = Ui.round(Ui.c(this@MeetingActivity, R.color.soft), Ui.dp(this@MeetingActivity, 16))
            setPadding(Ui.dp(this@MeetingActivity, 12), Ui.dp(this@MeetingActivity, 10),
                Ui.dp(this@MeetingActivity, 12), Ui.dp(this@MeetingActivity, 10))
        }
        // The spinner shows whenever any job is running, even one for a different meeting.
        if (MeetingWork.busy != null) row.addView(android.widget.ProgressBar(this),
            Ui.lp(Ui.dp(this, 22), Ui.dp(this, 22)).apply { marginEnd = Ui.dp(this@MeetingActivity, 10) })
        row.addView(Ui.text(this, msg, 14f, Ui.c(this, R.color.ink), false), Ui.lp(0, -2, 1f))
        box.addView(row, Ui.lp(-1, -2).apply { bottomMargin = Ui.dp(this@MeetingActivity, 12) })
    }

    /**
     * Detail view for one meeting, built from the copy loaded in draw. The body below the header
     * depends on tabOf.
     */
    private fun detail(m: MeetingNotes.Meeting) {
        // 상단: 뒤로 · 제목 · 메타
        box.addView(Ui.hbox(this).apply {
            gravity = android.view.Gravity.CENTER_VERTICAL
            addView(Ui.icon(this@MeetingActivity, R.drawable.ic5_arrow_left, Ui.c(this@MeetingActivity, R.color.ink)).apply {
                background = Ui.round(Ui.c(this@MeetingActivity, R.color.card), Ui.dp(this@MeetingActivity, 18))
                setPadding(Ui.dp(this@MeetingActivity, 9), Ui.dp(this@MeetingActivity, 9),
                    Ui.dp(this@MeetingActivity, 9), Ui.dp(this@MeetingActivity, 9))
                // Clearing openId and redrawing returns to the list, the same as the back key.
                setOnClickListener { openId = null; draw() }
                contentDescription = getString(R.string.l_close)
            }, Ui.lp(Ui.dp(this@MeetingActivity, 36), Ui.dp(this@MeetingActivity, 36)).apply {
                marginEnd = Ui.dp(this@MeetingActivity, 12)
            })
            // The heading comes from titleOf, fed both the minutes and the stored title, and wraps
            // to at most two lines.
            addView(Ui.text(this@MeetingActivity, MeetingNotes.titleOf(m.minutes, m.title), 20f,
                Ui.c(this@MeetingActivity, R.color.ink), true).apply { maxLines = 2 }, Ui.lp(0, -2, 1f))
        })
        box.addView(Ui.text(this, meta(m), 13f, Ui.c(this, R.color.sub), false).apply {
            setPadding(0, Ui.dp(this@MeetingActivity, 6), 0, Ui.dp(this@MeetingActivity, 12))
        })
        status()
        // True only when the running job belongs to this meeting. It hides retry and resummarize
        // so a second run is not started from this screen.
        val busyHere = MeetingWork.busy == m.id

        // A meeting with no transcript lines gets no stats and no tabs. It shows only retry, which
        // is hidden while busy, and delete.
        if (m.lines.isEmpty()) {
            // 전사된 줄이 없으면 다시 돌리는 버튼과 삭제만 둔다
            if (!busyHere) box.addView(bigBtn(getString(R.string.mt_retry), Ui.c(this, R.color.brand), 0xFFFFFFFF.toInt()) {
                // Starts processing, then redraws at once so the status row reflects the new job.
                MeetingWork.run(this, m.id)
                draw()
            }, Ui.lp(-1, Ui.dp(this, 50)))
            deleteBtn(m); return
        }
        // 상단 통계 4칸
        box.addView(Ui.hbox(this).apply {
            tile(this, getString(R.string.mt_stat_len), MeetingNotes.clock(m.dur), true)
            tile(this, getString(R.string.mt_speakers), MeetingNotes.speakers(m).size.toString(), false)
            tile(this, getString(R.string.mt_stat_decide), MeetingNotes.items(m.minutes, MeetingNotes.DECIDED).toString(), false)
            tile(this, getString(R.string.mt_stat_todo), MeetingNotes.items(m.minutes, MeetingNotes.TODO).toString(), false)
        }, Ui.lp(-1, -2).apply { bottomMargin = Ui.dp(this@MeetingActivity, 12) })

        // 3탭
        box.addView(Ui.hbox(this).apply {
            // Tab strip with three equal-weight labels; the active one is ink-coloured on a soft
            // pill.
            background = Ui.round(Ui.c(this@MeetingActivity, R.color.card), Ui.dp(this@MeetingActivity, 22))
            setPadding(Ui.dp(this@MeetingActivity, 4), Ui.dp(this@MeetingActivity, 4),
                Ui.dp(this@MeetingActivity, 4), Ui.dp(this@MeetingActivity, 4))
            listOf(getString(R.string.mt_title), getString(R.string.mt_tab_script), getString(R.string.mt_speakers)).forEachIndexed { i, t ->
                addView(Ui.text(this@MeetingActivity, t, 15f,
                    Ui.c(this@MeetingActivity, if (i == tabOf) R.color.ink else R.color.sub), true).apply {
                    gravity = android.view.Gravity.CENTER
                    if (i == tabOf) background = Ui.round(Ui.c(this@MeetingActivity, R.color.soft), Ui.dp(this@MeetingActivity, 18))
                    contentDescription = t
                    // Tapping the active tab does nothing; tapping another stores its index and
                    // rebuilds.
                    setOnClickListener { if (tabOf != i) { tabOf = i; draw() } }
                }, Ui.lp(0, Ui.dp(this@MeetingActivity, 40), 1f))
            }
        }, Ui.lp(-1, -2).apply { bottomMargin = Ui.dp(this@MeetingActivity, 12) })

        // 0 shows the minutes, 1 the transcript, and any other value the speaker share.
        when (tabOf) {
            0 -> {
                val url = MeetingNotes.notionUrl(this, m)
                val tools = mutableListOf<TextView>()
                // Notion에 이미 있으면 그 페이지를 바로 연다
                if (url.isNotBlank()) tools.add(action("📓 ${getString(R.string.mt_nc_open)}", primary = true) {
                    // runCatching swallows failures, such as no app on the device being able to
                    // open the link.
                    runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
                })
                // Saving is offered only when minutes exist. It is the primary action only until a
                // Notion link exists.
                if (m.minutes.isNotBlank()) tools.add(action("📓 ${getString(R.string.mt_notion)}", primary = url.isBlank()) {
                    saveNotion(m)
                })
                tools.add(action("⧉ ${getString(R.string.mt_copy)}") {
                    // Copies the MeetingNotes.markdown output, not the text shown on screen.
                    copy(MeetingNotes.markdown(this, m))
                })
                if (!busyHere) tools.add(action("↻ ${getString(R.string.mt_resummarize)}") {
                    // Passes true to MeetingWork.run, then redraws so the job shows at once.
                    MeetingWork.run(this, m.id, true)
                    draw()
                })
                tools.add(action("⚙ ${getString(R.string.mt_nc_settings)}") { notionDialog() })
                box.addView(flow(tools), Ui.lp(-1, -2).apply { bottomMargin = Ui.dp(this@MeetingActivity, 12) })
                val sections = MeetingNotes.sections(m.minutes)
                // 섹션으로 나뉘지 않으면 요약 원문을 그대로 보여 준다
                if (sections.isEmpty() && m.minutes.isNotBlank()) {
                    // When the minutes have no recognised sections, the whole text goes through md
                    // into a single selectable card.
                    box.addView(android.widget.TextView(this@MeetingActivity).apply {
                        text = md(m.minutes)
                        textSize = 15f
                        setTextColor(Ui.c(this@MeetingActivity, R.color.ink))
                        setLineSpacing(0f, 1.25f)
                        setTextIsSelectable(true)
                        background = Ui.round(Ui.c(this@MeetingActivity, R.color.card), Ui.dp(this@MeetingActivity, 20))
                        setPadding(Ui.dp(this@MeetingActivity, 16), Ui.dp(this@MeetingActivity, 14),
                            Ui.dp(this@MeetingActivity, 16), Ui.dp(this@MeetingActivity, 14))
                    }, Ui.lp(-1, -2).apply { bottomMargin = Ui.dp(this@MeetingActivity, 10) })
                }
                // Each section becomes a card with heading k and body v, rendered through md.
                sections.forEach { (k, v) ->
                    // 결정·할 일 섹션만 강조색을 입힌다
                    val accent = listOf(MeetingNotes.DECIDED, MeetingNotes.TODO).any { it.containsMatchIn(k) }
                    box.addView(Ui.vbox(this).apply {
                        background = Ui.round(Ui.c(this@MeetingActivity, R.color.card), Ui.dp(this@MeetingActivity, 20))
                        setPadding(Ui.dp(this@MeetingActivity, 16), Ui.dp(this@MeetingActivity, 14),
                            Ui.dp(this@MeetingActivity, 16), Ui.dp(this@MeetingActivity, 14))
                        addView(Ui.text(this@MeetingActivity, k, 13f,
                            Ui.c(this@MeetingActivity, if (accent) R.color.brand else R.color.sub), true))
                        addView(android.widget.TextView(this@MeetingActivity).apply {
                            text = md(v)
                            textSize = 15f
                            setTextColor(Ui.c(this@MeetingActivity, R.color.ink))
                            setLineSpacing(0f, 1.3f)
                            setTextIsSelectable(true)
                        }, Ui.lp(-1, -2).apply { topMargin = Ui.dp(this@MeetingActivity, 6) })
                    }, Ui.lp(-1, -2).apply { bottomMargin = Ui.dp(this@MeetingActivity, 10) })
                }
            }
            // One row per transcript line, in stored order, with a coloured rail on its left.
            1 -> m.lines.forEach { l ->
                val lineRow = Ui.vbox(this).apply {
                    setPadding(Ui.dp(this@MeetingActivity, 12), Ui.dp(this@MeetingActivity, 8),
                        Ui.dp(this@MeetingActivity, 4), Ui.dp(this@MeetingActivity, 8))
                    addView(android.widget.TextView(this@MeetingActivity).apply {
                        textSize = 13f; setTextColor(Ui.c(this@MeetingActivity, R.color.sub))
                        val name = android.text.SpannableStringBuilder(label(m, l.sp))
                        name.setSpan(android.text.style.ForegroundColorSpan(colorOf(l.sp)),
                            0, name.length, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        name.setSpan(android.text.style.StyleSpan(android.graphics.Typeface.BOLD),
                            0, name.length, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        // The colour and bold spans are exclusive at both ends and set before this
                        // append, so the appended start time stays plain grey.
                        name.append("  ${MeetingNotes.clock(l.start)}")
                        text = name
                        setOnClickListener { renameDialog(m, l.sp) }   // 누르면 이름 바꾸기
                    })
                    addView(Ui.text(this@MeetingActivity, l.text, 15f, Ui.c(this@MeetingActivity, R.color.ink), false).apply {
                        setTextIsSelectable(true); setPadding(0, Ui.dp(this@MeetingActivity, 2), 0, 0)
                    })
                }
                // 화자 색선을 왼쪽에 둔다
                val wrap = Ui.hbox(this@MeetingActivity).apply { gravity = android.view.Gravity.TOP }
                val rail = android.view.View(this@MeetingActivity).apply {
                    background = Ui.round(colorOf(l.sp), Ui.dp(this@MeetingActivity, 2))
                }
                // The rail is 3 dp wide with match-parent height, so it stretches with the text
                // beside it.
                wrap.addView(rail, Ui.lp(Ui.dp(this@MeetingActivity, 3), -1))
                wrap.addView(lineRow, Ui.lp(0, -2, 1f))
                box.addView(wrap, Ui.lp(-1, -2).apply { bottomMargin = Ui.dp(this@MeetingActivity, 4) })
            }
            else -> {
                // share maps each speaker key to a pair: speaking time first, line count second.
                val share = MeetingNotes.share(m)
                // The total is at least 1.0, so a share that sums to zero gives 0% instead of
                // dividing by zero.
                val total = share.values.sumOf { it.first }.coerceAtLeast(1.0)
                MeetingNotes.speakers(m).forEach { sp ->
                    val sec = share[sp]?.first ?: 0.0
                    // Integer percent, truncated. Speakers with 90 and 30 out of 120 get 75% and
                    // 25%. Three equal shares get 33% each, which sums to 99.
                    val pct = (100 * sec / total).toInt()
                    // 카드 전체를 누르면 이름을 바꾼다
                    box.addView(Ui.vbox(this).apply {
                        background = Ui.round(Ui.c(this@MeetingActivity, R.color.card), Ui.dp(this@MeetingActivity, 20))
                        setPadding(Ui.dp(this@MeetingActivity, 16), Ui.dp(this@MeetingActivity, 14),
                            Ui.dp(this@MeetingActivity, 16), Ui.dp(this@MeetingActivity, 14))
                        // The whole card opens the rename dialog for this speaker key.
                        setOnClickListener { renameDialog(m, sp) }
                        contentDescription = label(m, sp)
                        addView(Ui.hbox(this@MeetingActivity).apply {
                            gravity = android.view.Gravity.CENTER_VERTICAL
                            addView(android.view.View(this@MeetingActivity).apply {
                                background = Ui.round(colorOf(sp), Ui.dp(this@MeetingActivity, 6))
                            }, Ui.lp(Ui.dp(this@MeetingActivity, 12), Ui.dp(this@MeetingActivity, 12)).apply {
                                marginEnd = Ui.dp(this@MeetingActivity, 10)
                            })
                            addView(Ui.text(this@MeetingActivity, label(m, sp), 16f,
                                Ui.c(this@MeetingActivity, R.color.ink), true), Ui.lp(0, -2, 1f))
                            addView(Ui.text(this@MeetingActivity,
                                MeetingNotes.clock(sec) + " · $pct%", 14f,
                                Ui.c(this@MeetingActivity, R.color.sub), false))
                        })
                        addView(Ui.hbox(this@MeetingActivity).apply {
                            background = Ui.round(Ui.c(this@MeetingActivity, R.color.soft),
                                Ui.dp(this@MeetingActivity, 4))
                            addView(android.view.View(this@MeetingActivity).apply {
                                background = Ui.round(colorOf(sp), Ui.dp(this@MeetingActivity, 4))
                            }, Ui.lp(0, Ui.dp(this@MeetingActivity, 8), pct.coerceAtLeast(1).toFloat()))
                            addView(android.view.View(this@MeetingActivity),
                                Ui.lp(0, Ui.dp(this@MeetingActivity, 8), (100 - pct).coerceAtLeast(0).toFloat()))
                        }, Ui.lp(-1, -2).apply { topMargin = Ui.dp(this@MeetingActivity, 10) })
                        // Line count comes from the pair's second value, and is 0 when the speaker
                        // is missing from share.
                        addView(Ui.text(this@MeetingActivity,
                            getString(R.string.mt_count_lines, share[sp]?.second ?: 0),
                            12f, Ui.c(this@MeetingActivity, R.color.sub), false).apply {
                            layoutParams = Ui.lp(-1, -2).apply { topMargin = Ui.dp(this@MeetingActivity, 6) }
                        })
                    }, Ui.lp(-1, -2).apply { bottomMargin = Ui.dp(this@MeetingActivity, 8) })
                }
            }
        }
        // Delete is appended at the bottom of every tab.
        deleteBtn(m)
    }

    /** 상세 화면의 액션 버튼; primary면 진한 배경 */
    private fun action(t: String, primary: Boolean = false, f: () -> Unit): TextView =
        Ui.text(this, t, 14f, Ui.c(this, if (primary) R.color.bg else R.color.ink), true).apply {
            setPadding(Ui.dp(this@MeetingActivity, 14), Ui.dp(this@MeetingActivity, 9),
                Ui.dp(this@MeetingActivity, 14), Ui.dp(this@MeetingActivity, 9))
            // Primary actions swap colours: bg-coloured text on an ink fill. Others use ink text
            // on the card colour.
            background = Ui.round(Ui.c(this@MeetingActivity, if (primary) R.color.ink else R.color.card),
                Ui.dp(this@MeetingActivity, 18))
            setOnClickListener { f() }
        }

    /**
     * Checks the stored Notion settings, not the meeting. Any mode other than "new" needs a link
     * that looksNotion accepts; otherwise the user is sent to the settings dialog. When the check
     * passes, the formatted mt_notion_ask text with title and id goes to ask, which closes this
     * screen.
     */
    private fun saveNotion(m: MeetingNotes.Meeting) {
        val cfg = MeetingNotes.notionCfg(this)
        // 새 페이지가 아니면 유효한 Notion 주소가 있어야 한다
        if (cfg.mode != "new" && !MeetingNotes.looksNotion(cfg.url)) {
            toast(getString(R.string.mt_nc_need_url))
            // Returning notionDialog() just returns Unit after the dialog is opened.
            return notionDialog()
        }
        ask(getString(R.string.mt_notion_ask, MeetingNotes.titleOf(m.minutes, m.title), m.id))
    }

    /**
     * Notion 저장 설정 — 생성 위치·주소·스크립트 동봉·자동 저장을 정한다.
     */
    private fun notionDialog() {
        // The dialog writes only on Save. Cancel leaves the stored config as it was.
        val cfg = MeetingNotes.notionCfg(this)
        val col = Ui.vbox(this).apply {
            setPadding(Ui.dp(this@MeetingActivity, 22), Ui.dp(this@MeetingActivity, 6),
                Ui.dp(this@MeetingActivity, 22), 0)
        }
        col.addView(Ui.text(this, getString(R.string.mt_nc_where), 13f,
            Ui.c(this, R.color.sub), true).apply { setPadding(0, Ui.dp(this@MeetingActivity, 6), 0, Ui.dp(this@MeetingActivity, 4)) })
        val modes = listOf("new" to R.string.mt_nc_new,
            "under" to R.string.mt_nc_under,
            "db" to R.string.mt_nc_db)
        val radio = android.widget.RadioGroup(this)
        modes.forEachIndexed { i, (_, label) ->
            radio.addView(android.widget.RadioButton(this).apply {
                // 선택된 방식은 100부터 매긴 id로 되찾는다
                id = 100 + i
                setText(getString(label)); textSize = 15f
                // If the stored mode matches none of the three, every button stays unchecked.
                isChecked = cfg.mode == modes[i].first
            })
        }
        col.addView(radio)
        val url = EditText(this).apply {
            setText(cfg.url); hint = getString(R.string.mt_nc_url_hint)
            setSingleLine(); textSize = 14f
            inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_URI
        }
        col.addView(url, Ui.lp(-1, -2))
        // 새 페이지 모드에서는 주소 입력칸을 숨긴다
        fun syncUrl() {
            // Id 100 is the first entry, "new", which needs no link.
            url.visibility = if (radio.checkedRadioButtonId == 100) View.GONE else View.VISIBLE
        }
        radio.setOnCheckedChangeListener { _, _ -> syncUrl() }
        // Run once up front so the field matches the initial selection.
        syncUrl()
        val transcript = CheckBox(this).apply {
            text = getString(R.string.mt_nc_transcript); textSize = 15f; isChecked = cfg.transcript
        }
        val auto = CheckBox(this).apply {
            text = getString(R.string.mt_nc_auto); textSize = 15f; isChecked = cfg.auto
        }
        col.addView(transcript)
        col.addView(auto)
        AlertDialog.Builder(this).setTitle(getString(R.string.mt_nc_title))
            .setView(android.widget.ScrollView(this).apply { addView(col) })
            .setPositiveButton(getString(R.string.mt_save)) { _, _ ->
                val mode = modes[(radio.checkedRadioButtonId - 100).coerceIn(0, 2)].first
                // With nothing checked, checkedRadioButtonId is -1. That gives -101, which
                // coerceIn clamps to 0, so the mode becomes "new". Ids 101 and 102 map to "under"
                // and "db".
                val u = url.text.toString().trim()
                // 주소가 맞지 않으면 새 페이지 모드로 저장하고 알린다
                MeetingNotes.saveNotionCfg(this, MeetingNotes.NotionCfg(
                    if (mode != "new" && !MeetingNotes.looksNotion(u)) "new" else mode,
                    u, transcript.isChecked, auto.isChecked))
                // The typed link is stored even when the mode falls back to "new", so it reappears
                // in the field next time.
                if (mode != "new" && !MeetingNotes.looksNotion(u))
                    toast(getString(R.string.mt_nc_need_url))
                // Redraws so actions that depend on the settings reflect the new config.
                draw()
            }
            .setNegativeButton(getString(R.string.b_cancel), null).show()
    }

    /** 화자 라벨을 한곳에서 만든다(이름이 없으면 mt_speaker 문구) */
    private fun label(m: MeetingNotes.Meeting, sp: String) =
        MeetingNotes.nameOf(m, sp) { getString(R.string.mt_speaker, it) }

    /**
     * minutes(간이 마크다운)를 제목·체크박스·글머리표 스팬으로 바꾼다.
     */
    private fun md(src: String): CharSequence {
        // Works line by line and skips blank lines. Each output line ends in "\n", and its spans
        // cover that newline too. "## Decided" becomes "\nDecided" in bold at 1.1×, where the
        // extra newline adds a gap, and "  - [x] ship **now**" becomes "☑ ship now".
        val out = android.text.SpannableStringBuilder()
        src.lines().filter { it.isNotBlank() }.forEach { ln ->
            val (t, size, bold) = when {
                // Headings count only at column 0, while list markers are matched after trimStart
                // so indented items still work. The checkbox prefixes are tested before the plain
                // "- " bullet; otherwise "- [ ] x" would become "• [ ] x".
                ln.startsWith("# ") -> Triple(ln.removePrefix("# "), 1.3f, true)
                ln.startsWith("## ") -> Triple("\n" + ln.removePrefix("## "), 1.1f, true)
                ln.trimStart().startsWith("- [ ] ") -> Triple("☐ " + ln.trimStart().removePrefix("- [ ] "), 1f, false)
                ln.trimStart().startsWith("- [x] ") -> Triple("☑ " + ln.trimStart().removePrefix("- [x] "), 1f, false)
                ln.trimStart().startsWith("- ") -> Triple("• " + ln.trimStart().removePrefix("- "), 1f, false)
                else -> Triple(ln, 1f, false)
            }
            // 굵게 표식(**)은 지운다
            val body = t.replace("**", "")
            val start = out.length
            out.append(body).append("\n")
            if (bold) out.setSpan(android.text.style.StyleSpan(android.graphics.Typeface.BOLD), start, out.length, 33)
            if (size != 1f) out.setSpan(android.text.style.RelativeSizeSpan(size), start, out.length, 33)
        }
        // trim removes the final newline and the leading one that a first "## " line adds.
        return out.trim()
    }

    /**
     * Plain grey text at the bottom of a detail view. Deletion always goes through a confirmation
     * dialog.
     */
    private fun deleteBtn(m: MeetingNotes.Meeting) {
        box.addView(Ui.text(this, getString(R.string.mt_delete), 14f, Ui.c(this, R.color.sub), false).apply {
            gravity = android.view.Gravity.CENTER
            setPadding(0, Ui.dp(this@MeetingActivity, 24), 0, Ui.dp(this@MeetingActivity, 8))
            setOnClickListener {
                AlertDialog.Builder(this@MeetingActivity)
                    .setMessage(getString(R.string.mt_delete_q))
                    .setPositiveButton(getString(R.string.mt_delete)) { _, _ ->
                        MeetingNotes.delete(this@MeetingActivity, m.id)
                        // After deletion the screen returns to the list.
                        openId = null; draw()
                    }
                    .setNegativeButton(getString(R.string.b_cancel), null).show()
            }
        }, Ui.lp(-1, -2))
    }

    /**
     * 화자 이름 변경. 요약이 이미 있으면 안내 토스트를 띄운다.
     */
    private fun renameDialog(m: MeetingNotes.Meeting, sp: String) {
        // Prefilled with the current custom name, or left empty. The hint shows the default label
        // built from the raw key.
        val et = EditText(this).apply { setText(m.names[sp] ?: ""); hint = getString(R.string.mt_speaker, sp); setSingleLine() }
        val host = android.widget.FrameLayout(this).apply { setPadding(Ui.dp(context, 20), Ui.dp(context, 8), Ui.dp(context, 20), 0); addView(et) }
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.mt_rename)).setView(host)
            .setPositiveButton(getString(R.string.mt_save)) { _, _ ->
                MeetingNotes.rename(this, m.id, sp, et.text.toString()); draw()
                // m is the copy captured when the dialog opened, so the hint depends on whether
                // minutes existed then. draw has already reloaded the meeting by this point.
                if (m.minutes.isNotBlank()) toast(getString(R.string.mt_rename_hint))
            }
            .setNegativeButton(getString(R.string.b_cancel), null).show()
    }

    // ───────────────────────── 동작 ─────────────────────────

    private fun startRec() {
        // A failure to start is reported with its message, or an empty toast text if it has none.
        runCatching { MeetingRecService.start(this) }.onFailure { toast(it.message ?: "") }
        // The redraw runs after 400 ms even on failure. draw reads MeetingRecService.running, so
        // the card switches to the timer once the service reports it is running.
        main.postDelayed({ draw() }, 400)
    }

    private fun askMicThenStart() {
        // If the permission is already granted, recording starts at once. Otherwise mic asks for
        // it, and its callback starts recording.
        if (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
            == android.content.pm.PackageManager.PERMISSION_GRANTED) startRec() else mic.launch(
            android.Manifest.permission.RECORD_AUDIO)
        // On API 33 and later, notification permission is requested separately with request code
        // 44. Recording does not wait for that answer.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU
            && checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
            != android.content.pm.PackageManager.PERMISSION_GRANTED
        ) requestPermissions(arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), 44)
    }

    private fun importFile(u: Uri) {
        // The current time in ms is the meeting id and the file suffix. It is parsed back with
        // toLong for the default title.
        val id = System.currentTimeMillis().toString()
        val ctx: Context = this
        // The file copy and duration probe run on a plain background thread. Only their results
        // are posted back to main.
        Thread {
            runCatching {
                // 원본 이름에서 확장자를 가져오고, 모르는 확장자면 m4a로 둔다
                fun fromName(n: String) = n.substringAfterLast('.', "").lowercase()
                // file: URIs use their last path segment. Other URIs query DISPLAY_NAME, and any
                // failure in that query leaves the name null.
                val name = if (u.scheme == "file") u.lastPathSegment else runCatching {
                    ctx.contentResolver.query(u, arrayOf(android.provider.OpenableColumns.DISPLAY_NAME), null, null, null)
                        ?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
                }.getOrNull()
                // "Weekly.MP3" gives "mp3". "notes" has no dot and gives "", and "clip.mkv" is not
                // in the set, so both fall back to "m4a".
                val ext = fromName(name.orEmpty()).takeIf { it in setOf("m4a", "mp4", "mp3", "wav", "ogg", "oga", "webm", "flac", "aac", "mpeg") } ?: "m4a"
                // The copy is written as m_<id>.<ext> under MeetingNotes.dir. A null input stream
                // throws, which ends in the failure toast.
                val out = java.io.File(MeetingNotes.dir(ctx), "m_$id.$ext")
                (ctx.contentResolver.openInputStream(u) ?: error("open")).use { ins -> out.outputStream().use { ins.copyTo(it) } }
                val dur = MeetingNotes.durOf(out)
                // "Weekly.MP3" becomes the title "Weekly". With no usable name the base is blank,
                // and defaultTitle builds a title from the id's time.
                val base = name.orEmpty().substringBeforeLast('.')
                val title = base.ifBlank { MeetingWork.defaultTitle(ctx, id.toLong()) }
                // 메인 스레드에서 회의를 등록하고 상세를 연다
                main.post {
                    // The import is registered through the same afterStop path a finished
                    // recording takes, with the file name passed as the title.
                    MeetingWork.afterStop(ctx, id, dur, title)
                    openId = id; draw()
                }
            }.onFailure {
                // Any exception in the block, including one during the copy, is shown through
                // mt_st_fail with its message.
                main.post { toast(getString(R.string.mt_st_fail, it.message ?: "")) }
            }
        }.start()
    }

    // ───────────────────────── 조각 ─────────────────────────

    /** 좁은 폭에서 밀리지 않도록 줄바꿈되는 칩 줄 */
    private fun flow(cells: List<View>, gapDp: Int = 8): LinearLayout {
        // Greedy wrapping. Cells are measured unconstrained and appended while the row's running
        // width stays within the screen width minus 40 dp; each cell counts its own width plus the
        // gap. With max 1000 px and three 400 px cells plus a 24 px gap, the first two fit at 848
        // px and the third starts a new row.
        val root = Ui.vbox(this)
        var row = Ui.hbox(this)
        val max = resources.displayMetrics.widthPixels - Ui.dp(this, 40)
        var w = 0
        cells.forEach { c ->
            c.measure(0, 0)
            val cw = c.measuredWidth + Ui.dp(this, gapDp)
            // A new row opens only when the current one already holds something. A cell wider than
            // max therefore still goes alone into its own row instead of producing an empty one.
            if (w > 0 && w + cw > max) {
                root.addView(row, Ui.lp(-2, -2).apply { bottomMargin = Ui.dp(this@MeetingActivity, gapDp) })
                row = Ui.hbox(this); w = 0
            }
            row.addView(c, Ui.lp(-2, -2).apply { marginEnd = Ui.dp(this@MeetingActivity, gapDp) })
            w += cw
        }
        // The last row is always added: it may hold a single cell, or nothing if cells was empty.
        root.addView(row)
        return root
    }

    /**
     * A selected chip uses the brand fill with white text; the others use ink text on the soft
     * colour.
     */
    private fun chip(t: String, on: Boolean, f: () -> Unit): TextView = Ui.text(this, t, 14f,
        if (on) 0xFFFFFFFF.toInt() else Ui.c(this, R.color.ink), true).apply {
        setPadding(Ui.dp(this@MeetingActivity, 14), Ui.dp(this@MeetingActivity, 9),
            Ui.dp(this@MeetingActivity, 14), Ui.dp(this@MeetingActivity, 9))
        background = Ui.round(Ui.c(this@MeetingActivity, if (on) R.color.brand else R.color.soft),
            Ui.dp(this@MeetingActivity, 18))
        setOnClickListener { f() }
    }

    /**
     * Zero width with weight 1 splits the row evenly among the tiles, and every tile but the first
     * gets an 8 dp start margin. contentDescription joins label and value, so a screen reader
     * reads the pair as one item.
     */
    private fun tile(row: LinearLayout, label: String, value: String, first: Boolean) {
        row.addView(Ui.vbox(this).apply {
            background = Ui.round(Ui.c(this@MeetingActivity, R.color.card), Ui.dp(this@MeetingActivity, 18))
            setPadding(Ui.dp(this@MeetingActivity, 14), Ui.dp(this@MeetingActivity, 10),
                Ui.dp(this@MeetingActivity, 14), Ui.dp(this@MeetingActivity, 10))
            contentDescription = "$label $value"
            addView(Ui.text(this@MeetingActivity, label, 12f, Ui.c(this@MeetingActivity, R.color.sub), false))
            addView(Ui.text(this@MeetingActivity, value, 20f, Ui.c(this@MeetingActivity, R.color.ink), true))
        }, Ui.lp(0, -2, 1f).apply { if (!first) marginStart = Ui.dp(this@MeetingActivity, 8) })
    }

    /** 큰 액션 버튼 */
    private fun bigBtn(t: String, fill: Int, fg: Int, f: () -> Unit): TextView = Ui.text(this, t, 16f, fg, true).apply {
        // Height comes from the layout params the callers pass: 56, 46 or 50 dp.
        gravity = android.view.Gravity.CENTER
        background = Ui.round(fill, Ui.dp(this@MeetingActivity, 16))
        setOnClickListener { f() }
    }

    private fun toast(s: String) = android.widget.Toast.makeText(this, s, android.widget.Toast.LENGTH_SHORT).show()

    private fun copy(s: String) {
        val cm = getSystemService(Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
        // The clip is a plain-text copy labelled "minutes". A confirmation toast follows.
        cm.setPrimaryClip(android.content.ClipData.newPlainText("minutes", s))
        toast(getString(R.string.mt_copied))
    }

    /**
     * 본창에 do_ask로 질문을 넘기고 이 화면은 닫는다.
     */
    private fun ask(q: String) {
        // CLEAR_TOP with SINGLE_TOP brings an existing instance of the main activity forward and
        // delivers the extra to it instead of stacking a new copy. finish then removes this
        // screen.
        startActivity(Trusted.main(this)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .putExtra("do_ask", q))
        finish()
    }
}
