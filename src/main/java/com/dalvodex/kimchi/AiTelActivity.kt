/*
 * Builds the AI phone settings screen entirely in code: onCreate sets up a screen-capture-blocked
 * window with a scrolling column, and every onResume empties and refills that column through
 * draw(). draw() stacks cards for the header, features, connection form, account status, tests,
 * records, call guide and answer mode. It picks which cards to show from the key, account ID and
 * 070 number read through AiTel. Network work runs on plain threads and posts results back with
 * runOnUiThread, checking isFinishing before touching views. The two private click classes at the
 * end call back into sp, stamp() and draw(), so those members are not private.
 */
package com.dalvodex.kimchi

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray

/**
 * 'AI 전화' 관리 화면.
 *
 * 한국AI통신 API 키 / 계정 ID / 070 번호 / 에이전트 ID 를 이 폰에 저장하고,
 * 계정 상태와 이번 청구 주기 사용량, 시험 전화, 응답 모드 안내를 보여 준다.
 */
class AiTelActivity : AppCompatActivity() {

    /**
     * Holds the last test number and the saved test result lines; lazy so the file is opened only
     * once the activity has a context. TestCallClick reads and writes it too.
     */
    val sp: SharedPreferences by lazy { getSharedPreferences("kimchi_prefs", MODE_PRIVATE) }
    /**
     * Root column inside the ScrollView. draw() clears and refills it, so it must be assigned here
     * before the first onResume.
     */
    private lateinit var box: LinearLayout

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        // 화면 캡처·녹화를 막는다.
        window.setFlags(
            android.view.WindowManager.LayoutParams.FLAG_SECURE,
            android.view.WindowManager.LayoutParams.FLAG_SECURE)
        val ctx: Context = this
        // The 40dp bottom padding leaves room below the last card when scrolled to the end.
        box = Ui.vbox(ctx).apply {
            setPadding(Ui.dp(ctx, 18), Ui.dp(ctx, 12), Ui.dp(ctx, 18), Ui.dp(ctx, 40))
        }
        val sc = ScrollView(ctx).apply {
            addView(box)
            setBackgroundColor(Ui.c(ctx, R.color.bg))
            // Keeps the scrolled content clear of the system bars.
            fitsSystemWindows = true
        }
        setContentView(sc)
    }

    /**
     * Redrawing here picks up changes made in the link, guide or history screens. Once linked, the
     * inbound-call check is scheduled (KEEP, so repeats are harmless).
     */
    override fun onResume() { super.onResume(); draw(); AiTel.scheduleInbound(this) }

    /**
     * Every section of the screen is one of these rounded 20dp panels with 16dp padding on all
     * sides.
     */
    private fun card(): LinearLayout {
        val ctx: Context = this
        return Ui.vbox(ctx).apply {
            background = Ui.round(Ui.c(ctx, R.color.card), Ui.dp(ctx, 20))
            setPadding(Ui.dp(ctx, 16), Ui.dp(ctx, 16), Ui.dp(ctx, 16), Ui.dp(ctx, 16))
        }
    }

    /**
     * Adds a bold 17sp heading with a 10dp gap below it, always as the card's next child.
     */
    private fun title(card: LinearLayout, t: String) {
        val ctx: Context = this
        card.addView(Ui.text(ctx, t, 17f, Ui.c(ctx, R.color.ink), true),
            Ui.lp(-1, -2).apply { bottomMargin = Ui.dp(ctx, 10) })
    }

    /**
     * Secondary 14sp text with 1.25 line spacing. Status lines are built with this and later have
     * their text replaced in place.
     */
    private fun note(t: String): TextView =
        Ui.text(this, t, 14f, Ui.c(this, R.color.sub)).apply { setLineSpacing(0f, 1.25f) }

    /** 번호 붙인 안내 한 줄. 글자 칸을 돌려주어 그 아래에 더 붙일 수 있게 한다. */
    private fun step(card: LinearLayout, n: String, head: String, sub: String = ""): LinearLayout {
        val ctx: Context = this
        val row = Ui.hbox(ctx).apply { gravity = Gravity.TOP }
        // The badge is a fixed 26dp square with a 13dp corner radius, so it draws as a circle
        // holding the step number.
        row.addView(Ui.text(ctx, n, 13f, Ui.c(ctx, R.color.ink), true).apply {
            gravity = Gravity.CENTER
            background = Ui.round(Ui.c(ctx, R.color.soft), Ui.dp(ctx, 13))
        }, Ui.lp(Ui.dp(ctx, 26), Ui.dp(ctx, 26)).apply { setMarginEnd(Ui.dp(ctx, 12)); topMargin = Ui.dp(ctx, 1) })
        val txt = Ui.vbox(ctx)
        txt.addView(Ui.text(ctx, head, 15f, Ui.c(ctx, R.color.ink), true))
        if (sub.isNotEmpty()) txt.addView(note(sub), Ui.lp(-1, -2).apply { topMargin = Ui.dp(ctx, 2) })
        // Zero width plus weight 1 makes the text column take all the width left after the badge.
        row.addView(txt, Ui.lp(0, -2, 1f))
        card.addView(row, Ui.lp(-1, -2).apply { topMargin = Ui.dp(ctx, 12) })
        return txt
    }

    /**
     * Secret fields get the password variation so the text is masked. Callers that set inputType
     * afterwards, as the phone fields do, replace this choice.
     */
    private fun field(hint: String, value: String, secret: Boolean = false): EditText {
        val ctx: Context = this
        return EditText(ctx).apply {
            setHint(hint)
            // Callers pass an empty value for the key and account ID, so stored secrets are never
            // written back into a field.
            setText(value)
            typeface = Ui.regular(ctx)
            textSize = 15f
            setTextColor(Ui.c(ctx, R.color.ink))
            setHintTextColor(Ui.c(ctx, R.color.sub))
            background = Ui.round(Ui.c(ctx, R.color.soft), Ui.dp(ctx, 14))
            setPadding(Ui.dp(ctx, 14), Ui.dp(ctx, 12), Ui.dp(ctx, 14), Ui.dp(ctx, 12))
            inputType = if (secret) InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                        else InputType.TYPE_CLASS_TEXT
        }
    }

    /**
     * Full-width, wrap-height params with a top margin in dp, defaulting to 10.
     */
    private fun gap(top: Int = 10): LinearLayout.LayoutParams =
        Ui.lp(-1, -2).apply { topMargin = Ui.dp(this@AiTelActivity, top) }

    /** "5/16 12:40" 같은 표시용 시각. */
    fun stamp(): String =
        SimpleDateFormat("M/d HH:mm", Locale.KOREA).format(Date())

    /** 요금 항목 meter 를 사람이 읽는 말로. 모르는 값은 원문 그대로. */
    private fun meterKo(m: String): String = when (m) {
        "transcription_seconds" -> "받아쓰기"
        "summary_seconds" -> "요약"
        "inbound_seconds" -> "받은 전화"
        "outbound_seconds" -> "건 전화"
        "transfer_seconds" -> "전환"
        "amd_invocations" -> "자동응답 감지"
        "sms" -> "문자(단문)"
        "lms" -> "문자(장문)"
        "mms" -> "문자(사진)"
        else -> m
    }

    /**
     * 칸을 2개씩 놓는다. 마지막 줄에 하나 남으면 빈 칸을 채워 폭을 맞춘다.
     * 긴 값은 말줄임(…)으로 자른다.
     */
    private fun tiles(card: LinearLayout, rows: List<Pair<String, String>>) {
        val ctx: Context = this
        // Splits the rows into pairs: five rows give chunks of 2, 2 and 1, and each chunk becomes
        // one horizontal line.
        for (row in rows.chunked(2)) {
            val h = Ui.hbox(ctx)
            // The first tile in a line has no start margin and the second gets 8dp, so the two
            // tiles share the width evenly.
            row.forEachIndexed { i, (label, value) ->
                h.addView(Ui.vbox(ctx).apply {
                    background = Ui.round(Ui.c(ctx, R.color.soft), Ui.dp(ctx, 14))
                    setPadding(Ui.dp(ctx, 12), Ui.dp(ctx, 10), Ui.dp(ctx, 12), Ui.dp(ctx, 10))
                    addView(Ui.text(ctx, label, 12f, Ui.c(ctx, R.color.sub)))
                    val v = Ui.text(ctx, value, 15f, Ui.c(ctx, R.color.ink), true)
                    // Values are cut to one line with a trailing ellipsis so long names do not
                    // push the tile taller than its neighbour.
                    v.maxLines = 1
                    v.ellipsize = TextUtils.TruncateAt.END
                    addView(v)
                }, Ui.lp(0, -2, 1f).apply { setMarginStart(Ui.dp(ctx, if (i == 0) 0 else 8)) })
            }
            // With an odd count the last chunk holds one tile. An empty weighted view with the
            // same 8dp margin fills the second slot, so that tile stays half width instead of
            // stretching across.
            if (row.size == 1) {
                h.addView(View(ctx), Ui.lp(0, 1, 1f).apply { setMarginStart(Ui.dp(ctx, 8)) })
            }
            card.addView(h, gap(8))
        }
    }

    /**
     * 계정 상태와 이번 청구 주기 사용량 카드.
     * 값은 백그라운드에서 불러와 다 모이면 한 번에 채운다.
     */
    private fun accountCard(): LinearLayout {
        // Returns the card at once with a loading line. The thread below replaces the body's
        // contents when it finishes.
        val card = card()
        title(card, "내 한국AI통신 계정")
        val ctx: Context = this
        val body = Ui.vbox(ctx)
        card.addView(body)
        body.addView(note("불러오는 중…"))

        // 070 번호가 없으면 발급 버튼을 보여 준다.
        if (AiTel.fromNumber(ctx).isEmpty()) {
            card.addView(Ui.pill(ctx, "070 번호 받기", Ui.c(ctx, R.color.brand), Color.WHITE) {
                // Asks for confirmation before requesting a number, since the dialog warns that a
                // monthly fee may apply.
                AlertDialog.Builder(this)
                    .setTitle("070 번호 받기")
                    .setMessage("한국AI통신에서 내 070 번호를 하나 발급받아요. 요금제에 따라 월 요금이 생길 수 있어요.")
                    .setPositiveButton("받기") { _, _ ->
                        Thread {
                            // An empty result is reported as "no number received", and an
                            // exception as its message cut to 80 characters.
                            val r = runCatching { AiTel.issueNumber(this) }
                            runOnUiThread {
                                Toast.makeText(this, r.fold(
                                    { if (it.isEmpty()) "번호를 받지 못했어요" else "내 번호 $it" },
                                    { "실패: ${it.message.orEmpty().take(80)}" }), Toast.LENGTH_LONG).show()
                                // Redraws the whole screen so it reflects whatever number AiTel
                                // now reports; skipped if the activity is already closing.
                                if (!isFinishing) draw()
                            }
                        }.start()
                    }
                    .setNegativeButton("취소", null).show()
            }, gap(10))
        }
        card.addView(Ui.pill(ctx, "결제·요금제·잔액 보기", Ui.c(ctx, R.color.soft),
            Ui.c(ctx, R.color.ink)) {
            startActivity(Intent(this, AiTelLinkActivity::class.java))
        }, gap(10))
        card.addView(note("금액과 남은 잔액은 한국AI통신이 앱에 알려 주지 않아서, 위 버튼으로 내 계정 화면에서 봐요."), gap(8))

        // Everything is gathered into local lists first, and views are touched only inside
        // runOnUiThread. If a step throws, the rows collected before it are still shown, along
        // with the error text.
        Thread {
            val rows = ArrayList<Pair<String, String>>()
            val use = ArrayList<Pair<String, String>>()
            var period = ""
            // Three states: null when there is no number to check, and true or false from the
            // number's routing. Only false shows the route button.
            var routed: Boolean? = null
            var err = ""
            runCatching {
                rows.add("내 070 번호" to AiTel.fromNumber(this).ifEmpty { "없음" })
                if (AiTel.agentId(this).isNotEmpty()) {
                    val agent = AiTel.agent(this)
                    rows.add("에이전트" to agent.optString("name").ifEmpty { AiTel.agentId(this) })
                    // Drops a leading "gpt-" from the model name, so a value such as "gpt-x" is
                    // shown as "x".
                    rows.add("AI 모델" to agent.optString("model").removePrefix("gpt-"))
                    rows.add("먼저 인사" to if (agent.optBoolean("greeting")) "켜짐" else "꺼짐")
                    // Zero or missing durations are left out. Seconds become whole minutes by
                    // integer division, so 150 shows as 2 minutes.
                    agent.optInt("maxDurationSeconds").takeIf { it > 0 }?.let {
                        rows.add("최대 통화" to "${it / 60}분")
                    }
                } else {
                    rows.add("에이전트" to "없음")
                }
                if (AiTel.fromNumber(this).isNotEmpty()) {
                    val n = AiTel.number(this)
                    // Counts as routed only when the number routes to an agent and that agent is
                    // the one stored locally. A number routed to a different agent reads as not
                    // connected.
                    routed = n.optString("routingType") == "agent" && n.optString("agentId") == AiTel.agentId(this)
                    rows.add("받는 전화" to if (routed == true) "AI가 받음" else "AI 연결 안 됨")
                }
                val usage = AiTel.usage(this)
                // Keeps the first 10 characters of each bound, drops the year and swaps dashes for
                // slashes, so YYYY-MM-DDThh:mm becomes MM/DD.
                usage.optJSONObject("period")?.let { p ->
                    val from = p.optString("from").take(10).drop(5).replace("-", "/")
                    period = from + " ~ " + p.optString("to").take(10).drop(5).replace("-", "/")
                }
                // A missing totals array becomes an empty one, so the loop simply adds nothing.
                val totals = usage.optJSONArray("totals") ?: JSONArray()
                for (i in 0 until totals.length()) {
                    val t = totals.getJSONObject(i)
                    val quantity = t.optDouble("quantity")
                    // Meters with zero or negative quantity are left out of the tiles.
                    if (quantity <= 0.0) continue
                    val label = meterKo(t.optString("meter"))
                    val value = if (t.optString("unit") == "second") {
                        // Uses the server's billableMinutes when present. Otherwise it rounds
                        // seconds up, so 61 seconds gives ceil(1.02) = 2 minutes.
                        val minutes = if (t.isNull("billableMinutes")) Math.ceil(quantity / 60).toInt()
                                      else t.optInt("billableMinutes")
                        "${minutes}분"
                    } else {
                        "${quantity.toInt()}건"
                    }
                    // Units other than seconds are shown as a count with the fraction truncated.
                    use.add(label to value)
                }
            }.onFailure { err = it.message.orEmpty().take(80) }
            runOnUiThread {
                // The activity may have closed while the network calls ran, so nothing is added to
                // dead views.
                if (isFinishing) return@runOnUiThread
                body.removeAllViews()
                if (rows.isNotEmpty()) tiles(body, rows)
                // The agent ID is read again here on the UI thread. The button needs a failed
                // routing check, not just a missing one.
                if (routed == false && AiTel.agentId(this).isNotEmpty()) {
                    body.addView(Ui.pill(this, "받는 전화를 AI가 받게 하기",
                        Ui.c(this, R.color.brand), Color.WHITE, AccountCardAgentRoute(this)), gap(10))
                }
                body.addView(Ui.text(this,
                    "이번 청구 주기 사용량" + (if (period.isNotEmpty()) " · $period" else ""),
                    13f, Ui.c(this, R.color.sub), true), gap(16))
                // An empty use list means either no usage or a failure somewhere in the block. The
                // error text tells the two apart.
                if (use.isEmpty()) {
                    body.addView(note(if (err.isEmpty()) "아직 쓴 게 없어요." else "불러오지 못했어요: $err"), gap(6))
                } else {
                    tiles(body, use)
                }
            }
        }.start()
        // Returned before loading finishes; the caller adds it to the screen straight away.
        return card
    }

    /** 걸기·받기·대신 받기 시험 카드. 결과는 sp 에 남겨 다음에도 보인다. */
    private fun testCard(): LinearLayout {
        // Each result line is read from sp when the card is built and written back after each
        // test, so results survive redraws and restarts.
        val card = card()
        title(card, "시험해 보기")
        val ctx: Context = this
        val callStep = step(card, "1", "걸기 시험",
            "AI가 내 휴대폰으로 전화를 걸어요. 받아서 \"네\"라고 답하면 끝나요. 실제 통화라 통화료가 조금 나가요.")
        // Prefilled with the last number that passed the length check in TestCallClick.
        val phoneField = field("내 휴대폰 번호 (010…)", sp.getString("aitel_test_to", "") ?: "")
        // Switches to the phone keypad, replacing the plain text class set by field().
        phoneField.inputType = InputType.TYPE_CLASS_PHONE
        callStep.addView(phoneField, gap(8))
        val outNote = note((sp.getString("aitel_test_out", "") ?: "").ifEmpty { "아직 시험하지 않았어요." })
        // TestCallClick validates the number, places the call, polls its status and writes the
        // outcome into outNote.
        callStep.addView(Ui.pill(ctx, "내 폰으로 시험 전화 걸기", Ui.c(ctx, R.color.brand), Color.WHITE,
            TestCallClick(phoneField, this, outNote)), gap(8))
        callStep.addView(outNote, gap(8))

        val inStep = step(card, "2", "받기 시험",
            "내 070 번호로 직접 전화를 걸어 보세요. AI가 받아서 인사하면 성공이에요. 끊은 뒤 아래 확인을 눌러요.")
        val inNote = note((sp.getString("aitel_test_in", "") ?: "").ifEmpty { "아직 시험하지 않았어요." })
        val buttons = Ui.hbox(ctx)
        buttons.addView(Ui.pill(ctx, "070 으로 걸기", Ui.c(ctx, R.color.brand), Color.WHITE) {
            // Records the moment before opening the dialer, so the later check asks only about
            // calls answered after this press.
            sp.edit().putLong("aitel_test_in_at", System.currentTimeMillis()).apply()
            // A missing dialer app is ignored; the timestamp is still saved.
            runCatching {
                startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + AiTel.fromNumber(this))))
            }
        }, Ui.lp(0, -2, 1f).apply { setMarginEnd(Ui.dp(ctx, 8)) })
        buttons.addView(Ui.pill(ctx, "받았는지 확인", Ui.c(ctx, R.color.soft), Ui.c(ctx, R.color.ink)) {
            // Stays 0 if the dial button was never pressed, and that 0 is passed to answeredSince
            // as the start time.
            val since = sp.getLong("aitel_test_in_at", 0L)
            Thread {
                val r = runCatching { AiTel.answeredSince(this, since) }
                runOnUiThread {
                    val line = "${stamp()} · " + r.fold(
                        { if (it) "AI가 받았어요" else "받은 기록이 없어요" },
                        { "실패: ${it.message.orEmpty().take(80)}" })
                    // Saved so the same line appears the next time the card is built.
                    sp.edit().putString("aitel_test_in", line).apply()
                    inNote.text = line
                }
            }.start()
        }, Ui.lp(0, -2, 1f))
        inStep.addView(buttons, gap(8))
        inStep.addView(inNote, gap(8))

        // This step has no controls of its own; it relies on step 2's check button.
        step(card, "3", "대신 받기 시험",
            "김치닷에게 \"응답 모드 켜 줘\"라고 한 다음, 다른 전화로 내 휴대폰 번호에 걸어 보세요. AI가 받으면 성공이에요. 끝나면 위 '받았는지 확인'을 눌러요.")
        return card
    }

    /** 연결 칸의 입력값을 저장한다(DrawSaveAndConnect 가 부른다). */
    fun drawSave(keyField: EditText, accountField: EditText, activity: AiTelActivity, fromField: EditText, agentField: EditText) {
        // 키/계정 ID 는 비어 있으면 건드리지 않고, 값이 채워졌을 때만 바꾼다.
        keyField.text.toString().trim().ifEmpty { null }?.let { AiTel.setApiKey(activity, it) }
        accountField.text.toString().trim().ifEmpty { null }?.let { AiTel.setAccountId(activity, it) }
        // The number and agent ID are saved exactly as typed, even when empty, unlike the key and
        // account ID above.
        AiTel.setFromNumber(activity, fromField.text.toString())
        AiTel.setAgentId(activity, agentField.text.toString())
    }

    fun draw() {
        // A full rebuild: all views and listeners from the previous draw are thrown away, so any
        // typed but unsaved field text is lost.
        box.removeAllViews()
        val ctx: Context = this
        // Linked needs a key and a 070 number. The account card and the history button need a key
        // and an account ID instead.
        val linked = AiTel.apiKey(ctx).isNotEmpty() && AiTel.fromNumber(ctx).isNotEmpty()

        /** 채팅 화면으로 질문을 들고 돌아간다. */
        fun ask(q: String) {
            // Brings the main screen forward with CLEAR_TOP and SINGLE_TOP instead of stacking a
            // new copy, passes the question in the "do_ask" extra, then closes this screen.
            startActivity(Trusted.main(this).addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("do_ask", q))
            finish()
        }

        val head = Ui.hbox(ctx).apply { gravity = Gravity.CENTER_VERTICAL }
        head.addView(Ui.iconBtn(ctx, R.drawable.ic5_arrow_left, tr(ctx, R.string.s_back)) { finish() },
            Ui.lp(Ui.dp(ctx, 44), Ui.dp(ctx, 44)).apply { setMarginEnd(Ui.dp(ctx, 10)) })
        head.addView(Ui.text(ctx, "AI 전화", 22f, Ui.c(ctx, R.color.ink), true), Ui.lp(0, -2, 1f))
        // Green "connected" badge when linked, grey "not connected" badge otherwise.
        val badge = Ui.text(ctx, if (linked) "연결됨" else "연결 전", 13f,
            Ui.c(ctx, if (linked) R.color.ok else R.color.sub), true)
        badge.setPadding(Ui.dp(ctx, 12), Ui.dp(ctx, 6), Ui.dp(ctx, 12), Ui.dp(ctx, 6))
        badge.background = Ui.round(Ui.c(ctx, if (linked) R.color.leafSoft else R.color.card), Ui.dp(ctx, 14))
        head.addView(badge)
        box.addView(head, Ui.lp(-1, -2).apply { bottomMargin = Ui.dp(ctx, 14) })

        box.addView(Ui.pill(ctx, "최근 AI 통화", Ui.c(ctx, R.color.card), Ui.c(ctx, R.color.ink)) {
            // History is opened only when both the key and the account ID are set; otherwise a
            // toast points to the connection form.
            if (AiTel.apiKey(this).isNotBlank() && AiTel.accountId(this).isNotBlank()) {
                AiCallHistoryDialog(this, RecentCallsProvider(this), SavedReportProvider(this)).show()
            } else {
                Toast.makeText(this, "아래에서 한국AI통신 계정을 먼저 연결해 주세요.", Toast.LENGTH_LONG).show()
            }
        }, Ui.lp(-1, -2).apply { bottomMargin = Ui.dp(ctx, 14) })

        val features = card()
        title(features, "AI 전화로 할 수 있는 일")
        // Each Triple is destructured into icon, title and description for one feature row.
        for ((iconRes, label, desc) in listOf(
            Triple(R.drawable.ic5_phone, "대신 걸기",
                "가게·병원·고객센터에 AI가 전화해서 묻고, 통화 내용을 요약해 줘요."),
            Triple(R.drawable.ic5_users, "대신 받기",
                "내가 못 받는 전화를 AI가 받아서 누가 왜 걸었는지 적어 둬요."),
            Triple(R.drawable.ic5_shield_check, "내 번호는 그대로",
                "상대에게는 내 070 번호가 보여요. 휴대폰 번호는 알려지지 않아요."))) {
            val row = Ui.hbox(ctx).apply { gravity = Gravity.TOP }
            val ic = Ui.icon(ctx, iconRes, Ui.c(ctx, R.color.iconInk))
            ic.background = Ui.round(Ui.c(ctx, R.color.soft), Ui.dp(ctx, 11))
            ic.setPadding(Ui.dp(ctx, 8), Ui.dp(ctx, 8), Ui.dp(ctx, 8), Ui.dp(ctx, 8))
            row.addView(ic, Ui.lp(Ui.dp(ctx, 36), Ui.dp(ctx, 36)).apply { setMarginEnd(Ui.dp(ctx, 12)) })
            val txt = Ui.vbox(ctx)
            txt.addView(Ui.text(ctx, label, 15f, Ui.c(ctx, R.color.ink), true))
            txt.addView(note(desc), Ui.lp(-1, -2).apply { topMargin = Ui.dp(ctx, 2) })
            row.addView(txt, Ui.lp(0, -2, 1f))
            features.addView(row, gap(12))
        }
        box.addView(features, Ui.lp(-1, -2))

        val connect = card()
        title(connect, "연결하기")
        val signUp = step(connect, "1", "한국AI통신에 가입해요",
            "본인 확인을 하고 070 번호를 받아요. 통화료는 한국AI통신에 직접 내요.")
        signUp.addView(Ui.pill(ctx, "가입하고 자동으로 연결하기", Ui.c(ctx, R.color.brand), Color.WHITE) {
            startActivity(Intent(this, AiTelLinkActivity::class.java))
        }, Ui.lp(-1, -2).apply { topMargin = Ui.dp(ctx, 8) })
        step(connect, "2", "콘솔에서 에이전트를 만들고 API 키 화면을 열어요",
            "키와 계정 ID 가 화면에 보이면 김치닷이 읽어서 저장하고, 내 070 번호와 에이전트도 자동으로 채워요. 가입·본인 확인·결제는 직접 해 주세요.")
        val manual = step(connect, "3", "자동으로 안 되면 직접 붙여 넣어요",
            "키와 계정 ID 는 이 폰 금고에만 저장돼요. 저장한 뒤에는 다시 보여 주지 않아요.")
        // The key is read once. The hint shows only its last four characters, and the field itself
        // starts empty.
        val key = AiTel.apiKey(ctx)
        val keyField = field(if (key.isNotEmpty())
            "API 키 저장됨 (…" + key.takeLast(4) + ") · 바꿀 때만 입력" else "API 키", "", true)
        manual.addView(keyField, gap())
        val accountField = field(if (AiTel.accountId(ctx).isNotEmpty())
            "계정 ID 저장됨 · 바꿀 때만 입력" else "계정 ID (AC로 시작)", "", true)
        manual.addView(accountField, gap(8))
        // The number and agent ID are not secret, so their fields are prefilled with the stored
        // values.
        val fromField = field("내 070 번호 (비우면 자동으로 채워요)", AiTel.fromNumber(ctx))
        fromField.inputType = InputType.TYPE_CLASS_PHONE
        manual.addView(fromField, gap(8))
        val agentField = field("에이전트 ID (비우면 자동으로 채워요)", AiTel.agentId(ctx))
        manual.addView(agentField, gap(8))

        // 저장한 뒤 번호·에이전트를 불러와 빈 칸을 채우고 다시 그린다.
        connect.addView(Ui.pill(ctx, "저장하고 연결 확인", Ui.c(ctx, R.color.brand), Color.WHITE,
            DrawSaveAndConnect(keyField, accountField, this, fromField, agentField)), gap(16))
        // The clear button appears only when a key is stored. After clearing, draw() rebuilds the
        // screen in its unlinked state.
        if (key.isNotEmpty()) {
            connect.addView(Ui.pill(ctx, "연결 지우기", Ui.c(ctx, R.color.soft), Ui.c(ctx, R.color.sub)) {
                AiTel.clear(this)
                draw()
            }, gap(8))
        }
        box.addView(connect, gap(12))

        // Building this card starts a background load each time draw() runs, so every resume
        // fetches fresh account data.
        if (AiTel.apiKey(ctx).isNotEmpty() && AiTel.accountId(ctx).isNotEmpty()) {
            box.addView(accountCard(), gap(12))
        }
        // Test calls need both a key and a 070 number to dial.
        if (linked) {
            box.addView(testCard(), gap(12))
        }

        val records = card()
        title(records, "기록과 비용")
        records.addView(note("· 통화는 폰에서 한국AI통신으로 바로 가요. 김치닷 서버를 거치지 않아요.\n· 통화 녹음과 받아쓰기는 내 한국AI통신 계정에 남아요.\n· AI가 받거나 건 전화의 요약은 김치닷 대화에 카드로 올라와요."))
        box.addView(records, gap(12))

        val guide = card()
        title(guide, "AI가 전화를 받는 방법")
        guide.addView(note("누가 걸었을 때 뭐라고 답할지, 말투, 말하면 안 되는 정보를 정해요."))
        // The sync status text is cut to 20 characters to keep the button on one line.
        guide.addView(Ui.pill(ctx, "응대 지침 열기 · " + CallGuideSync.status(ctx).take(20),
            Ui.c(ctx, R.color.soft), Ui.c(ctx, R.color.ink)) {
            startActivity(Intent(this, CallGuideActivity::class.java))
        }, gap(12))
        box.addView(guide, gap(12))

        val answer = card()
        title(answer, "대신 받기 (응답 모드)")
        // Answer mode instructions appear only once a 070 number is stored.
        if (AiTel.fromNumber(ctx).isEmpty()) {
            answer.addView(note("먼저 위에서 연결을 끝내면 켤 수 있어요."))
        } else {
            answer.addView(note("내가 못 받는 전화를 AI가 받게 해요. 켜고 끄는 건 김치닷에게 말하면 돼요."))
            step(answer, "1", "\"응답 모드 켜 줘\"라고 말해요",
                "김치닷이 통신사에 맞는 번호를 전화 앱에 채워 줘요. 통화 버튼만 누르면 켜져요.")
            step(answer, "2", "끌 때는 \"응답 모드 꺼 줘\"",
                "켜 둔 동안에는 모든 전화가 AI에게 가요.")
            val row = Ui.hbox(ctx)
            row.addView(Ui.pill(ctx, "AI에게 켜 달라고 하기", Ui.c(ctx, R.color.brand), Color.WHITE) {
                ask("응답 모드 켜 줘")
            }, Ui.lp(0, -2, 1f).apply { setMarginEnd(Ui.dp(ctx, 8)) })
            row.addView(Ui.pill(ctx, "꺼 달라고 하기", Ui.c(ctx, R.color.soft), Ui.c(ctx, R.color.ink)) {
                ask("응답 모드 꺼 줘")
            }, Ui.lp(0, -2, 1f))
            answer.addView(row, gap(14))
            answer.addView(note("통신사 '착신전환' 부가서비스(유료)에 가입돼 있어야 해요. 통신사 앱이나 114 에서 신청해요."),
                gap(14))
        }
        box.addView(answer, gap(12))
    }
}

// 계정 카드: 내 070 으로 온 전화를 AI 에이전트가 받도록 연결한다.
private class AccountCardAgentRoute(private val activity: AiTelActivity) : Function1<View, Unit> {
    /**
     * Implemented as a View-to-Unit function so it can be passed straight to Ui.pill as a click
     * handler.
     */
    override fun invoke(it: View) {
        Thread {
            // Runs the routing request off the main thread; any exception is turned into a failure
            // toast.
            val r = runCatching { AiTel.routeToAgent(activity) }
            activity.runOnUiThread {
                Toast.makeText(
                    activity,
                    if (r.isSuccess) "이제 내 070 으로 온 전화를 AI가 받아요"
                    else "실패: ${(r.exceptionOrNull()?.message ?: "").take(80)}",
                    Toast.LENGTH_LONG,
                ).show()
                // The redraw reloads the account card, which hides the route button once the
                // routing check passes.
                if (!activity.isFinishing) activity.draw()
            }
        }.start()
    }
}

// 테스트 탭 "전화 검증".
private class TestCallClick(
    private val toInput: EditText,
    private val activity: AiTelActivity,
    private val outLine: TextView,
) : Function1<View, Unit> {
    override fun invoke(v: View) {
        // Keeps only the digits, and anything shorter than 9 digits is refused before any network
        // call.
        val dest = AiTel.digits(toInput.text.toString())
        if (dest.length < 9) {
            Toast.makeText(activity, "휴대폰 번호를 넣어 주세요", Toast.LENGTH_SHORT).show(); return
        }
        // Saved before dialing, so the field is prefilled next time even if the call fails.
        activity.sp.edit().putString("aitel_test_to", dest).apply()
        v.isEnabled = false; v.alpha = 0.5f; outLine.text = "거는 중…"
        Thread {
            val res = runCatching {
                // The long string is the instruction the AI follows during the test call. Only the
                // callId field of the response is kept.
                val id = AiTel.call(
                    activity, dest, """시험 통화다. "안녕하세요, 김치닷 AI 전화 시험입니다. 잘 들리시면 네 라고 말씀해 주세요."라고 말하고, 대답을 들으면 "확인됐습니다. 감사합니다."라고 한 뒤 끊는다. 다른 말은 하지 않는다.""",
                ).optString("callId")
                check(id.isNotEmpty()) { "통화 번호를 받지 못했어요" }
                var status = "queued"; var dur = 0; var cause = ""
                // 5초 간격으로 최대 30회 통화 상태를 확인한다.
                for (i in 0 until 30) {
                    // Each poll waits 5 seconds first, so 30 polls cover about 150 seconds at
                    // most.
                    Thread.sleep(5_000)
                    val snap = AiTel.getCall(activity, id)
                    status = snap.optString("status")
                    dur = snap.optInt("duration")
                    // optString returns the text "null" for a JSON null, so that is treated as no
                    // cause.
                    cause = snap.optString("hangupCause").let { if (it == "null") "" else it }
                    activity.runOnUiThread {
                        outLine.text = AiCallRecord.status(status) +
                            if (dur > 0) " · ${dur}초" else ""
                    }
                    // Stops as soon as the status leaves the in-flight set, such as completed or
                    // failed. A call still ringing after 30 polls ends with that status.
                    if (status !in setOf("initiated", "queued", "ringing", "in-progress")) break
                }
                // Success needs both completed and a positive duration; a completed call with 0
                // seconds is reported as a failure.
                if (status == "completed" && dur > 0)
                    "✔ 걸기 성공 · ${dur}초 통화 · ${activity.stamp()}"
                else "✘ ${AiCallRecord.status(status)}" +
                    (if (cause.isNotEmpty()) " ($cause)" else "") + " · ${activity.stamp()}"
            }
            // Failures from the call, the missing ID or polling all become one line with the
            // message cut to 80 characters.
            val line = res.fold({ it }, { "✘ 걸지 못했어요: ${(it.message ?: "").take(80)} · ${activity.stamp()}" })
            // 판정 결과를 prefs 에 남긴다.
            activity.sp.edit().putString("aitel_test_out", line).apply()
            activity.runOnUiThread {
                // When the activity is closing, the button is left disabled, since its view is
                // being discarded anyway.
                if (activity.isFinishing) return@runOnUiThread
                outLine.text = line
                v.isEnabled = true; v.alpha = 1f
            }
        }.start()
    }
}
