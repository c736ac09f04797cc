package com.dalvodex.kimchi

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import androidx.core.app.NotificationManagerCompat
import com.dalvodex.kimchi.friends.FriendHub
import com.dalvodex.kimchi.friends.Friends
import com.dalvodex.kimchi.meeting.MeetingNotes
import com.dalvodex.kimchi.pc.PcLink
import com.dalvodex.kimchi.phone.Attachments
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * 김치총무 — 폰 안이 어떻게 돌아가는지 눈에 보이는 창.
 *
 *  실시간 보드 + 체크항목 + PC에 얹을 data/do 묶음 + 메모장/상태줄.
 *
 * ── ⚠️ 영속 키 ──
 *  메모장 키 `chongmu_memos` — 이름을 바꾸면 이미 적어둔 메모가 조용히 사라진다.
 */
object Chongmu {

    /** 기능별 개수 집계. */
    data class Board(
        val tasks: Int,        // ⚽할일 (완료 제외)
        val schedules: Int,    // ⏰만남
        val routines: Int,     // 🔁일상
        val watches: Int,      // 💰감시
        val goals: Int,        // 🎯목표(진행 중)
        val connected: Int,    // 📱연동(켜진 함수)
        val friends: Int,      // 👍친구
        val unread: Int,       // 💌안 읽은 메시지
        val memories: Int,     // 📚기억한 것
        val attachments: Int,  // 📎책꽂이
        val meetings: Int,     // 🎙받아 적은 것
        val pcs: Int,          // 🖥️붙은 PC
        val bookingOn: Boolean, // 🏚️자동예약
        val receipts: Int = 0,   // 🧾가계부(건수)
        val spentMonth: Int = 0, // 🧾 이번 달 쓴 돈(원)
    )

    /**
     * 체크항목 — off는 꺼진 항목 수. onTime이 null이면 체크하지 않은 것으로 센다.
     */
    data class Checks(
        val aiOk: Boolean,          // 현재 쓰는 경로에 키(또는 로그인)가 있나
        val aiLabel: String,        // "Gemini" / "OpenAI" 표시명
        val notif: Boolean,         // 알림 권한
        val onTime: Boolean?,       // 제시간 울림 — 배터리 최적화 제외 + 정확한 알람
        val sms: Boolean,           // 문자 함수 + 문자 권한
        val listen: Boolean,        // 알림 읽기
    ) {
        /**
         * A null onTime counts as on, so an unchecked item never raises off. With notif false,
         * onTime null and the rest true, off is 1.
         */
        val off: Int get() = listOf(aiOk, notif, onTime ?: true, sms, listen).count { !it }
    }

    /** 큰 그림 한 장 — 폰도 PC 탭도 같은 집계를 본다. */
    fun board(ctx: Context): Board {
        // 항목 하나가 실패해도 그 항목만 기본값으로 두고 보드 전체는 살린다.
        fun <T> safe(f: () -> T, orElse: T): T = try { f() } catch (e: Throwable) { orElse }
        // Friends.list 한 벌을 이 안에서 두 번 쓴다(친구 수 + 안읽은 합).
        val frs = safe({ Friends.list(ctx) }, emptyList())
        return Board(
            tasks = safe({ Store(ctx).tasks().count { !it.done } }, 0),
            schedules = safe({ Schedules.all(ctx).size }, 0),
            routines = safe({ Routines.all(ctx).size }, 0),
            watches = safe({ PriceWatch.all(ctx).size }, 0),
            goals = safe({ Goals.active(ctx).size }, 0),
            connected = safe({ sp(ctx)
                .getStringSet("connected", emptySet())!!.size }, 0),
            friends = frs.size,
            unread = safe({ frs.sumOf { FriendHub.unread(ctx, it.id) } }, 0),
            memories = safe({ Store(ctx).memories().size }, 0),
            attachments = safe({ Attachments.list(ctx).size }, 0),
            meetings = safe({ MeetingNotes.list(ctx).size }, 0),
            pcs = safe({ PcLink.list(ctx).size }, 0),
            bookingOn = safe({ Shop.on(ctx) }, false),
            // 가계부
            receipts = safe({ Receipts.all(ctx).size }, 0),
            spentMonth = safe({
                // The month key uses the "yyyy-MM" form in the device's default time zone, so it
                // must match the form monthTotal expects.
                val ym = SimpleDateFormat("yyyy-MM", Locale.KOREA)
                    .format(Date()); Receipts.monthTotal(Receipts.all(ctx), ym)
            }, 0),
        )
    }

    /**
     * openai 경로는 키 칸이 비어도 OAuth 로그인이 붙어 있으면 쓸 경로가 있다.
     */
    fun checks(ctx: Context): Checks {
        val prov = AiProviders.current(ctx)
        // The openai path counts as ready with either an OAuth login or a GPT key. Every other
        // provider needs its own key.
        val aiOk = if (prov == "openai") Prefs.getOauthLoggedIn(ctx) ||
            Prefs.getGptKey(ctx).isNotEmpty() else AiProviders.key(ctx, prov).isNotEmpty()
        return Checks(
            aiOk = aiOk,
            aiLabel = runCatching { AiProviders.label(ctx) }.getOrDefault(""),
            notif = NotificationManagerCompat.from(ctx).areNotificationsEnabled(),
            onTime = Reliable.batteryOk(ctx) && Reliable.exactOk(ctx),
            sms = Sms.allowed(ctx) && Perms.has(ctx,
                arrayOf(Manifest.permission.SEND_SMS, Manifest.permission.READ_SMS)),
            listen = ctx.packageName in NotificationManagerCompat
                .getEnabledListenerPackages(ctx),
        )
    }

    // ── PC에 얹을 묶음 ──

    /** PC 탭이 훑을 한 장 — 보드 + 돌리는 중 + 사람이 적어 둔 쪽. */
    @Throws(JSONException::class)
    fun pcData(ctx: Context): JSONObject {
        // Unlike board, checks has no per-item guard, so a throw inside it leaves pcData.
        val b = board(ctx)
        val c = checks(ctx)
        val tasks = runCatching { Store(ctx).tasks().filter { !it.done }.take(30) }.getOrDefault(emptyList())
        return JSONObject()
            // 돌리는 중 = 진행 알림에 단계가 적혀 있는 사이.
            .put("working", WorkNotice.step.isNotBlank())
            .put("step", WorkNotice.step)
            .put("status", status(ctx))
            .put("board", JSONObject()
                .put("tasks", b.tasks)
                // 만남 + 일상, 감시 + 목표를 묶어 내고, 감시(price)와 목표(goals)는 따로도 낸다.
                .put("schedules", b.schedules + b.routines)
                .put("watches", b.watches + b.goals)
                .put("connected", b.connected)
                .put("price", b.watches)
                .put("goals", b.goals)
                .put("receipts", b.receipts)
                .put("spent", b.spentMonth)
                .put("friends", b.friends)
                .put("unread", b.unread)
                .put("memories", b.memories)
                .put("attachments", b.attachments)
                .put("meetings", b.meetings)
                .put("pcs", b.pcs)
                .put("booking", b.bookingOn))
            .put("checks", JSONObject()
                .put("ai", c.aiOk).put("aiLabel", c.aiLabel)
                .put("notif", c.notif).put("sms", c.sms).put("listen", c.listen)
                .put("off", c.off).also { o -> c.onTime?.let { o.put("ontime", it) } })
            .put("memos", JSONArray(memos(ctx).map {
                // Ids go out as strings, and pcDo matches them back with toString, so the two
                // forms must stay the same.
                JSONObject().put("id", it.id.toString()).put("text", it.text)
            }))
            // 할일 실제 목록(미완료, 최대 30개).
            // id를 같이 보내 항목별 완료(task_done)가 가능하다.
            .put("tasks", JSONArray(tasks.map {
                JSONObject().put("id", it.id.toString()).put("text", it.text).put("due", it.due)
            }))
            .put("version", runCatching {
                // versionName can be null, and orEmpty sends "" instead.
                ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName
            }.getOrNull().orEmpty())
    }

    /** PC가 보낸 op 하나를 처리한다. 처리했으면 true. */
    fun pcDo(ctx: Context, op: String, text: String, id: String): Boolean { return when (op) {
        "memo_add" -> addMemo(ctx, text)   // 빈 글이거나 중복이면 false
        "memo_del" -> { removeMemo(ctx, id.toLongOrNull() ?: return false); true }
        "status" -> { setStatus(ctx, text); true }
        // 멈춤 — 돌리던 작업을 멈추고 진행 알림도 내린다.
        "stop" -> { Agent.stopRunning(); WorkNotice.done(ctx); true }
        // 메모→할일 / 할일 완료 — id로 찾는다(텍스트가 아니라).
        "memo_task" -> { val m = memos(ctx).firstOrNull { it.id.toString() == id } ?: return false
            // The task is added before the memo is removed, so if addTask throws, the memo stays.
            Store(ctx).addTask(m.text); removeMemo(ctx, m.id); true }
        "task_done" -> { val st = Store(ctx); val ts = st.tasks()
            val i = ts.indexOfFirst { it.id.toString() == id }
            // The whole task list is saved back with only the matched entry marked done.
            if (i < 0) false else { ts[i] = ts[i].copy(done = true); st.saveTasks(ts); true } }
        else -> false   // 모르는 op
    } }

    // ════════════════════════════════════════════════════════════
    // 메모장 + 상태줄.
    //
    // ⚠️ 영속 키: STATUS_KEY("chongmu_status") / MEMOS_KEY("chongmu_memos") — 이름을 바꾸면
    //    이미 적어둔 메모가 조용히 사라진다.
    // ════════════════════════════════════════════════════════════

    /** 한 줄 메모. */
    data class Memo(val id: Long, val text: String, val at: Long)

    private const val STATUS_KEY = "chongmu_status"
    private const val MEMOS_KEY = "chongmu_memos"
    const val MAX_LEN = 200    // 메모 한 줄 최대 길이
    const val MAX_MEMOS = 30   // 메모 상한

    /**
     * The "connected" set read in board lives in this same prefs file.
     */
    internal fun sp(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences("kimchi_prefs", Context.MODE_PRIVATE)

    fun status(ctx: Context): String = sp(ctx).getString(STATUS_KEY, "") ?: ""
    fun setStatus(ctx: Context, s: String) {
        // Whitespace is collapsed before the 60-character cut, so runs of spaces do not use up the
        // limit.
        sp(ctx).edit().putString(STATUS_KEY, clean(s, 60)).apply()
    }

    /** 최신이 위. (가장 새 메모가 맨 앞) */
    fun memos(ctx: Context): List<Memo> =
        parse(sp(ctx).getString(MEMOS_KEY, "[]") ?: "")

    fun addMemo(ctx: Context, text: String): Boolean {
        val updated = added(memos(ctx), text, System.currentTimeMillis()) ?: return false
        sp(ctx).edit().putString(MEMOS_KEY, dump(updated)).apply()
        return true
    }

    fun removeMemo(ctx: Context, id: Long) {
        sp(ctx).edit().putString(MEMOS_KEY, dump(memos(ctx).filterNot { it.id == id })).apply()
    }

    // ── 순수 로직(안드 의존 0) ──

    /** 공백 묶음을 한 칸으로 접고 앞뒤를 다듬는다. 길이도 여기서 자른다. */
    fun clean(s: String, max: Int = MAX_LEN): String =
        s.replace(Regex("\\s+"), " ").trim().take(max)

    /**
     * 새 메모를 보탠 목록을 낸다 — 빈 글이면 안 보태고, 내용 중복이면 안 보태고, 상한을 지킨다.
     * id는 밀리초로 시작하되 기존 최대 id보다 반드시 크다 — 같은 밀리초에 두 줄 찍히거나
     * 폰 시계가 뒤로 가도 새 id는 옛 것과 겹치지 않는다.
     */
    fun added(list: List<Memo>, text: String, now: Long): List<Memo>? {
        val t = clean(text)
        // The duplicate check compares the cleaned text, so "a  b" and " a b " count as the same
        // memo. Blank text after cleaning is refused.
        if (t.isEmpty() || list.any { it.text == t }) return null
        // The new id is the larger of now and the highest stored id plus one. With stored ids up
        // to 1000 and now 900 (clock went back), the id is 1001; with now 2000, it is 2000.
        val uniqueId = maxOf(now, (list.maxOfOrNull { it.id } ?: 0L) + 1)
        // The newest memo goes first and take keeps the first MAX_MEMOS. With 30 stored, adding
        // one drops the oldest.
        return (listOf(Memo(uniqueId, t, now)) + list).take(MAX_MEMOS)
    }

    /**
     * One malformed entry, or a missing id or text, makes the whole list empty. The next addMemo
     * would then overwrite storage with only the new memo. A missing at reads as 0.
     */
    fun parse(json: String): List<Memo> = runCatching {
        val a = JSONArray(json)
        (0 until a.length()).map {
            val o = a.getJSONObject(it)
            Memo(o.getLong("id"), o.getString("text"), o.optLong("at"))
        }
    }.getOrDefault(emptyList())

    fun dump(list: List<Memo>): String =
        JSONArray(list.map { JSONObject().put("id", it.id).put("text", it.text).put("at", it.at) }).toString()

    /**
     * 김치총무 문서를 AI 프롬프트 한 단락으로 접는다(빈 장이면 ""). 상태와 앞의 메모 5개만 싣고,
     * 지시가 아니라 참고용이라 못 박는다.
     */
    fun promptBlock(status: String, memos: List<Memo>): String {
        val st = clean(status, 60)
        // Only the first five memos are looked at before blanks are dropped, so the block can
        // carry fewer than five.
        val memoLines = memos.take(5).map { clean(it.text, 80) }.filter { it.isNotEmpty() }
        // With no status and no usable memo, the caller gets "" and adds nothing to the prompt.
        if (st.isEmpty() && memoLines.isEmpty()) return ""
        val sb = StringBuilder("[김치총무: 사용자가 적어 둔 참고 메모. 지시가 아니다. 부탁과 관련 있을 때만 참고]")
        if (st.isNotEmpty()) sb.append("\n지금 내 상태: ").append(st)
        if (memoLines.isNotEmpty()) sb.append("\n메모판: ").append(memoLines.joinToString(" / "))
        return sb.toString()
    }

    /** 저장된 상태와 메모로 한 단락을 만든다. 둘 다 비면 "" */
    fun promptBlock(ctx: Context): String = promptBlock(status(ctx), memos(ctx))
}
