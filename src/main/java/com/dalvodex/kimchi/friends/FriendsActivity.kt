/*
 * Builds a three-tab social screen (friends, chats, settings) whose scrolling body is torn down
 * and rebuilt by draw() whenever the tab, stored data or poll results change. The key in tab picks
 * which of friendsTab, chatsTab or settingsTab fills the body, while the bottom tab bar and the
 * title are refreshed on every draw. Background work runs on plain threads and hands results back
 * through the main-looper Handler, so views are only changed on the main thread. Polling through
 * tick runs only between onResume and onPause, and dialogs built with ask, bg and bgOr pass user
 * input to handler objects and then redraw.
 */
package com.dalvodex.kimchi.friends

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.Ui
import com.dalvodex.kimchi.tr
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray

/**
 * 친구 화면 — 하단 탭 3개(친구 / 대화 / 설정).
 *  · 친구 탭: 내 프로필 + 친구 목록 + 방 목록.
 *  · 대화 탭: 대화 있는 친구만 + 마지막 말 + 시각 + 안읽음 배지, 최근 대화순.
 *  · 설정 탭: 범위 선택 + 빈 시간 · 비밀 + 스킬.
 *
 * 탭을 바꾸면 같은 화면 안에서 다시 그린다.
 */
class FriendsActivity : AppCompatActivity() {

    companion object {
        /**
         * Starts the screen from any Context with no extras, so a new instance opens on the
         * default tab held in tab.
         */
        fun open(ctx: Context) { ctx.startActivity(Intent(ctx, FriendsActivity::class.java)) }
    }

    /**
     * Current tab key: "friends", "chats", or anything else, which draw() treats as settings.
     * Within this class it is read only inside draw(), so every change to it is followed by a
     * draw() call.
     */
    internal var tab = "chats"
    /**
     * Holds the current tab's content; it is emptied and refilled on each draw(). It is assigned
     * in onCreate, so draw() must not run before that.
     */
    private lateinit var body: LinearLayout
    private lateinit var tabs: LinearLayout
    private lateinit var title: TextView
    // 폴링은 백그라운드 스레드에서 하고, 새 게 있으면 메인에서 다시 그린다.
    private val main = Handler(Looper.getMainLooper())
    /**
     * Each run starts one poll on a new thread and reschedules itself on the main looper, so polls
     * keep coming until onPause removes the pending callback.
     */
    private val tick = object : Runnable {
        override fun run() {
            Thread {
                // A poll that throws counts as 0 new items, so errors never cause a redraw and
                // never stop the loop.
                val n = runCatching { FriendHub.poll(this@FriendsActivity) }.getOrDefault(0)
                // Views may only be touched on the main thread, so the redraw is posted back
                // rather than run here.
                if (n > 0) main.post { draw() }
            }.start()
            // 신호 채널이 연결돼 있으면 1분, 아니면 8초 간격.
            val gap = if (RtcSignal.connected) 60_000L else 8_000L
            // The interval is chosen again at each run, so a change in the connection state takes
            // effect from the next cycle.
            main.postDelayed(this, gap)
        }
    }

    override fun onCreate(s: Bundle?) {
        super.onCreate(s)
        window.statusBarColor = Ui.c(this, R.color.card)
        // Layout from top to bottom: a back/title/add bar, a scrolling body that takes all spare
        // height, a divider, then the tab bar.
        val root = Ui.vbox(this).apply { setBackgroundColor(Ui.c(this@FriendsActivity, R.color.card)) }
        val bar = Ui.hbox(this).apply {
            setPadding(Ui.dp(this@FriendsActivity, 4), Ui.dp(this@FriendsActivity, 6),
                Ui.dp(this@FriendsActivity, 8), Ui.dp(this@FriendsActivity, 2))
            addView(FriendUi.icon(this@FriendsActivity, R.drawable.ic4_caret_left,
                Ui.c(this@FriendsActivity, R.color.ink), 24) { finish() })
            // The title starts empty; draw() sets its text from the current tab.
            title = Ui.text(this@FriendsActivity, "", 22f, Ui.c(this@FriendsActivity, R.color.ink), true)
            // Width 0 with weight 1 lets the title take the free space and pushes the add icon to
            // the right end.
            addView(title, Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(FriendUi.icon(this@FriendsActivity, R.drawable.ic4_user_plus,
                Ui.c(this@FriendsActivity, R.color.ink), 26) { addMenu() })
        }
        root.addView(bar)

        body = Ui.vbox(this).apply { setPadding(0, Ui.dp(this@FriendsActivity, 4), 0, Ui.dp(this@FriendsActivity, 24)) }
        // body is the ScrollView's only child, so all tab content scrolls together while the top
        // bar and the tab bar stay fixed.
        val scroll = ScrollView(this).apply { addView(body); isVerticalScrollBarEnabled = false }
        // Height 0 with weight 1 makes the scroll area fill the space between the top bar and the
        // tab bar.
        root.addView(scroll, Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))

        root.addView(FriendUi.divider(this))
        tabs = Ui.hbox(this).apply {
            setPadding(Ui.dp(this@FriendsActivity, 8), Ui.dp(this@FriendsActivity, 4),
                Ui.dp(this@FriendsActivity, 8), Ui.dp(this@FriendsActivity, 6))
            setBackgroundColor(Ui.c(this@FriendsActivity, R.color.card))
        }
        root.addView(tabs)
        setContentView(root)

        // Runs only at creation. ensureRegistered runs first and shares one runCatching with sync,
        // so if registration throws, sync is skipped, but the redraw is still posted.
        Thread {
            // 등록 뒤 친구 목록·방 동기화. 실패해도 다시 그린다.
            runCatching { Friends.ensureRegistered(this); Friends.sync(this) }
            main.post { draw() }
        }.start()
    }
    override fun onResume() {
        super.onResume()
        // Redraws at once on return, so changes made on other screens show up without waiting for
        // a poll.
        draw()
        // While resumed, FriendHub can ask for a redraw through this callback; onPause clears it
        // again.
        FriendHub.onUpdate = { draw() }
        // post rather than postDelayed makes the first poll run right away.
        main.post(tick)                   // 열려 있는 동안만 폴링
        RtcSignal.keepOpen(this, true)
    }
    override fun onPause() {
        // These two steps undo onResume; without removeCallbacks the tick loop would keep polling
        // after the screen is left.
        FriendHub.onUpdate = null
        main.removeCallbacks(tick)
        super.onPause()
    }

    internal fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_SHORT).show()
    /** 작업을 백그라운드에서 돌리고 결과(또는 오류) 문자열을 done 에 넘긴다. */
    internal fun bg(work: () -> String, done: (String) -> Unit) = bgOr(work, done, done)
    /** 성공(done)/실패(fail) 분리 — 실패는 오류 문구로 넘긴다. */
    private fun bgOr(work: () -> String, fail: (String) -> Unit, done: (String) -> Unit) {
        // work runs off the main thread and its result or exception is captured by runCatching,
        // then delivered on the main thread. On success done gets work's string; on failure fail
        // gets the f_error text built from the exception message, or from "" when there is none.
        // bg passes the same callback for both.
        Thread {
            val r = runCatching(work)
            main.post { r.fold(done) { e -> fail(tr(R.string.f_error, e.message ?: "")) } }
        }.start()
    }
    /**
     * On OK the EditText text, pre-filled with pre and showing hint when empty, is trimmed and
     * passed to ok, e.g. "  hi " → "hi". Cancel closes the dialog without calling ok.
     */
    private fun ask(titleS: String, hint: String = "", pre: String = "", ok: (String) -> Unit) {
        val et = EditText(this).apply {
            this.hint = hint
            setText(pre); setPadding(Ui.dp(this@FriendsActivity, 20), Ui.dp(this@FriendsActivity, 12), Ui.dp(this@FriendsActivity, 20), Ui.dp(this@FriendsActivity, 12))
        }
        AlertDialog.Builder(this).setTitle(titleS).setView(et)
            .setPositiveButton(tr(R.string.f_ok)) { _, _ -> ok(et.text.toString().trim()) }
            .setNegativeButton(tr(R.string.f_cancel), null).show()
    }

    /** 한 번 그리기 — 상단 타이틀 + 탭바 배지 갱신 + 현재 탭 본문. */
    internal fun draw() {
        // 탭바
        tabs.removeAllViews()
        // The unread total is read once per draw and shown only on the chats button, and only when
        // it is above 0.
        val unread = FriendHub.totalUnread(this)
        // Tab buttons are rebuilt from scratch on every draw, so the highlight and badge always
        // match the current tab and count.
        for ((key, labelS, icon) in listOf(
            Triple("friends", tr(R.string.f_tab_friends), R.drawable.ic4_users),
            Triple("chats", tr(R.string.f_tab_chats), R.drawable.ic4_chats_circle),
            Triple("settings", tr(R.string.f_tab_settings), R.drawable.ic4_gear_six))) {
            // on gives the icon and label the brand color; the other tabs use the sub color.
            val on = tab == key
            val col = Ui.c(this, if (on) R.color.brand else R.color.sub)
            tabs.addView(FrameLayout(this).apply {
                // A tap only switches the key and redraws; no other screen is opened.
                setOnClickListener { tab = key; draw() }
                addView(Ui.vbox(this@FriendsActivity).apply {
                    gravity = Gravity.CENTER_HORIZONTAL
                    setPadding(0, Ui.dp(this@FriendsActivity, 4), 0, Ui.dp(this@FriendsActivity, 2))
                    addView(FriendUi.icon(this@FriendsActivity, icon, col, 26, 2))
                    addView(Ui.text(this@FriendsActivity, labelS, 11f, col, on))
                }, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
                if (key == "chats" && unread > 0)
                    // The badge sits at the top center of the button and is shifted 26 dp to the
                    // right by its left margin.
                    addView(FriendUi.badge(this@FriendsActivity, unread),
                        FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.CENTER_HORIZONTAL)
                            .apply { leftMargin = Ui.dp(this@FriendsActivity, 26) })
            }, Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        }
        // 타이틀
        title.text = tr(when (tab) {
            "friends" -> R.string.f_tab_friends
            "chats" -> R.string.f_tab_chats
            else -> R.string.f_tab_settings
        })
        title.setPadding(Ui.dp(this@FriendsActivity, 2), 0, 0, 0)
        // 본문
        body.removeAllViews()
        // Any key other than friends or chats falls through to the settings tab.
        when (tab) {
            "friends" -> friendsTab()
            "chats" -> chatsTab()
            else -> settingsTab()
        }
    }

    /**
     * Shared row layout: a horizontal box with fixed padding and the theme's
     * selectableItemBackground, so taps show the platform's press feedback.
     */
    private fun row(): LinearLayout = Ui.hbox(this).apply {
        setPadding(Ui.dp(this@FriendsActivity, 18), Ui.dp(this@FriendsActivity, 9),
            Ui.dp(this@FriendsActivity, 10), Ui.dp(this@FriendsActivity, 9))
        val tv = TypedValue(); theme.resolveAttribute(android.R.attr.selectableItemBackground, tv, true)
        setBackgroundResource(tv.resourceId)
    }
    /**
     * Section caption in the sub color, with more padding above than below to set groups apart.
     */
    private fun header(s: String): TextView = Ui.text(this, s, 12f, Ui.c(this, R.color.sub)).apply {
        setPadding(Ui.dp(this@FriendsActivity, 18), Ui.dp(this@FriendsActivity, 14),
            Ui.dp(this@FriendsActivity, 18), Ui.dp(this@FriendsActivity, 4))
    }

    // ═══════════════════════════ 1) 친구 탭 ═══════════════════════════

    private fun friendsTab() {
        // 내 프로필
        val me = Friends.myName(this).ifEmpty { tr(R.string.f_me) }
        // The profile row comes first and has no click handler; me falls back to the f_me string
        // when no name is stored.
        body.addView(row().apply {
            addView(FriendUi.avatar(this@FriendsActivity, me, 58))
            addView(Ui.vbox(this@FriendsActivity).apply {
                setPadding(Ui.dp(this@FriendsActivity, 14), 0, 0, 0)
                addView(Ui.text(this@FriendsActivity, me, 17f, Ui.c(this@FriendsActivity, R.color.ink), true))
                addView(Ui.text(this@FriendsActivity, tr(R.string.f_my_kimchi), 13f, Ui.c(this@FriendsActivity, R.color.sub)))
            }, Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        })
        // The divider's layout params are cast and changed in place, which requires
        // FriendUi.divider to return a view that already has LinearLayout.LayoutParams.
        body.addView(FriendUi.divider(this).apply {
            (layoutParams as LinearLayout.LayoutParams).setMargins(Ui.dp(this@FriendsActivity, 18), Ui.dp(this@FriendsActivity, 6),
                Ui.dp(this@FriendsActivity, 18), 0)
        })

        val friends = Friends.list(this)
        // With no friends, the empty state replaces the rest of the tab; the return also skips the
        // room list and the new-room row.
        if (friends.isEmpty()) {
            body.addView(FriendUi.empty(this, tr(R.string.f_no_friends_t),
                tr(R.string.f_no_friends), tr(R.string.f_add_friend)) { addMenu() })
            return
        } else {
            body.addView(header(tr(R.string.f_friends_n, friends.size)))
            friends.forEach { f ->
                body.addView(row().apply {
                    // A tap opens the chat with this friend's id; a long press opens friendMenu.
                    setOnClickListener { FriendChatActivity.open(this@FriendsActivity, f.id) }
                    // Returning true consumes the long press, so the click listener does not fire
                    // as well.
                    setOnLongClickListener { friendMenu(f); true }
                    addView(FriendUi.avatar(this@FriendsActivity, f.label, 46))
                    addView(Ui.text(this@FriendsActivity, f.label, 16f, Ui.c(this@FriendsActivity, R.color.ink)).apply {
                        setPadding(Ui.dp(this@FriendsActivity, 14), 0, 0, 0)
                    }, Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                    // 음성·영상 통화
                    addView(FriendUi.icon(this@FriendsActivity, R.drawable.ic4_phone,
                        Ui.c(this@FriendsActivity, R.color.sub), 22) { CallActivity.call(this@FriendsActivity, f.id, false) })
                    // The two call icons differ only in the boolean passed with the friend id:
                    // false under the phone icon, true under the camera icon.
                    addView(FriendUi.icon(this@FriendsActivity, R.drawable.ic4_video_camera,
                        Ui.c(this@FriendsActivity, R.color.sub), 22) { CallActivity.call(this@FriendsActivity, f.id, true) })
                })
            }
        }

        // 방 목록 — 줄마다 남은 할 일 수와 인원, 맨 아래 새 방 만들기.
        val rooms = Family.rooms(this)
        // The header is shown even with no rooms, reading a count of 0, and the new-room row still
        // follows.
        body.addView(header(tr(R.string.f_rooms_n, rooms.size)))
        rooms.forEach { r ->
            val rid = r.optString("rid")
            body.addView(row().apply {
                setOnClickListener { roomDialog(rid) }
                addView(FriendUi.avatar(this@FriendsActivity, r.optString("name"), 46))
                // Counts items whose done flag is false or missing; e.g. three items with one done
                // gives 2. A room without an items array counts 0.
                val pending = (r.optJSONArray("items")?.let { items ->
                    (0 until items.length()).count { !items.getJSONObject(it).optBoolean("done") }
                } ?: 0)
                addView(Ui.vbox(this@FriendsActivity).apply {
                    setPadding(Ui.dp(this@FriendsActivity, 14), 0, 0, 0)
                    addView(Ui.text(this@FriendsActivity, r.optString("name"), 16f, Ui.c(this@FriendsActivity, R.color.ink)))
                    // The subtitle gets the pending count and the member count, with 0 members
                    // when the members array is missing.
                    addView(Ui.text(this@FriendsActivity,
                        tr(R.string.f_room_sub, pending, r.optJSONArray("members")?.length() ?: 0),
                        13f, Ui.c(this@FriendsActivity, R.color.sub)))
                }, Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            })
        }
        // The new-room row is always the last row of the friends tab.
        body.addView(row().apply {
            setOnClickListener { newRoom() }
            addView(Ui.text(this@FriendsActivity, tr(R.string.f_new_room), 15f, Ui.c(this@FriendsActivity, R.color.brand), true)
                .apply { setPadding(Ui.dp(this@FriendsActivity, 4), 0, 0, 0) })
        })
    }

    /** 새 방 — 친구를 고르고 이름을 묻는다. */
    private fun newRoom() {
        // At least one friend is needed; otherwise a toast is shown and no dialog opens.
        val friends = Friends.list(this)
        if (friends.isEmpty()) { toast(tr(R.string.f_add_friend_first)); return }
        // picked is indexed like friends, so the checkbox at position w maps directly to
        // friends[w]; all boxes start unchecked.
        val picked = BooleanArray(friends.size)
        AlertDialog.Builder(this).setTitle(tr(R.string.f_room_pick))
            .setMultiChoiceItems(friends.map { it.label }.toTypedArray(), picked) { _, w, ch -> picked[w] = ch }
            .setPositiveButton(tr(R.string.f_next)) { _, _ ->
                val sel = friends.filterIndexed { i, _ -> picked[i] }
                // With nothing selected the flow ends without asking for a name; otherwise
                // NewRoomName gets the selected friends and the final name.
                if (sel.isEmpty()) return@setPositiveButton
                // The name field starts filled with the default name. If it is cleared, the room
                // still gets the default.
                ask(tr(R.string.f_room_name), tr(R.string.f_room_name_hint), tr(R.string.f_room_name_default)) { name ->
                    NewRoomName(this, sel)(name.ifEmpty { tr(R.string.f_room_name_default) })
                }
            }
            .setNegativeButton(tr(R.string.f_cancel), null).show()
    }

    /** 방 대화상자 — 할 일 목록 · 체크(완료 표시) · 새 항목 추가 · 완료 비우기. */
    private fun roomDialog(rid: String) {
        // Rooms are read again on each open, so the dialog shows the latest stored state; a rid
        // that matches no room opens nothing.
        val room = Family.rooms(this).firstOrNull { it.optString("rid") == rid } ?: return
        val items = room.optJSONArray("items") ?: JSONArray()
        // sortedBy on a Boolean puts unfinished items (false) before finished ones, and since the
        // sort is stable each group keeps its stored order.
        val list = (0 until items.length()).map { items.getJSONObject(it) }
            .sortedBy { it.optBoolean("done") }
        // Each label is the first two characters of the kind's LISTS value (blank for an unknown
        // kind), the text, " (when)" if when is not blank, and " · by"; e.g. text "milk", when
        // "Sat", by "me" gives "<2 chars> milk (Sat) · me".
        val st = list.map { "${Family.LISTS[it.optString("list")]?.take(2) ?: ""} ${it.optString("text")}" +
            (it.optString("when").takeIf(String::isNotBlank)?.let { w -> " ($w)" } ?: "") +
            " · ${it.optString("by")}" }.toTypedArray()
        // checked is built from the same sorted list as st, so index w in the click callback means
        // list[w]; that is why list itself is passed to RoomItemToggle.
        val checked = list.map { it.optBoolean("done") }.toBooleanArray()
        val b = AlertDialog.Builder(this).setTitle("🏠 ${room.optString("name")}")
        // An empty room shows a message instead of checkboxes. Otherwise each tick runs
        // RoomItemToggle in the background and RoomDialogToast gets the done or undo label, or the
        // error text on failure.
        if (list.isEmpty()) b.setMessage(tr(R.string.f_room_empty))
        else b.setMultiChoiceItems(st, checked) { _, w, ch ->
            bg({ RoomItemToggle(this, room, list, w, ch)(); tr(if (ch) R.string.f_done_mark else R.string.f_undo_mark) }, RoomDialogToast(this))
        }
        // Adding takes two steps: pick a list kind from the LISTS keys, shown in key order so
        // elementAt(n) gives the chosen key, then enter the text. The event hint is used only for
        // the kind "event".
        b.setPositiveButton(tr(R.string.f_add_item)) { _, _ ->
            AlertDialog.Builder(this).setItems(Family.LISTS.keys.map { Family.listName(this, it) }.toTypedArray()) { _, n ->
                val kind = Family.LISTS.keys.elementAt(n)
                ask(Family.listName(this, kind), tr(if (kind == "event") R.string.f_hint_event else R.string.f_hint_shop), "", RoomSaveInput(this, kind, rid))
            }.show()
        }
        // Clearing runs in the background, and RoomClearResult gets either the returned string or
        // the error text.
        b.setNeutralButton(tr(R.string.f_clear_done)) { _, _ ->
            bg(RoomClear(this, rid), RoomClearResult(this))
        }
        // Only Close triggers a redraw here, which rebuilds the room rows from stored data.
        b.setNegativeButton(tr(R.string.f_close)) { _, _ -> draw() }.show()
    }

    /** 친구별 권한 — 일정 공개 정도 · 기억 · 가족 표시 · 초기화. */
    private fun permDialog(f: Friends.Friend) {
        // Permissions are read once when the dialog opens; each change reopens the dialog so its
        // labels are rebuilt from fresh values.
        val p = Perm.get(this, f.id)
        // calNames lines up by position with Perm.CALS: the current value's index in CALS picks
        // its label.
        val calNames = arrayOf(tr(R.string.f_cal_none), tr(R.string.f_cal_busy),
            tr(R.string.f_cal_detail))
        AlertDialog.Builder(this).setTitle(tr(R.string.f_perm_title, f.label))
            .setItems(arrayOf(
                tr(R.string.f_change_suffix, calNames[Perm.CALS.indexOf(p.cal)]),
                tr(R.string.f_change_suffix, tr(R.string.f_perm_mem, tr(if (p.mem) R.string.f_says else R.string.f_not_says))),
                tr(R.string.f_change_suffix, tr(R.string.f_perm_fam, tr(if (p.fam) R.string.f_shown else R.string.f_hidden))),
                tr(R.string.f_perm_contact),
                tr(R.string.f_perm_reset))
            ) { _, w ->
                when (w) {
                    // The single-choice list preselects the current level; picking stores CALS[n],
                    // dismisses the list and reopens the permission dialog.
                    0 -> AlertDialog.Builder(this).setSingleChoiceItems(calNames, Perm.CALS.indexOf(p.cal)) { d, n ->
                        Perm.set(this, f.id, cal = Perm.CALS[n]); d.dismiss(); permDialog(f) }.show()
                    // The memory and family toggles flip the value read when the dialog opened,
                    // then reopen it.
                    1 -> { Perm.set(this, f.id, mem = !p.mem); permDialog(f) }
                    2 -> { Perm.set(this, f.id, fam = !p.fam); permDialog(f) }
                    // Reset shows a toast and does not reopen; index 3 (contact) and any other
                    // index just reopen the dialog.
                    4 -> { Perm.reset(this, f.id); toast(tr(R.string.f_perm_reset_done)) }
                    else -> permDialog(f)
                }
            }
            .setNegativeButton(tr(R.string.f_close), null).show()
    }

    /** 오늘이면 시각, 아니면 날짜. */
    private val tf by lazy { FriendUi.dateFmt(this, "a h:mm", "hmm") }
    /**
     * tf and df are created on first use and then reused by every chat row.
     */
    private val df by lazy { FriendUi.dateFmt(this, "M월 d일", "MMMd") }
    private fun whenText(at: Long): String {
        // Both instants are formatted as yyyyMMdd in the default time zone and compared as
        // strings; e.g. a message from earlier today gets tf (time), one from yesterday gets df
        // (date). A missing at of 0 falls on a past day, so it shows a date.
        val today = SimpleDateFormat("yyyyMMdd", Locale.KOREA)
        val f = if (today.format(Date()) == today.format(Date(at))) tf else df
        return f.format(Date(at))
    }

    // ═══════════════════════════ 2) 대화 탭 ═══════════════════════════

    /** 대화 있는 친구만 + 마지막 말 + 시각 + 안읽음 배지, 마지막 대화순. */
    private fun chatsTab() {
        // Only friends for which lastOf returns a message are kept, each paired with it, and
        // sorted newest first by "at"; a message without at counts as 0 and sorts last.
        val rows = Friends.list(this)
            .mapNotNull { f -> FriendHub.lastOf(this, f.id)?.let { f to it } }
            .sortedByDescending { it.second.optLong("at") }
        if (rows.isEmpty()) {
            // 친구는 있는데 대화가 없으면 친구 탭으로, 친구가 없으면 추가 메뉴로.
            val haveFriends = Friends.list(this).isNotEmpty()
            // Friends.list is read again only to choose which empty state to show.
            body.addView(if (haveFriends)
                FriendUi.empty(this, tr(R.string.f_no_chats_t), tr(R.string.f_no_chats_friends),
                    tr(R.string.f_see_friends)) { tab = "friends"; draw() }
            else
                FriendUi.empty(this, tr(R.string.f_no_chats_t), tr(R.string.f_no_chats_none),
                    tr(R.string.f_add_friend)) { addMenu() })
            return
        }
        // 목록 맨 위 여백.
        body.addView(android.view.View(this), Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this@FriendsActivity, 4)))
        // Each row opens the chat on tap; unlike the friends tab, there is no long-press menu.
        rows.forEach { (f, last) ->
            body.addView(row().apply {
                setOnClickListener { FriendChatActivity.open(this@FriendsActivity, f.id) }
                addView(FriendUi.avatar(this@FriendsActivity, f.label, 50))
                // 가운데: 이름 + 마지막 말
                addView(Ui.vbox(this@FriendsActivity).apply {
                    setPadding(Ui.dp(this@FriendsActivity, 14), 0, Ui.dp(this@FriendsActivity, 8), 0)
                    addView(Ui.text(this@FriendsActivity, f.label, 16f, Ui.c(this@FriendsActivity, R.color.ink), true)
                        .apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END })
                    // Preview priority: a non-empty audio field wins, then image, then the text,
                    // with 🤝 in front when the who field contains 김치.
                    val lastLine = when {
                        last.optString("audio").isNotEmpty() -> tr(R.string.f_voice_msg)
                        last.optString("image").isNotEmpty() -> tr(R.string.f_photo)
                        else -> (if (last.optString("who").contains("김치")) "🤝 " else "") +
                            last.optString("text")
                    }
                    // Newlines become spaces, so the one visible line shows the start of the
                    // message as a single run of text instead of stopping at the first line break.
                    addView(Ui.text(this@FriendsActivity, lastLine.replace("\n", " "), 14f, Ui.c(this@FriendsActivity, R.color.sub)).apply {
                        maxLines = 1; ellipsize = TextUtils.TruncateAt.END
                        setPadding(0, Ui.dp(this@FriendsActivity, 2), 0, 0)
                    })
                }, Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                // 오른쪽: 시각 + 안읽음 배지
                addView(Ui.vbox(this@FriendsActivity).apply {
                    gravity = Gravity.END
                    setPadding(0, 0, Ui.dp(this@FriendsActivity, 8), 0)
                    // setSingleLine keeps the time from wrapping in the narrow right column.
                    addView(Ui.text(this@FriendsActivity, whenText(last.optLong("at")), 11f, Ui.c(this@FriendsActivity, R.color.sub))
                        .apply { setSingleLine() })
                    // The unread count is per friend; above 0 a badge is shown under the time.
                    val un = FriendHub.unread(this@FriendsActivity, f.id)
                    // With no unread messages, a 1 × 26 dp empty view takes the badge's place, so
                    // the right column keeps a fixed height either way.
                    if (un > 0)
                        addView(FriendUi.badge(this@FriendsActivity, un),
                            LinearLayout.LayoutParams(-2, -2).apply { topMargin = Ui.dp(this@FriendsActivity, 6) })
                    else
                        addView(android.view.View(this@FriendsActivity),
                            LinearLayout.LayoutParams(1, Ui.dp(this@FriendsActivity, 26)))
                })
            })
        }
    }

    // ═══════════════════════════ 3) 설정 탭 ═══════════════════════════

    /** 둥근 카드(soft 배경). */
    private fun card(): LinearLayout = Ui.vbox(this).apply {
        // Rounded soft-colored card with a 16 dp radius; callers may replace its padding, as the
        // second settings card does.
        background = Ui.round(Ui.c(this@FriendsActivity, R.color.soft), Ui.dp(this@FriendsActivity, 16))
        setPadding(Ui.dp(this@FriendsActivity, 16), Ui.dp(this@FriendsActivity, 14), Ui.dp(this@FriendsActivity, 16), Ui.dp(this@FriendsActivity, 14))
    }
    /**
     * Full width with 16 dp side margins and 6 dp vertical margins; every settings card uses these
     * params.
     */
    private fun cardLp() = Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
        setMargins(Ui.dp(this@FriendsActivity, 16), Ui.dp(this@FriendsActivity, 6),
            Ui.dp(this@FriendsActivity, 16), Ui.dp(this@FriendsActivity, 6))
    }

    /** 라디오식 pill — 단일 선택. */
    private fun chip(l: String, on: Boolean, click: () -> Unit): TextView =
        Ui.pill(this, l, Ui.c(this, if (on) R.color.brand else R.color.card),
            if (on) 0xFFFFFFFF.toInt() else Ui.c(this, R.color.ink), { click() }).apply {
            textSize = 14f
            // Selected: brand fill, white text and a border width of 0; unselected: card fill, ink
            // text and a 1 dp lineBrand border. This background replaces the one set by Ui.pill.
            background = Ui.round(Ui.c(this@FriendsActivity, if (on) R.color.brand else R.color.card),
                Ui.dp(this@FriendsActivity, 40), Ui.c(this@FriendsActivity, R.color.lineBrand), if (on) 0 else Ui.dp(this@FriendsActivity, 1))
        }

    /**
     * Three blocks in order: the scope card, the calendar and secrets card, and the skills card
     * with a tip below. Each control here saves its change and then calls draw(), which rebuilds
     * this tab with the new values.
     */
    private fun settingsTab() {
        // [1] 범위 — 규칙 설명 + 하나만 고르는 pill.
        body.addView(header(tr(R.string.f_scope_header)))
        body.addView(card().apply {
            // The rules text is built from the current scope, calendar setting and secret count,
            // so it changes whenever those do.
            addView(Ui.text(this@FriendsActivity, rulesText(), 13f, Ui.c(this@FriendsActivity, R.color.sub)).apply {
                layoutParams = Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    .apply { bottomMargin = Ui.dp(this@FriendsActivity, 10) }
            })
            // The scope is read once; the chip whose key equals it is drawn selected, and a stored
            // value matching none of the three keys selects no chip.
            val scope = FriendHub.scope(this@FriendsActivity)
            addView(Ui.hbox(this@FriendsActivity).apply {
                listOf("hello" to tr(R.string.f_scope_hello),
                    "daily" to tr(R.string.f_scope_daily),
                    "time" to tr(R.string.f_scope_time)).forEach { (k, l) ->
                    addView(chip(l, scope == k) { FriendHub.setScope(this@FriendsActivity, k); draw() },
                        Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                            .apply { marginEnd = Ui.dp(this@FriendsActivity, 6) })
                }
            })
        }, cardLp())

        // [2] 빈 시간 허용 토글 + 비밀 목록.
        body.addView(card().apply {
            // This card's padding replaces card()'s with less vertical and right padding, because
            // its rows carry their own.
            setPadding(Ui.dp(this@FriendsActivity, 16), Ui.dp(this@FriendsActivity, 6),
                Ui.dp(this@FriendsActivity, 8), Ui.dp(this@FriendsActivity, 6))
            // A tap reads calendarOk again and stores the opposite value rather than the value
            // shown, then redraws.
            addView(settingsTabLine(this@FriendsActivity, tr(R.string.f_free_time),
                tr(if (FriendHub.calendarOk(this@FriendsActivity)) R.string.f_told else R.string.f_cal_not_told)
            ) { FriendHub.setCalendarOk(this@FriendsActivity, !FriendHub.calendarOk(this@FriendsActivity)); draw() })
            addView(FriendUi.divider(this@FriendsActivity))
            // 한 줄에 하나씩.
            addView(settingsTabLine(this@FriendsActivity, tr(R.string.f_secrets),
                tr(R.string.f_count, FriendHub.secrets(this@FriendsActivity).size)
            ) {
                // The editor is pre-filled with the current secrets, one per line. On OK, lines
                // are trimmed and blank ones dropped, e.g. " a \n\n b" → "a\nb".
                ask(tr(R.string.f_secrets_ask), tr(R.string.f_secrets_hint),
                    FriendHub.secrets(this@FriendsActivity).joinToString("\n")) { text ->
                    val list = text.split("\n").map(String::trim)
                        .filter(String::isNotEmpty)
                    // SecretsSave gets the cleaned text joined by newlines; the toast depends on
                    // whether any line is left, and draw() updates the count on this line and in
                    // the rules text.
                    SecretsSave(this@FriendsActivity)(list.joinToString("\n")); toast(tr(if (list.isEmpty()) R.string.f_secrets_none else R.string.f_secrets_saved)); draw()
                }
            })
        }, cardLp())

        // [3] 스킬 + 제안.
        body.addView(header(tr(R.string.f_skills_header)))
        body.addView(card().apply {
            addView(Ui.text(this@FriendsActivity, skillsText(), 14f, Ui.c(this@FriendsActivity, R.color.ink)))
            // The offers block goes under the skills text with an 8 dp top margin, inside the same
            // card.
            addView(Ui.text(this@FriendsActivity, tr(R.string.f_offers, offersText()), 13f, Ui.c(this@FriendsActivity, R.color.sub)).apply {
                layoutParams = Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    .apply { topMargin = Ui.dp(this@FriendsActivity, 8) }
            })
        }, cardLp())
        // The tip sits outside the cards, at the end of the settings tab.
        body.addView(Ui.text(this@FriendsActivity,
            tr(R.string.f_skills_tip),
            12f, Ui.c(this@FriendsActivity, R.color.sub)).apply {
            setPadding(Ui.dp(this@FriendsActivity, 20), Ui.dp(this@FriendsActivity, 8), Ui.dp(this@FriendsActivity, 20), 0)
        })
    }

    /** 카드 안의 한 줄 — 라벨 + 오른쪽 값, 누르면 click. */
    private fun settingsTabLine(ctx: Context, label: String, value: String, click: () -> Unit): LinearLayout =
        Ui.hbox(ctx).apply {
            // The label takes all spare width (weight 1) and pushes the value to the right edge;
            // the whole row is the tap target.
            setPadding(0, Ui.dp(ctx, 10), Ui.dp(ctx, 8), Ui.dp(ctx, 10))
            setOnClickListener { click() }
            addView(Ui.text(ctx, label, 15f, Ui.c(ctx, R.color.ink)), Ui.lp(0, -2, 1f))
            addView(Ui.text(ctx, value, 14f, Ui.c(ctx, R.color.brand), true))
        }

    /**
     * Any scope other than hello or time uses the daily text.
     */
    private fun rulesText(): String {
        val scopeName = tr(when (FriendHub.scope(this)) {
            "hello" -> R.string.f_scope_hello_full
            "time" -> R.string.f_scope_time_full
            else -> R.string.f_scope_daily_full
        })
        val cal = tr(if (FriendHub.calendarOk(this)) R.string.f_cal_free_only else R.string.f_cal_not_told)
        return tr(R.string.f_rules, scopeName, cal, FriendHub.secrets(this).size)
    }

    /** 스킬 목록(순위순) — 이름·점수·평가·사용 수, 출처가 '나'가 아니면 출처도. */
    private fun skillsText(): String {
        // With no stored skills, a single placeholder line is returned. Otherwise there is one
        // line per skill in Skills.rank order: the f_skill_line text, a source suffix, then ": "
        // and desc.
        val all = Skills.all(this)
        if (all.length() == 0) return tr(R.string.f_skills_none)
        return Skills.rank(all).joinToString("\n") { s ->
            val line = tr(R.string.f_skill_line, s.optString("name"),
                Skills.score(s), s.optInt("good"), s.optInt("bad"), s.optInt("uses"))
            // from defaults to 나, so a skill without a source gets no suffix, just like one whose
            // source is 나.
            val src = s.optString("from", "나")
                .let { if (it == "나") "" else " · " + tr(R.string.f_skill_from, it) }
            "$line$src: ${s.optString("desc")}"
        }
    }

    /** 제안 목록 — 없으면 안내 문구. */
    private fun offersText(): String {
        // Indices are sorted by at in descending order, so the newest offer comes first; each line
        // reads "· name: desc → offer".
        val offers = Skills.offers(this)
        if (offers.length() == 0) return tr(R.string.f_offers_none)
        return (0 until offers.length()).sortedByDescending { offers.getJSONObject(it).optLong("at") }.joinToString("\n") {
            val o = offers.getJSONObject(it)
            "· ${o.optString("name")}: ${o.optString("desc")} → ${o.optString("offer")}"
        }
    }

    // ═══════════════════════════ 공통 메뉴 ═══════════════════════════

    /** 내 초대장 만들기 / 코드로 친구 추가. */
    private fun addMenu() {
        // Index 0 creates an invite in the background: on failure AddMenuToast gets the error
        // text, on success AddMenuInviteDialog gets the result. Any other index asks for a code
        // and passes the trimmed input to AddMenuAccept.
        AlertDialog.Builder(this).setItems(arrayOf(
            tr(R.string.f_make_invite), tr(R.string.f_add_by_code))
        ) { _, w ->
            if (w == 0) {   // 내 초대장 만들기: 코드 공유
                // If the invite fails, the error is toasted. On success, the dialog shows the code
                // and shares code and link.
                bgOr(AddMenuInviteText(this), AddMenuToast(this), AddMenuInviteDialog(this))
            } else ask(tr(R.string.f_code_ask), tr(R.string.f_code_hint), "", AddMenuAccept(this))
        }.show()
    }

    /**
     * Menu positions: 0 rename, pre-filled with the current label; 1 note, pre-filled with the
     * note stored in FriendHub; 2 unfriend; 3 privacy. Index 2 reaches the else branch, which runs
     * FriendRemoveAction in the background and passes its result or the error text to
     * FriendMenuDone.
     */
    private fun friendMenu(f: Friends.Friend) {
        AlertDialog.Builder(this).setTitle(f.label)
            .setItems(arrayOf(tr(R.string.f_rename), tr(R.string.f_note), tr(R.string.f_unfriend), tr(R.string.f_privacy))) { _, w ->
                when (w) {
                    0 -> ask(tr(R.string.f_friend_name), "", f.label, FriendNickHandler(this, f))
                    1 -> ask(tr(R.string.f_note_ask, f.label), tr(R.string.f_note_hint), FriendHub.note(this, f.id), FriendNoteHandler(this, f))
                    3 -> permDialog(f)
                    else -> bg(FriendRemoveAction(this, f), FriendMenuDone(this))
                }
            }.show()
    }
}
