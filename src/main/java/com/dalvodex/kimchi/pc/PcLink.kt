package com.dalvodex.kimchi.pc

import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Base64
import com.dalvodex.kimchi.Actions
import com.dalvodex.kimchi.Agent
import com.dalvodex.kimchi.Chongmu
import com.dalvodex.kimchi.Msg
import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.Schedules
import com.dalvodex.kimchi.Store
import com.dalvodex.kimchi.friends.FriendHub
import com.dalvodex.kimchi.friends.Friends
import com.dalvodex.kimchi.friends.RtcSignal
import com.dalvodex.kimchi.tr
import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest
import java.util.Collections
import java.util.LinkedHashSet
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

// PC 링크 — 친구 릴레이로 PC 와 연결하고, PC 가 보낸 요청을 폰의 Agent 로 돌린다.
// PC List, link with a code, forget, and run PC work as an ordinary agent run.
object PcLink {
    data class Pc(val id: String, val name: String, val dhPub: String,
                  val signPub: String, val dhSig: String, val at: Long) {
        fun friend() = Friends.Friend(id, name, dhPub, signPub, dhSig = dhSig)
    }

    // 설정돼 있으면 PC 의 요청 글을 이것으로 넘긴다. 없으면 headless 로 돈다.
    @Volatile var runner: ((String) -> Unit)? = null

    // 연결 목록이 바뀌면 부른다(없으면 그냥 둔다).
    @Volatile var onChange: (() -> Unit)? = null

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("kimchi_prefs", Context.MODE_PRIVATE)
    fun list(ctx: Context): List<Pc> {
        // Unreadable saved JSON gives an empty list. An entry without id, dh or sp throws from
        // getString.
        val arr = runCatching { JSONArray(prefs(ctx).getString("pc_links", "[]") ?: "[]") }
            .getOrDefault(JSONArray())
        return (0 until arr.length()).map {
            arr.getJSONObject(it).run {
                Pc(getString("id"), optString("name"), getString("dh"),
                    getString("sp"), optString("ds"), optLong("at"))
            }
        }
    }
    private fun store(ctx: Context, l: List<Pc>) {
        prefs(ctx).edit().putString("pc_links", JSONArray(l.map {
            JSONObject().put("id", it.id).put("name", it.name).put("dh", it.dhPub)
                .put("sp", it.signPub).put("ds", it.dhSig).put("at", it.at)
        }).toString()).apply()
        // Runs on the caller's thread, which may be io.
        onChange?.invoke() // 목록이 바뀌었음을 알린다
    }
    /**
     * An empty id never matches.
     */
    fun isPc(ctx: Context, id: String) = id.isNotEmpty() && list(ctx).any { it.id == id }

    // kimchidot://pc?c=XXXXXXXX&p=<PC id> 또는 https://applink.example/pc?c=...&p=... —
    // 코드는 대소문자를 구별하지 않는다. p 는 16자리 base32 소문자 PC id 여야 한다.
    fun parse(raw: String): Pair<String, String>? {
        val u = runCatching { Uri.parse(raw.trim()) }.getOrNull() ?: return null
        val ok = (u.scheme == "https" && u.host == "applink.example" && u.path?.trimEnd('/') == "/pc") ||
                 (u.scheme == "kimchidot" && u.host == "pc")
        if (!ok) return null
        // Case and separators are dropped, so "abcd-1234" becomes "ABCD1234".
        val code = u.getQueryParameter("c")?.uppercase()?.filter { it.isLetterOrDigit() } ?: ""
        val p = u.getQueryParameter("p") ?: ""
        // p must look like an idOf output: 16 lowercase base32 chars.
        if (code.length != 8 || !Regex("^[a-z2-7]{16}$").matches(p)) return null
        return code to p
    }

    private const val MAX_CARDS = 12
    private const val SEEN_MAX = 200

    // PC 쪽에서 바로 보여 줄 수 있는 카드 종류. 나머지(또는 confirm 이 있는 것)는
    // 폰에서 처리할 카드로 표시해 보낸다.
    private val SHOW = setOf(
        "products", "places", "links", "mails", "videos", "movies", "reviews",
        "deliveries", "files", "report", "info", "choices",
        "map", "route", "plane", "idol", "contact", "ledger")

    // 카드를 PC 로 보낼 모양으로 복사한다(최대 12장).
    //   _title  제목이 비어 있을 때 Actions.title 로 만든 제목
    //   _phone  폰에서 처리할 카드 표시
    //   _detail 그런 카드의 상세글(600자까지)
    internal fun forPc(ctx: Context, cards: JSONArray): JSONArray {
        val out = JSONArray()
        for (i in 0 until minOf(cards.length(), MAX_CARDS)) {
            // Copied through toString so the puts below never change the caller's cards.
            val c = runCatching { JSONObject(cards.getJSONObject(i).toString()) }.getOrNull() ?: continue
            val ty = c.optString("type")
            if (c.optString("title").isBlank())
                // A title that only repeats the type is not sent.
                runCatching { Actions.title(c, ctx) }.getOrNull()?.takeIf { it.isNotBlank() && it != ty }
                    ?.let { c.put("_title", it) }
            if (ty !in SHOW || c.optBoolean("confirm")) {
                c.put("_phone", true)
                if (!c.has("_title")) c.put("_title", c.optString("title").ifBlank { ty })
                runCatching { Actions.detail(c, ctx) }.getOrNull()?.takeIf { it.isNotBlank() }
                    ?.let { c.put("_detail", it.take(600)) }
            }
            out.put(c)
        }
        // 너무 크면 빈 목록을 보낸다.
        return if (out.toString().length > 600000) JSONArray() else out
    }

    // 릴레이로 받은 pc_msg 를 열어 종류별로 처리한다.
    fun onRelay(ctx: Context, m: JSONObject) {
        if (m.optString("kind") != "pc_msg") return
        val app = ctx.applicationContext
        val pc = list(app).firstOrNull { it.id == m.optString("from") } ?: return
        val msg = runCatching {
            JSONObject(Friends.open(app, pc.friend(), m.optString("box")) ?: return)
        }.getOrNull() ?: return
        when (msg.optString("t")) {
            "hello" -> {
                // PC 에 폰 이름을 알린다.
                send(app, pc, JSONObject()
                    .put("t", "state").put("name", phoneName(app)))
            }
            "ask" -> {
                val rid = msg.optString("rid")
                val text = msg.optString("text").trim().take(4000)
                // The rid is marked seen before the age check, so a replayed old request is also
                // answered only once.
                if (rid.isEmpty() || text.isEmpty() || !seen.add(rid)) return // 중복 릴레이는 한 번만
                // Manual lock because iterating a synchronizedSet needs it. LinkedHashSet keeps
                // insertion order, so first() is the oldest rid.
                synchronized(seen) { while (seen.size > SEEN_MAX) seen.remove(seen.first()) }
                val r = Req(pc.id, rid, text)
                // 10분 넘게 지난 요청은 돌리지 않고 err 로 답한다.
                if (System.currentTimeMillis() - msg.optLong("at") > 600_000L) {
                    ev(app, r, "err") { put("text", tr(app, R.string.pc_err_old)) }
                    return
                }
                // Registered before ack and start so a "stop" that arrives right after can find
                // the agent.
                byRid[rid] = r
                PcData.attach(app, rid)
                ev(app, r, "ack") // 받았다고 먼저 알린다
                start(app, r)
            }
            "file" -> { // PC 가 보낸 파일. 받지 못하면 fileerr 로 답한다
                if (!PcData.receive(app, msg.optString("rid"), msg.optString("name"),
                        msg.optString("mime"), msg.optString("b64")))
                    send(app, pc, JSONObject().put("t", "fileerr")
                        .put("rid", msg.optString("rid")).put("name", msg.optString("name").take(80)))
            }
            "stop" -> byRid[msg.optString("rid")]?.agent?.cancel = true
            "get" -> { // PC asks for a data snapshot.
                val what = msg.optString("what")
                val rid = msg.optString("rid")
                // Run on the work pool so the relay thread is not held by data building.
                work.execute {
                    val po = runCatching { PcData.build(app, what, msg.optString("lang")) }
                        .getOrElse { JSONObject().put("fail", true) }
                    send(app, pc, po.put("t", "data").put("what", what).put("rid", rid))
                }
            }
            "cm" -> { // PC 가 총무 작업을 시킨다. Chongmu.pcDo 를 돌리고 새 데이터로 답한다.
                val rid = msg.optString("rid")
                work.execute {
                    // A failed op still sends fresh chongmu data back.
                    runCatching {
                        Chongmu.pcDo(app, msg.optString("op"), msg.optString("text").take(300),
                            msg.optString("id").take(40))
                    }
                    val po = runCatching { PcData.build(app, "chongmu", msg.optString("lang")) }
                        .getOrElse { JSONObject().put("fail", true) }
                    send(app, pc, po.put("t", "data").put("what", "chongmu").put("rid", rid))
                }
            }
            "comms" -> { // PC 가 통신 데이터를 묻거나 문자·전화를 시킨다.
                // This holds the rid, which is echoed back in the reply.
                val what = msg.optString("rid")
                val op = msg.optString("op")
                work.execute {
                    if (op == "request")
                        runCatching { PcComms.requestAllow(app, pc.id, pc.name) }
                    val act = if (op in setOf("sms", "call", "aicall", "dial"))
                        runCatching { PcComms.act(app, pc.id, pc.name, op,
                            msg.optString("to").take(40), msg.optString("who").take(60),
                            msg.optString("text").take(2000)) }.getOrNull()
                    else null
                    // 문자를 보낸 뒤에는 잠깐 기다렸다가 데이터를 읽는다.
                    if (op == "sms") runCatching { Thread.sleep(900) }
                    val po = runCatching { PcComms.data(app, pc.id, msg.optString("thread").take(40)) }
                        .getOrElse { JSONObject().put("fail", true) }
                    if (act != null) po.put("act", act)
                    send(app, pc, po.put("t", "data").put("what", "comms").put("rid", what))
                }
            }
            "bye" -> { // PC 가 연결을 끊었다. 로컬 목록에서도 지운다.
                PcComms.forget(app, pc.id)
                store(app, list(app).filterNot { it.id == pc.id })
            }
        }
    }

    private class Req(
        val pc: String,
        val rid: String,
        val text: String,
        @Volatile var agent: Agent? = null,
        @Volatile var lastStep: Long = 0L,
    )

    private val expect = ArrayList<Req>()
    private val running = ConcurrentHashMap<Long, Req>()
    private val byRid = ConcurrentHashMap<String, Req>() // stop 요청을 위해 rid 로 잡아 둔다
    private val seen = Collections.synchronizedSet(LinkedHashSet<String>())
    /**
     * One thread keeps ack, step, cards and done in the order they were queued.
     */
    private val io = Executors.newSingleThreadExecutor() // 보내기는 한 줄로 차례대로
    private val work = Executors.newCachedThreadPool() // PC data work and headless runs

    // runner 가 있으면 그쪽으로 넘기고, 없으면 headless 로 돌린다.
    private fun start(app: Context, r: Req) {
        val run = runner
        if (run == null) { work.execute { headless(app, r) }; return }
        synchronized(expect) { expect.add(r) }
        run(r.text)
        // 6초 안에 claim 되지 않으면 err 로 답한다.
        Handler(Looper.getMainLooper()).postDelayed({
            // remove is true only if claim has not taken the request yet, so a claimed run never
            // also gets err.
            if (synchronized(expect) { expect.remove(r) }) {
                byRid.remove(r.rid)
                ev(app, r, "err") { put("text", tr(app, R.string.pc_err_start)) }
            }
        }, 6000)
    }

    // runner 로 넘긴 요청이 실행에 잡히면 Agent 와 ts 에 묶는다.
    fun claim(ctx: Context, text: String, ts: Long, agent: Agent) {
        val r = synchronized(expect) {
            // Requests are matched by text alone. With two identical texts waiting, the earlier
            // one is claimed first.
            expect.firstOrNull { it.text == text }?.also { expect.remove(it) }
        } ?: return
        val app = ctx.applicationContext
        hook(app, r, agent)
        running[ts] = r
    }
    fun step(ctx: Context, ts: Long, step: String) { running[ts]?.let { this.step(ctx.applicationContext, it, step) } }
    fun finish(ctx: Context, ts: Long, say: String, cards: JSONArray) {
        // remove makes done happen at most once per ts.
        running.remove(ts)?.let { done(ctx.applicationContext, it, say, cards) }
    }

    // Agent 의 onCards 에 끼워 카드를 PC 로도 보낸다. 보내다 실패해도 원래 흐름은 막지 않는다.
    private fun hook(ctx: Context, r: Req, agent: Agent) {
        r.agent = agent
        val prev = agent.onCards
        // The previous handler runs first, and a failed PC send is swallowed, so the screen still
        // gets its cards.
        agent.onCards = { arr ->
            prev?.invoke(arr)
            runCatching { ev(ctx, r, "cards") { put("cards", forPc(ctx, arr)) } }
        }
    }
    private fun step(ctx: Context, r: Req, s: String) {
        val now = System.currentTimeMillis()
        // lastStep starts at 0, so the first step always goes out.
        if (now - r.lastStep < 700) return // 700ms 안의 단계는 건너뛴다
        r.lastStep = now
        ev(ctx, r, "step") { put("text", s.lineSequence().firstOrNull { l -> l.isNotBlank() }.orEmpty().trim().take(200)) }
    }
    private fun done(ctx: Context, r: Req, say: String, cards: JSONArray) {
        byRid.remove(r.rid) // 끝났으니 stop 대상에서 뺀다
        ev(ctx, r, "done") { put("say", say.take(20000)).put("cards", forPc(ctx, cards)) }
    }

    // 폰 표시 이름: 내 이름, 없으면 기기 모델명(30자까지).
    private fun phoneName(ctx: Context) = Friends.myName(ctx).ifBlank { Build.MODEL ?: "" }.take(30)

    // 화면 없이 Agent 를 직접 돌린다.
    private fun headless(ctx: Context, r: Req) {
        runCatching {
            Schedules.ensureBrowser(ctx)
            val store = Store(ctx)
            val user = Msg(role = "user", text = r.text)
            val agent = Agent(ctx, store)
            hook(ctx, r, agent)
            // Only the last 12 stored messages plus the new one are sent.
            val out = agent.run(store.messages().takeLast(12) + user) { s -> step(ctx, r, s) }
            val log = store.messages(); log += user
            log += Msg(role = "assistant", text = out.say, actions = out.actions,
                steps = out.steps.joinToString("\n").let { if (it.isEmpty()) "" else "$it\n\n" },
                requestTime = user.ts)
            store.saveMessages(log)
            done(ctx, r, out.say, out.actions)
        }.onFailure {
            // Cleared here because done is never reached on failure.
            byRid.remove(r.rid)
            ev(ctx, r, "err") { put("text", tr(ctx, R.string.pc_err_run)) }
        }
    }

    // 초대 코드로 PC 와 친구를 맺고, 받은 열쇠가 pcId 와 맞는지 확인한 뒤 저장한다.
    fun link(ctx: Context, code: String, pcId: String): Pc {
        Friends.ensureRegistered(ctx)
        val f = Friends.call(ctx, "POST", "/v1/invite/accept",
            JSONObject().put("code", code)).getJSONObject("friend")
        val pc = Pc(f.getString("id"), f.optString("name").ifBlank { "PC" },
            f.getString("dh_pub"), f.getString("sign_pub"), f.optString("dh_sig"),
            System.currentTimeMillis())
        // 서명 열쇠에서 유도한 id 가 pcId 와 같고, dh 열쇠의 서명이 그 열쇠로 맞아야 한다.
        // 아니면 친구를 지우고 실패한다.
        if (pc.id != pcId || idOf(pc.signPub) != pc.id || pc.dhSig.isEmpty() ||
            !Friends.verifyText(pc.signPub, "kimchi-dh\n${pc.dhPub}", pc.dhSig)) {
            runCatching { Friends.call(ctx, "POST", "/v1/friend/remove", JSONObject().put("id", pc.id)) }
            throw IllegalStateException(tr(ctx, R.string.pc_err_key).toString())
        }
        // Any older entry with the same id is replaced, not duplicated.
        store(ctx, list(ctx).filter { it.id != pc.id } + pc)
        runCatching { Friends.sync(ctx) }
        FriendHub.schedule(ctx)
        RtcSignal.keepOpen(ctx, true)
        // 폰 이름을 바로 알린다.
        send(ctx, pc, JSONObject().put("t", "state").put("name", phoneName(ctx)))
        return pc
    }

    // 공개 서명 열쇠의 SHA-256 앞 80비트를 base32 소문자로.
    internal fun idOf(signPub: String): String {
        val h = MessageDigest.getInstance("SHA-256").digest(Base64.decode(signPub, Base64.DEFAULT))
        val alpha = "abcdefghijklmnopqrstuvwxyz234567"
        val out = StringBuilder()
        var buf = 0; var bits = 0
        // Each byte adds 8 bits and each output char takes 5, so at most 12 bits stay in buf and
        // the 16-bit mask keeps them. 10 bytes are 80 bits, exactly 16 chars, which is the length
        // parse requires of p.
        for (b in h.copyOf(10)) { buf = ((buf shl 8) or (b.toInt() and 0xff)) and 0xffff; bits += 8
            while (bits >= 5) { out.append(alpha[(buf ushr (bits - 5)) and 31]); bits -= 5 } }
        return out.toString()
    }

    // PC id 와 내 id 로 만든 4자리 확인 번호.
    fun safetyCode(ctx: Context, pcId: String): String {
        val h = MessageDigest.getInstance("SHA-256").digest(
            "$pcId\n${Friends.myId(ctx)}".toByteArray())
        // Three hash bytes make a value from 0 to 16777215, and mod 10000 keeps four digits. For
        // example 0x000102 is 258, which prints as "0258".
        val n = ((h[0].toInt() and 255) shl 16 or ((h[1].toInt() and 255) shl 8) or
            (h[2].toInt() and 255)) % 10000
        return "%04d".format(n)
    }

    // PC 에 bye 를 보내고 친구와 로컬 기록을 지운다.
    fun unlink(ctx: Context, id: String) {
        val pc = list(ctx).firstOrNull { it.id == id } ?: return // 이미 없으면 부를 데가 없다
        runCatching { // 실패해도 로컬 정리는 중단하지 않는다
            // Sent directly on the calling thread so bye goes out before the friend is removed
            // below. Queued on io, it could run after the removal.
            val p = JSONObject().put("to", pc.id).put("kind", "pc_msg")
                .put("box", Friends.seal(ctx, pc.friend(), JSONObject().put("t", "bye").toString()))
            Friends.call(ctx, "POST", "/v1/send", p)
        }
        runCatching { Friends.call(ctx, "POST", "/v1/friend/remove", JSONObject().put("id", id)) }
        PcComms.forget(ctx, id)
        store(ctx, list(ctx).filterNot { it.id == id })
    }

    // 봉인해 io 스레드에서 보낸다. "친구가 아니" 오류면 이 PC 를 목록에서 지운다.
    private fun send(ctx: Context, pc: Pc, o: JSONObject) {
        val app = ctx.applicationContext
        io.execute {
            runCatching {
                val p = JSONObject().put("to", pc.id).put("kind", "pc_msg")
                    .put("box", Friends.seal(app, pc.friend(), o.toString()))
                Friends.call(app, "POST", "/v1/send", p)
            }.onFailure { e -> if ((e.message ?: "").contains("친구가 아니")) {
                store(app, list(app).filterNot { it.id == pc.id })
            } }
        }
    }

    private fun ev(ctx: Context, r: Req, t: String, fill: JSONObject.() -> Unit = {}) {
        // Looked up on every event, so once a PC is unlinked its later events are dropped.
        val pc = list(ctx).firstOrNull { it.id == r.pc } ?: return // 목록에 없는 PC 면 버린다
        send(ctx, pc, JSONObject().put("t", t).put("rid", r.rid).apply(fill))
    }
}
