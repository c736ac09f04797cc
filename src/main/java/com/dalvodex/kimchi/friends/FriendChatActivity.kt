/*
 * Shows a one-to-one conversation with the entry from Friends.list whose id matches the "friend"
 * intent extra. The user can send text, photos and voice memos either straight to that entry or
 * through their own kimchi agent. onCreate builds the header, the scrollable message list and the
 * input block once, and draw() then rebuilds the list from FriendHub.log whenever the log length
 * or read time changes. While the screen is resumed, a polling Runnable, the FriendHub.onUpdate
 * callback and the companion's showing field keep it in step, and onPause clears all three.
 * Network and file work runs on plain background threads, and each UI change is posted back
 * through the main-looper Handler.
 */
package com.dalvodex.kimchi.friends

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.Ui
import com.dalvodex.kimchi.tr

/** 친구 개인 채팅 */
class FriendChatActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before any view is built; when the extra or the matching entry is
     * missing, the activity finishes before this is set.
     */
    private lateinit var f: Friends.Friend
    /**
     * Emptied and refilled by draw() on every detected change; it is the only child of scroll.
     */
    private lateinit var list: LinearLayout
    private lateinit var scroll: ScrollView
    /**
     * Assigned partway through onCreate, before paintModes first runs at the end of onCreate,
     * which matters because paintModes writes this field's hint.
     */
    private lateinit var input: EditText
    /**
     * sendText reads this to choose between FriendHub.chat and FriendHub.ask with answer polling;
     * only the two segment taps change it.
     */
    private var agentMode = false   // false=친구에게 직접, true=내 챗에서 대신 답/확인
    /**
     * Background threads post every view update through this handler, and the polling tick is
     * scheduled on it.
     */
    private val main = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra, or an id not found on the next line, closes the screen, and return
        // leaves onCreate so no views are built.
        val id = intent.getStringExtra("friend") ?: run { finish(); return }
        val friend = Friends.list(this).firstOrNull { it.id == id } ?: run { finish(); return }
        f = friend
        window.statusBarColor = Ui.c(this, R.color.card)

        val root = Ui.vbox(this).apply { setBackgroundColor(Ui.c(this@FriendChatActivity, R.color.bg)) }

        // 헤더 — 뒤로 · 아바타 · 이름 · 전화/영상
        val header = Ui.hbox(this).apply {
            setPadding(Ui.dp(this@FriendChatActivity, 4), Ui.dp(this@FriendChatActivity, 6), Ui.dp(this@FriendChatActivity, 6), Ui.dp(this@FriendChatActivity, 6))
            setBackgroundColor(Ui.c(this@FriendChatActivity, R.color.card))
            // The back caret just finishes the activity.
            addView(FriendUi.icon(this@FriendChatActivity, R.drawable.ic4_caret_left, Ui.c(this@FriendChatActivity, R.color.ink), 24) { finish() })
            addView(FriendUi.avatar(this@FriendChatActivity, f.label, 36, true))
            // Zero width with weight 1 gives the name all the space left over, so the call icons
            // stay visible and long names end in an ellipsis.
            addView(Ui.text(this@FriendChatActivity, f.label, 17f, Ui.c(this@FriendChatActivity, R.color.ink), true).apply {
                setPadding(Ui.dp(this@FriendChatActivity, 10), 0, 0, 0)
                maxLines = 1
                ellipsize = android.text.TextUtils.TruncateAt.END
            }, Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            // The phone icon passes false and the video icon on the next line passes true as the
            // last argument of CallActivity.call.
            addView(FriendUi.icon(this@FriendChatActivity, R.drawable.ic4_phone, Ui.c(this@FriendChatActivity, R.color.ink), 24) { CallActivity.call(this@FriendChatActivity, f.id, false) })
            addView(FriendUi.icon(this@FriendChatActivity, R.drawable.ic4_video_camera, Ui.c(this@FriendChatActivity, R.color.ink), 24) { CallActivity.call(this@FriendChatActivity, f.id, true) })
        }
        root.addView(header)
        root.addView(FriendUi.divider(this))

        list = Ui.vbox(this).apply {
            setPadding(Ui.dp(this@FriendChatActivity, 12), Ui.dp(this@FriendChatActivity, 6), Ui.dp(this@FriendChatActivity, 12), Ui.dp(this@FriendChatActivity, 12))
        }
        scroll = ScrollView(this).apply {
            addView(list)
            isVerticalScrollBarEnabled = false
        }
        // Zero height with weight 1 lets the scroll area fill whatever is left between the header
        // and the bottom block, which keeps the input pinned to the bottom.
        root.addView(scroll, Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))

        // 하단 입력 블록
        val bottom = Ui.vbox(this).apply {
            setBackgroundColor(Ui.c(this@FriendChatActivity, R.color.card))
            setPadding(Ui.dp(this@FriendChatActivity, 10), Ui.dp(this@FriendChatActivity, 8), Ui.dp(this@FriendChatActivity, 10), Ui.dp(this@FriendChatActivity, 10))
        }
        // 대화 대상 선택 — 친구 직접 / 내 김치에게 시키기 (한 번에 하나)
        val modeRow = Ui.hbox(this).apply {
            background = Ui.round(Ui.c(this@FriendChatActivity, R.color.soft), Ui.dp(this@FriendChatActivity, 20))
            setPadding(Ui.dp(this@FriendChatActivity, 3), Ui.dp(this@FriendChatActivity, 3), Ui.dp(this@FriendChatActivity, 3), Ui.dp(this@FriendChatActivity, 3))
        }
        // Local helper that restyles both segments from the current agentMode: the selected
        // segment gets a rounded card background, and the other loses its background and uses the
        // sub colour. It also swaps the input hint, so it may only run after input is assigned.
        fun paintModes(selPerson: TextView, selAgent: TextView) {
            selPerson.background = if (!agentMode) Ui.round(Ui.c(this@FriendChatActivity, R.color.card), Ui.dp(this@FriendChatActivity, 18)) else null
            selPerson.setTextColor(Ui.c(this@FriendChatActivity, if (!agentMode) R.color.brand else R.color.sub))
            selAgent.background = if (agentMode) Ui.round(Ui.c(this@FriendChatActivity, R.color.card), Ui.dp(this@FriendChatActivity, 18)) else null
            selAgent.setTextColor(if (agentMode) 0xFF3F7A22.toInt() else Ui.c(this@FriendChatActivity, R.color.sub))
            input.hint = if (agentMode) tr(R.string.f_hint_agent, f.label) else tr(R.string.f_hint_msg)
        }
        val seg = Ui.text(this, tr(R.string.f_to_person, f.label), 13f, Ui.c(this@FriendChatActivity, R.color.ink), true).apply {
            gravity = android.view.Gravity.CENTER
            setPadding(Ui.dp(this@FriendChatActivity, 8), Ui.dp(this@FriendChatActivity, 7), Ui.dp(this@FriendChatActivity, 8), Ui.dp(this@FriendChatActivity, 7))
            maxLines = 1
        }
        val segAgent = Ui.text(this, tr(R.string.f_to_agent), 13f, Ui.c(this@FriendChatActivity, R.color.ink), true).apply {
            gravity = android.view.Gravity.CENTER
            setPadding(Ui.dp(this@FriendChatActivity, 8), Ui.dp(this@FriendChatActivity, 7), Ui.dp(this@FriendChatActivity, 8), Ui.dp(this@FriendChatActivity, 7))
            compoundDrawablePadding = Ui.dp(this@FriendChatActivity, 4)
            // setCompoundDrawablesRelative needs bounds already set, so the logo is sized to 18dp
            // first; if the lookup returns null, the segment shows text only.
            val logo = ContextCompat.getDrawable(this@FriendChatActivity, R.drawable.ic3_logo)?.apply {
                setBounds(0, 0, Ui.dp(this@FriendChatActivity, 18), Ui.dp(this@FriendChatActivity, 18))
            }
            setCompoundDrawablesRelative(logo, null, null, null)
        }
        // Each tap sets the mode before repainting, so paintModes always sees the new value.
        seg.setOnClickListener { agentMode = false; paintModes(seg, segAgent) }
        segAgent.setOnClickListener { agentMode = true; paintModes(seg, segAgent) }
        // Equal weights split the pill row into two halves.
        modeRow.addView(seg, Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        modeRow.addView(segAgent, Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        bottom.addView(modeRow, Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = Ui.dp(this@FriendChatActivity, 8) })
        // 입력줄 — 말풍선형 입력 + 전송 버튼
        val inputRow = Ui.hbox(this)
        input = EditText(this).apply {
            background = Ui.round(Ui.c(this@FriendChatActivity, R.color.bg), Ui.dp(this@FriendChatActivity, 22))
            setPadding(Ui.dp(this@FriendChatActivity, 16), Ui.dp(this@FriendChatActivity, 10), Ui.dp(this@FriendChatActivity, 16), Ui.dp(this@FriendChatActivity, 10))
            maxLines = 4
            textSize = 15f
            minHeight = Ui.dp(this@FriendChatActivity, 44)
        }
        // 왼쪽 + = 사진 보내기
        inputRow.addView(FriendUi.icon(this@FriendChatActivity, R.drawable.ic4_plus, Ui.c(this@FriendChatActivity, R.color.sub), 24, 8) {
            // Opens the system content picker for any image type; the result arrives in pickPhoto.
            pickPhoto.launch("image/*")
        })
        inputRow.addView(input, Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = Ui.dp(this@FriendChatActivity, 2) })
        // 마이크 — 눌러 음성메모 녹음 시작/끝
        recBtn = FriendUi.icon(this@FriendChatActivity, R.drawable.ic4_microphone, Ui.c(this@FriendChatActivity, R.color.sub), 24, 10) {
            // The same button starts and stops recording; toggleRec decides which by whether rec
            // is set.
            toggleRec()
        }.apply { background = Ui.round(0x00000000, Ui.dp(this@FriendChatActivity, 22)) }
        inputRow.addView(recBtn, Ui.lp(Ui.dp(this@FriendChatActivity, 44), Ui.dp(this@FriendChatActivity, 44)).apply { marginStart = Ui.dp(this@FriendChatActivity, 4) })
        // 전송 — 종이비행기(ic3_send)
        val sendBtn = ImageView(this).apply {
            setImageResource(R.drawable.ic3_send)
            // Sends whatever is in the box, in the mode currently selected.
            setOnClickListener { sendText() }
        }
        inputRow.addView(sendBtn, Ui.lp(Ui.dp(this@FriendChatActivity, 44), Ui.dp(this@FriendChatActivity, 44)).apply { marginStart = Ui.dp(this@FriendChatActivity, 4) })
        bottom.addView(inputRow)
        root.addView(FriendUi.divider(this))
        root.addView(bottom)

        setContentView(root)
        // Applies the initial person-mode styling and hint now that every view exists.
        paintModes(seg, segAgent)
        // First render; lastCount starts at -1, so this call never takes draw's no-change early
        // return.
        draw()

    }

    // 입력창을 주어진 글로 채우고 커서를 끝으로
    private fun fillInput(t: String) { input.setText(t); input.setSelection(t.length) }
    // 입력창 글 전송
    private fun sendSuggestion() { sendText() }
    // 로그 변경 폴링
    private var lastCount = -1
    /**
     * Together with lastCount, the snapshot that draw() compares against; resetting lastCount to
     * -1 forces the next draw to rebuild.
     */
    private var lastRead = -1L
    /**
     * Polling loop started in onResume and cancelled in onPause. It reschedules itself every 6
     * seconds, or every 60 seconds while RtcSignal.connected is true.
     */
    private val tick = object : Runnable {
        override fun run() {
            // Polls on a new thread and marks the conversation read only when poll returns more
            // than zero. Any exception is swallowed, so draw() is still posted either way.
            Thread { try { if (FriendHub.poll(this@FriendChatActivity) > 0) FriendHub.markRead(this@FriendChatActivity, f) } catch (_: Throwable) {} ; main.post { draw() } }.start()
            // RTC 연결 중엔 폴링 간격을 늘림
            main.postDelayed(this, if (RtcSignal.connected) 60_000 else 6_000)
        }
    }
    /**
     * Marks this conversation as the open one through showing and sends FriendHub pushes into draw
     * plus a background markRead. It also asks RtcSignal to keep its socket open, starts tick and
     * marks the conversation read once right away.
     */
    override fun onResume() {
        super.onResume(); showing = f.id
        FriendHub.onUpdate = { draw(); Thread { FriendHub.markRead(this@FriendChatActivity, f) }.start() }  // 푸시 반영 + 읽음
        RtcSignal.keepOpen(this, true)           // 대화방 열린 동안 RTC 소켓 유지
        // Posting instead of calling run() directly makes the first poll happen after onResume
        // returns.
        main.post(tick)
        Thread { FriendHub.markRead(this, f) }.start()
    }
    /**
     * Time-of-day formatter for the stamp under the last bubble of a group; day, below, gives the
     * date-pill text and is also draw's key for detecting a day change.
     */
    private val fmt by lazy { FriendUi.dateFmt(this, "a h:mm", "hmm") }
    private val day by lazy { FriendUi.dateFmt(this, "yyyy년 M월 d일 E요일", "yMMMMdEEEE") }
    /**
     * Undoes onResume: clearing showing and onUpdate stops pushes from redrawing this screen, and
     * removing pending tick runs stops polling while the screen is hidden.
     */
    override fun onPause() { showing = null; FriendHub.onUpdate = null; main.removeCallbacks(tick); super.onPause() }

    /**
     * Releases any recorder or player still held, ignoring errors from either.
     */
    override fun onDestroy() {
        try { rec?.release() } catch (_: Throwable) {}
        try { player?.release() } catch (_: Throwable) {}
        super.onDestroy()
    }

    /**
     * Corner radii go in the order top-left, top-right, bottom-right, bottom-left, each as an x,y
     * pair. For a first-of-group bubble that is mine, the array is 18,18,4,4,18,18,18,18 in dp, so
     * the top-right corner is sharp, and for others the top-left corner is sharp. A stroke of 0
     * skips setStroke.
     */
    private fun bubbleBg(color: Int, mine: Boolean, firstOfGroup: Boolean, stroke: Int = 0): android.graphics.drawable.GradientDrawable =
        android.graphics.drawable.GradientDrawable().apply {
            setColor(color)
            if (stroke != 0) setStroke(Ui.dp(this@FriendChatActivity, 1), stroke)
            val r = Ui.dp(this@FriendChatActivity, 18).toFloat()
            val tail = if (firstOfGroup) Ui.dp(this@FriendChatActivity, 4).toFloat() else r
            setCornerRadii(if (mine) floatArrayOf(r, r, tail, tail, r, r, r, r) else floatArrayOf(tail, tail, r, r, r, r, r, r))
        }

    /**
     * Rebuilds the whole message list from FriendHub.log. It returns early when both the entry
     * count and the readAt value match the last snapshot. A log edit that changes neither, such as
     * markDone, therefore only shows after lastCount is reset to -1, as the button handler below
     * does.
     */
    private fun draw() {
        val log = FriendHub.log(this, f.id)
        val read = FriendHub.readAt(this, f.id)
        if (log.length() == lastCount && read == lastRead) return   // 변화 없음 — 빈번한 폴링에서 UI 재구성 생략
        lastCount = log.length()
        lastRead = read
        list.removeAllViews()
        // An empty log shows a placeholder and returns before the scroll-to-bottom step.
        if (log.length() == 0) {
            list.addView(FriendUi.empty(this, tr(R.string.f_chat_empty_t, f.label), tr(R.string.f_chat_empty)))
            return
        }
        // 같은 사람 이어짐 묶기
        val groupFmt = java.text.SimpleDateFormat("yyyyMMddHHmm", java.util.Locale.KOREA)
        var prevDay = ""
        // groupFmt cuts timestamps to the minute, so messages from 10:05:01 and 10:05:59 can
        // group, while 10:05:59 and 10:06:00 cannot.
        for (i in 0 until log.length()) {
            val m = log.getJSONObject(i)
            val who = whoOf(m)
            // An explicit mine flag wins; without one, a who that starts with 나 or 내 김치 counts as
            // mine.
            val mine = m.optBoolean("mine", who.startsWith("나") || who.startsWith("내 김치"))
            // Any who containing 김치 gets the agent style, so one message can be both mine and
            // isKimchi.
            val isKimchi = who.contains("김치")
            // A missing at reads as 0, so such messages are dated at the epoch.
            val msgDay = day.format(java.util.Date(m.optLong("at")))
            val newDay = msgDay != prevDay
            // 날짜 구분선 — 처음 날짜 + 날이 바뀌면 가운데 회색 알약
            if (newDay) {
                prevDay = msgDay
                list.addView(Ui.text(this, msgDay, 12f, Ui.c(this@FriendChatActivity, R.color.sub)).apply {
                    gravity = android.view.Gravity.CENTER
                    background = Ui.round(0x0F3A2E2A, Ui.dp(this@FriendChatActivity, 14))
                    setPadding(Ui.dp(this@FriendChatActivity, 14), Ui.dp(this@FriendChatActivity, 5), Ui.dp(this@FriendChatActivity, 14), Ui.dp(this@FriendChatActivity, 5))
                }, android.widget.LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                    gravity = android.view.Gravity.CENTER_HORIZONTAL; topMargin = Ui.dp(this@FriendChatActivity, 14); bottomMargin = Ui.dp(this@FriendChatActivity, 6)
                })
            }
            // prev is the preceding message only when it falls on the same day and has the same
            // who; otherwise it is null, which makes this bubble the first of a group.
            val prev = if (i > 0 && !newDay) { val p = log.getJSONObject(i - 1); if (whoOf(p) != who) null else p } else null
            // 그룹 첫 버블 — 같은 사람·같은 분의 이어짐이 아니면 첫 버블
            val first = prev == null || groupFmt.format(java.util.Date(prev.optLong("at"))) != groupFmt.format(java.util.Date(m.optLong("at")))
            // A group ends when there is no next message, the next who differs or the minute
            // changes; only that last bubble shows the time.
            val next = if (i + 1 < log.length()) log.getJSONObject(i + 1) else null
            val lastOfGroup = next == null || whoOf(next) != who || groupFmt.format(java.util.Date(next.optLong("at"))) != groupFmt.format(java.util.Date(m.optLong("at")))
            val bubble = Ui.vbox(this)
            // Agent bubbles use leafSoft with a green stroke, mine use lineBrand with no stroke,
            // and the friend's use card with a line-coloured stroke.
            bubble.background = bubbleBg(if (isKimchi) Ui.c(this, R.color.leafSoft) else Ui.c(this, if (mine) R.color.lineBrand else R.color.card),
                    mine, first, if (isKimchi) 0xFFCFE8B4.toInt() else if (!mine) Ui.c(this, R.color.line) else 0)
            bubble.setPadding(Ui.dp(this@FriendChatActivity, 13), Ui.dp(this@FriendChatActivity, 9), Ui.dp(this@FriendChatActivity, 13), Ui.dp(this@FriendChatActivity, 9))
            // Only the first agent bubble of a group carries the logo and the whoLabel caption.
            if (isKimchi && first) {
                bubble.addView(Ui.hbox(this).apply {
                    addView(ImageView(context).apply { setImageResource(R.drawable.ic3_logo) }, android.widget.LinearLayout.LayoutParams(Ui.dp(context, 16), Ui.dp(context, 16)).apply { marginEnd = Ui.dp(context, 4) })
                    addView(Ui.text(context, whoLabel(who), 11f, 0xFF3F7A22.toInt(), true))
                    setPadding(0, 0, 0, Ui.dp(context, 2))
                })
            }
            // 사진 첨부 표시
            val img = m.optString("image")
            if (img.isNotEmpty()) {
                val iv = ImageView(this).apply {
                    adjustViewBounds = true
                    maxHeight = Ui.dp(this@FriendChatActivity, 260)
                    // 12dp 라운드 클립 — 버블 안에서도 모서리 둥글게
                    clipToOutline = true
                    outlineProvider = object : android.view.ViewOutlineProvider() {
                        override fun getOutline(v: android.view.View, ol: android.graphics.Outline) {
                            ol.setRoundRect(0, 0, v.width, v.height, Ui.dp(this@FriendChatActivity, 12).toFloat())
                        }
                    }
                    // Decodes on a worker thread at half resolution (inSampleSize 2 turns a
                    // 1280-pixel side into 640) and posts the result back; a null decode shows a
                    // centred placeholder icon instead.
                    Thread {
                        val bmp = android.graphics.BitmapFactory.decodeFile(img, android.graphics.BitmapFactory.Options().apply { inSampleSize = 2 })
                        main.post { if (bmp != null) setImageBitmap(bmp) else { scaleType = ImageView.ScaleType.CENTER; setImageResource(R.drawable.ic5_image) } }
                    }.start()
                    // Opens the file in an external viewer through the FileProvider authority
                    // packageName + ".files" with read permission granted; any failure is ignored.
                    setOnClickListener {
                        try { startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW)
                            .setDataAndType(androidx.core.content.FileProvider.getUriForFile(this@FriendChatActivity, packageName + ".files", java.io.File(img)), "image/*")
                            .addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)) } catch (_: Throwable) {}
                    }
                }
                // Images are fixed at 200dp wide, and the height follows the aspect ratio up to
                // the 260dp maximum.
                bubble.addView(iv, android.widget.LinearLayout.LayoutParams(Ui.dp(this, 200), ViewGroup.LayoutParams.WRAP_CONTENT))
            }
            // 음성 가진 메시지 — 탭하면 재생
            val audio = m.optString("audio")
            if (audio.isNotEmpty()) {
                bubble.addView(Ui.hbox(this).apply {
                    setOnClickListener { play(audio) }
                    addView(Ui.text(this@FriendChatActivity, "▶", 13f, 0xFFFFFFFF.toInt(), true).apply {
                        gravity = android.view.Gravity.CENTER
                        background = Ui.round(Ui.c(this@FriendChatActivity, R.color.brand), Ui.dp(this@FriendChatActivity, 14))
                    }, Ui.lp(Ui.dp(this@FriendChatActivity, 28), Ui.dp(this@FriendChatActivity, 28)))
                    addView(Ui.text(this@FriendChatActivity, "  " + tr(R.string.f_voice_sec, m.optInt("sec")), 15f, Ui.c(this@FriendChatActivity, R.color.ink), true))
                })
            }
            // Blank text adds no view, so image-only or voice-only messages have no empty line.
            val body = m.optString("text"); if (body.isNotBlank()) bubble.addView(Ui.text(this, body, 15f, Ui.c(this@FriendChatActivity, R.color.ink)).apply { setTextIsSelectable(true); maxWidth = Ui.dp(this@FriendChatActivity, 250) })
            // 버튼 — 누르면 액션 실행 후 완료 표시
            val btns = m.optJSONArray("buttons")?.takeIf { !m.optBoolean("done") }
            if (btns != null) {
                for (bi in 0 until btns.length()) {
                    val b = btns.getJSONObject(bi)
                    bubble.addView(Ui.pill(this, b.optString("label"), Ui.c(this@FriendChatActivity, R.color.card), Ui.c(this@FriendChatActivity, R.color.ink)) {
                        Thread {
                            // Runs the button's act through FriendHub.action and marks message
                            // index i done only if that call succeeds, so the buttons disappear on
                            // the next redraw. On failure the toast shows the error text instead.
                            val r = try { FriendHub.action(this@FriendChatActivity, f, b.optString("act")).also { FriendHub.markDone(this@FriendChatActivity, f.id, i) } } catch (e: Throwable) { tr(R.string.f_failed, e.message ?: "") }
                            // Resetting lastCount forces the rebuild, because marking a message
                            // done leaves the log length unchanged.
                            main.post { toast(r); lastCount = -1; draw() }
                        }.start()
                    }.apply { textSize = 14f }, android.widget.LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = Ui.dp(this@FriendChatActivity, 6) })
                }
            }
            // Mine rows align to the end, others to the start, and bubble and meta line up along
            // their bottom edge.
            val row = android.widget.LinearLayout(this).apply {
                gravity = (if (mine) android.view.Gravity.END else android.view.Gravity.START) or android.view.Gravity.BOTTOM
            }
            // 시간 + 읽음(1, 내 메시지만) — 버블 아래쪽에 붙음
            val meta = Ui.vbox(this).apply {
                gravity = if (mine) android.view.Gravity.END else android.view.Gravity.START
                setPadding(Ui.dp(this@FriendChatActivity, 5), 0, Ui.dp(this@FriendChatActivity, 5), Ui.dp(this@FriendChatActivity, 1))
                if (mine && !isKimchi) {   // 읽음 = 상대가 내 메시지를 연 시각과 메시지 시각 비교
                    // Shows 1 while the message's at is later than readAt; for example, with
                    // read=1000 a message at 1500 shows it and one at 900 does not.
                    val at = m.optLong("at"); if (at > read) addView(Ui.text(this@FriendChatActivity, "1", 11f, 0xFFF2B705.toInt(), true))
                }
                // Only the last bubble of a group carries the time.
                if (lastOfGroup) {
                    addView(Ui.text(this@FriendChatActivity, fmt.format(java.util.Date(m.optLong("at"))), 10f, Ui.c(this@FriendChatActivity, R.color.sub)))
                }
            }
            // For mine, meta is added before the bubble so the time sits to its left; for others,
            // the bubble comes first.
            if (mine) {
                row.addView(meta); row.addView(bubble)
            } else {
                // 상대·김치 — 첫 버블만 아바타(김치는 로고)·이름, 나머지는 아바타 슬롯만 차지해 정렬
                val slot = android.widget.FrameLayout(this)
                if (first && !isKimchi) slot.addView(FriendUi.avatar(this, f.label, 38, true), android.widget.FrameLayout.LayoutParams(Ui.dp(this@FriendChatActivity, 38), Ui.dp(this@FriendChatActivity, 38)))
                if (first && isKimchi) slot.addView(kimchiFace(38), android.widget.FrameLayout.LayoutParams(Ui.dp(this@FriendChatActivity, 38), Ui.dp(this@FriendChatActivity, 38)))
                val col = Ui.vbox(this)
                if (first && !isKimchi) col.addView(Ui.text(this@FriendChatActivity, f.label, 12f, Ui.c(this@FriendChatActivity, R.color.sub)).apply { setPadding(Ui.dp(this@FriendChatActivity, 2), 0, 0, Ui.dp(this@FriendChatActivity, 3)) })
                val h = Ui.hbox(this); h.gravity = android.view.Gravity.BOTTOM; h.addView(bubble); h.addView(meta); col.addView(h)
                val rr = Ui.hbox(this); rr.gravity = android.view.Gravity.TOP
                // First bubbles reserve a 38dp square for the avatar; later ones keep the 38dp
                // width at 1px height, so their bubbles stay lined up without extra vertical
                // space.
                rr.addView(slot, android.widget.LinearLayout.LayoutParams(Ui.dp(this@FriendChatActivity, 38), if (first) Ui.dp(this@FriendChatActivity, 38) else 1).apply { marginEnd = Ui.dp(this@FriendChatActivity, 8) })
                rr.addView(col)
                row.addView(rr)
            }
            // A new group gets a 10dp gap, and bubbles within a group get 3dp.
            list.addView(row, android.widget.LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { topMargin = Ui.dp(this@FriendChatActivity, if (first) 10 else 3) })
        }
        // Posted so it runs after the new rows are laid out; fullScroll(FOCUS_DOWN) then brings
        // the newest message into view.
        scroll.post { scroll.fullScroll(ScrollView.FOCUS_DOWN) }
    }

    // 메시지의 보낸 이(who) 값
    private fun whoOf(m: org.json.JSONObject): String {
        // The only reader of the sender field; draw compares its results to decide grouping.
        return m.optString("who")
    }

    // 로그의 보낸 이 이름을 표시 라벨로
    private fun whoLabel(who: String): String {
        // Maps exact who strings built from the current label to localized captions; for a label
        // A, "A 김치(답)" becomes f_who_friend_answer. Any other value, including one built from a
        // different label, is returned unchanged.
        val name = f.label
        return when {
            who == "내 김치→$name 김치" -> tr(R.string.f_who_my_to, name)
            who == "내 김치→$name" -> tr(R.string.f_who_my_tell, name)
            who == "내 김치(대신 답함)" -> tr(R.string.f_who_my_answered)
            who == "$name 김치→내 김치" -> tr(R.string.f_who_friend_asked, name)
            who == "$name 김치(답)" -> tr(R.string.f_who_friend_answer, name)
            who == "$name 김치" -> tr(R.string.f_who_friend_kimchi, name)
            else -> who
        }
    }

    private fun toast(s: String) {
        android.widget.Toast.makeText(this, s, android.widget.Toast.LENGTH_SHORT).show()
    }

    // 사진 갤러리 — 골라서 JPEG 로 줄여 photo 로 보냄
    private val pickPhoto = registerForActivityResult(androidx.activity.result.contract.ActivityResultContracts.GetContent()) { uri ->
        uri ?: return@registerForActivityResult
        // Registered as a property initializer so it exists before the activity starts, as the
        // Activity Result API requires. A cancelled pick gives a null uri and does nothing, and an
        // empty err below means success.
        Thread {
            val err = try {
                val bmp = com.dalvodex.kimchi.phone.MediaIo.loadBitmap(this, uri, 1280) ?: throw IllegalStateException(tr(R.string.f_err_photo_read))
                val bos = java.io.ByteArrayOutputStream(); var q = 82
                // Tries JPEG quality 82, then lowers it by 12 while the output is over 700,000
                // bytes and the next quality is above 30. That gives at most 82, 70, 58, 46 and
                // 34, and the last result is sent even if it is still over the limit.
                do { bos.reset(); bmp.compress(android.graphics.Bitmap.CompressFormat.JPEG, q, bos); q -= 12 } while (bos.size() > 700_000 && q > 30)
                FriendHub.photo(this, f, bos.toByteArray()); ""
            } catch (e: Throwable) { tr(R.string.f_photo_fail, e.message ?: "") }
            // Redraws whether or not the send succeeded, so a stored photo appears at once.
            main.post { if (err.isNotEmpty()) toast(err); draw() }
        }.start()
    }

    // 보내기 — 친구에게는 직접, 내 김치에게는 대신 처리 후 답 들어오면 채팅에 이어감
    private fun sendText() { val t = input.text.toString().trim(); if (t.isEmpty()) return; input.setText(""); Thread {
        // In agent mode, ask returns an id and the list is redrawn to show the request. The thread
        // then sleeps 3 seconds, polls and checks answer(id), up to 60 seconds in all (about 20
        // tries), and reports the offline message if nothing arrives.
        val err = if (agentMode) try {
            val id = FriendHub.ask(this, f, t); main.post { draw() }
            val deadline = System.currentTimeMillis() + 60_000; var a: String? = null
            while (System.currentTimeMillis() < deadline && a == null) { Thread.sleep(3000); FriendHub.poll(this); a = FriendHub.answer(id) }
            if (a == null) tr(R.string.f_friend_offline) else ""
        } catch (e: Throwable) { tr(R.string.f_send_fail, e.message ?: "") }
        else try { FriendHub.chat(this, f, t); "" } catch (e: Throwable) { tr(R.string.f_send_fail, e.message ?: "") }
        // Every path ends by redrawing on the main thread, with a toast only when there is an
        // error text.
        main.post { if (err.isNotEmpty()) toast(err); draw() }
    }.start() }

    // 음성메모 녹음
    private var rec: android.media.MediaRecorder? = null
    /**
     * Output file of the current or last recording, named by the millisecond so each recording
     * gets a new name in cacheDir.
     */
    private var recFile: java.io.File? = null
    /**
     * Wall-clock start, used by stopRec to work out the seconds value sent with the memo.
     */
    private var recStart = 0L

    /**
     * Set in onCreate; the non-null assertions in toggleRec and stopRec depend on that.
     */
    private var recBtn: ImageView? = null
    /**
     * A second tap while rec is set stops and sends. Without RECORD_AUDIO this only requests the
     * permission and returns, so recording starts on a later tap.
     */
    private fun toggleRec() {
        if (rec != null) { stopRec(); return }
        if (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(android.Manifest.permission.RECORD_AUDIO), 41); return
        }
        recFile = java.io.File(cacheDir, "vm_${System.currentTimeMillis()}.m4a")
        // API 31 and later use the constructor that takes a Context; older versions use the
        // deprecated no-argument one.
        val r = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) android.media.MediaRecorder(this) else @Suppress("DEPRECATION") android.media.MediaRecorder()
        r.setAudioSource(android.media.MediaRecorder.AudioSource.MIC)
        r.setOutputFormat(android.media.MediaRecorder.OutputFormat.MPEG_4)
        r.setAudioEncoder(android.media.MediaRecorder.AudioEncoder.AAC)
        r.setAudioEncodingBitRate(32000); r.setAudioSamplingRate(22050)  // 음성메모 경량 — 60s ≈ 240KB
        // At 60 seconds the recorder reports MAX_DURATION_REACHED, and the listener posts stopRec
        // to the main thread, so the memo is sent just as after a manual stop.
        r.setMaxDuration(60_000)
        r.setOutputFile(recFile!!.absolutePath)
        r.setOnInfoListener { _, what, _ -> if (what == android.media.MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) main.post { stopRec() } }
        // If prepare or start throws, the recorder is released and rec stays null, so the next tap
        // starts over.
        try { r.prepare(); r.start() } catch (e: Throwable) {
            try { r.release() } catch (_: Throwable) {}
            toast(tr(R.string.f_failed, e.message ?: "")); return
        }
        // rec is set only after a successful start, and toggleRec uses exactly that to tell the
        // two states apart.
        rec = r; recStart = System.currentTimeMillis()
        recBtn!!.background = Ui.round(Ui.c(this@FriendChatActivity, R.color.brand), Ui.dp(this@FriendChatActivity, 22))
        recBtn!!.setImageResource(R.drawable.ic4_f_microphone)  // 녹음 중 채운 마이크
        recBtn!!.imageTintList = android.content.res.ColorStateList.valueOf(0xFFFFFFFF.toInt())
        toast(tr(R.string.f_recording))
    }

    private fun stopRec() {
        // rec is cleared first, so a second call (a tap plus the max-duration event) returns at
        // once; errors from stop() are ignored.
        val r = rec ?: return; rec = null
        try { r.stop() } catch (_: Throwable) {}
        r.release()
        recBtn!!.background = Ui.round(0x00000000, Ui.dp(this@FriendChatActivity, 22))
        recBtn!!.setImageResource(R.drawable.ic4_microphone)  // 녹음 끝 — 일반 마이크
        recBtn!!.imageTintList = android.content.res.ColorStateList.valueOf(Ui.c(this@FriendChatActivity, R.color.sub))
        val file = recFile ?: return
        // Elapsed whole seconds, never less than 1: 2.7 s gives 2 and 0.4 s gives 1. Files under
        // 500 bytes are rejected as too short.
        val sec = (((System.currentTimeMillis() - recStart) / 1000).toInt()).coerceAtLeast(1)
        if (sec < 1 || file.length() < 500) { toast(tr(R.string.f_too_short)); return }
        Thread {
            // The upload runs off the main thread, and a redraw follows either way.
            val err = try { FriendHub.voice(this, f, file, sec); "" } catch (e: Throwable) { tr(R.string.f_voice_fail, e.message ?: "") }
            main.post { if (err.isNotEmpty()) toast(err); draw() }
        }.start()
    }

    private var player: android.media.MediaPlayer? = null
    /**
     * Keeps at most one player: any earlier one is released first. prepare() runs synchronously on
     * the calling thread, the player releases itself and clears player on completion, and any
     * setup error releases the new player and shows a toast.
     */
    private fun play(path: String) {
        try { player?.release() } catch (_: Throwable) {}
        player = null
        val mp = android.media.MediaPlayer()
        try {
            player = mp.apply {
                setDataSource(path)
                setOnCompletionListener { it.release(); player = null }
                prepare(); start()
            }
        } catch (e: Throwable) {
            try { mp.release() } catch (_: Throwable) {}
            toast(tr(R.string.f_failed, e.message ?: ""))
        }
    }

    // 김치 아바타 — 원형 로고
    private fun kimchiFace(size: Int): ImageView = ImageView(this).apply {
        // The agent avatar: a rounded background of half the size forms a circle, and the oval
        // outline with clipToOutline crops the logo to it.
        setImageResource(R.drawable.ic3_logo)
        scaleType = ImageView.ScaleType.CENTER_CROP
        background = Ui.round(0xFFFFFFFF.toInt(), Ui.dp(context, size / 2), 0xFFCFE8B4.toInt(), Ui.dp(context, 1))
        clipToOutline = true
        outlineProvider = object : android.view.ViewOutlineProvider() {
            override fun getOutline(v: View, o: android.graphics.Outline) { o.setOval(0, 0, v.width, v.height) }
        }
    }

    companion object {
        /**
         * Volatile so that writes made here on the main thread are visible to other threads
         * reading it; it holds the open conversation's id between onResume and onPause and is null
         * otherwise.
         */
        @Volatile var showing: String? = null   // 대화방 열린 친구 id
        /**
         * Puts the id under the "friend" key that onCreate reads back.
         */
        fun open(ctx: android.content.Context, friendId: String) {
            ctx.startActivity(android.content.Intent(ctx, FriendChatActivity::class.java).putExtra("friend", friendId))
        }
    }
}
