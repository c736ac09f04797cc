package com.dalvodex.kimchi.pc

import android.content.Context
import android.util.Base64
import com.dalvodex.kimchi.Chongmu
import com.dalvodex.kimchi.DoListData
import com.dalvodex.kimchi.Lang
import com.dalvodex.kimchi.Schedules
import com.dalvodex.kimchi.Shop
import com.dalvodex.kimchi.Store
import com.dalvodex.kimchi.phone.Att
import com.dalvodex.kimchi.phone.Attachments
import com.dalvodex.kimchi.phone.MediaIo
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/** Page 전용 데이터 빌더 + request id별 파일 수신·큐잉. */
object PcData {

    /** /api/data/<what> 응답 본문. lang = 페이지에서 넘겨온 locale 코드 — 비었을 때만
     *  폰 설정(Lang.code)으로 폴백. 모르는 what이면 빈 객체. */
    fun build(ctx: Context, what: String, lang: String): JSONObject = when (what) {
        "history" -> history(ctx)
        "ledger" -> JSONObject()
            .put("on", Shop.on(ctx))
            .put("items", ledger(Shop.bookings(ctx)))
        "chongmu" -> Chongmu.pcData(ctx)
        "schedules" -> JSONObject().put("items", schedules(Schedules.all(ctx)))
        "dolist" -> doList(ctx, lang)
        else -> JSONObject()
    }

    /** 대화 이력 — 최신 40개 + 각 봇 턴의 PC 카드. JSON이 한도([MAX])를 넘으면 [fit]이 줄인다. */
    private fun history(ctx: Context): JSONObject {
        val rows = Store(ctx).messages().takeLast(40).map { m ->
            JSONObject()
                .put("role", if (m.role == "user") "me" else "bot")
                .put("text", m.text.take(20_000))
                .put("ts", m.ts)
                .put("cards", if (m.role == "user") JSONArray() else PcLink.forPc(ctx, m.actions))
        }
        return JSONObject().put("items", fit(rows))
    }

    /** 전체 길이가 [MAX]를 넘으면 앞쪽(오래된) 행부터 카드를 비우고, 그래도 넘으면
     *  앞쪽 행을 통째로 뺀다. */
    internal fun fit(rows: List<JSONObject>): JSONArray {
        // The length sums each row's own JSON text, ignoring array brackets and commas, so the
        // real output runs slightly longer than len.
        var len = rows.sumOf { it.toString().length }
        // Rows are oldest first, so cards are cleared from the oldest turns until the total fits.
        // For example, rows totalling 520,000 with a 30,000 card array in the first row drop to
        // 490,000 and stop.
        for (r in rows) {
            if (len <= MAX) break
            val c = r.optJSONArray("cards") ?: continue
            if (c.length() == 0) continue
            len -= c.toString().length
            r.put("cards", JSONArray())
        }
        val kept = rows.toMutableList()
        // Whole rows go only when clearing every card was not enough, again starting from the
        // oldest.
        while (len > MAX && kept.isNotEmpty()) len -= kept.removeAt(0).toString().length
        return JSONArray(kept)
    }

    /** 할 일 목록. [lang]은 페이지의 현재 보기 언어("ko"/"en") — 비었을 때만 폰 설정(Lang.code)을 따른다. */
    private fun doList(ctx: Context, lang: String): JSONObject {
        // Any language other than "ko", including "en", takes the localized sections.
        val ko = lang == "ko" || (lang.isEmpty() && Lang.code(ctx) == "ko")
        val secs = if (ko) DoListData.SECTIONS else DoListData.localized(ctx)
        return JSONObject().put("sections", sections(secs, ko))
    }

    /** 섹션 목록을 페이지용 JSON으로 — 영어 문자열이 비어 있으면 한국어로 대신한다. */
    internal fun sections(secs: List<DoListData.Section>, ko: Boolean): JSONArray =
        JSONArray(secs.map { sec ->
            JSONObject()
                .put("title", if (ko) sec.ko else sec.en.ifBlank { sec.ko })
                .put("items", JSONArray(sec.items.map { item ->
                    JSONObject()
                        .put("e", item.emoji)
                        .put("t", if (ko) item.ko else item.en.ifBlank { item.ko })
                        .put("s", if (ko) item.koSub else item.enSub.ifBlank { item.koSub })
                        .put("a", if (ko) item.koAsk else item.enAsk.ifBlank { item.koAsk })
                }))
        })

    /** 예약 — `next` 순으로 최대 100건. */
    internal fun schedules(all: List<JSONObject>): JSONArray {
        // A schedule without next reads as 0 and sorts first.
        val rows = all.sortedBy { it.optLong("next") }.take(100).map { s ->
            JSONObject()
                .put("id", s.optString("id"))
                .put("prompt", s.optString("prompt").take(400))
                .put("repeat", s.optString("repeat"))
                .put("next", s.optLong("next"))
        }
        return JSONArray(rows)
    }

    /** 예약 목록을 페이지용 구조화 JSON으로. 예정=가까운 날 먼저, 지난 예약=최신순으로 이어
     *  붙여 최대 150건, 지난 것은 past 플래그로 표시. [today]는 yyyy-MM-dd. */
    internal fun ledger(
        a: JSONArray,
        today: String = SimpleDateFormat("yyyy-MM-dd", Locale.KOREA).format(Date())
    ): JSONArray {
        val bs = Shop.list(a)
        val key = { b: JSONObject -> "" + b.optString("date") + " " + b.optString("time") }
        // The date strings compare correctly as text only in yyyy-MM-dd form. A booking dated
        // today stays in the upcoming group, and has past false, even after its time has passed.
        val ahead = bs.filter { it.optString("date") >= today }.sortedBy { key(it) }
        // A booking with no date is an empty string, which sorts below today, so it lands among
        // the past bookings.
        val before = bs.filter { it.optString("date") < today }.sortedByDescending { key(it) }
        val rows = (ahead + before).take(150).map { b ->
            JSONObject()
                .put("id", b.optString("id"))
                .put("name", b.optString("name"))
                .put("number", b.optString("number"))
                .put("date", b.optString("date"))
                .put("time", b.optString("time"))
                .put("people", b.optInt("people"))
                .put("menu", b.optString("menu"))
                .put("note", b.optString("note").take(200))
                .put("status", b.optString("status"))
                .put("past", b.optString("date") < today)
        }
        return JSONArray(rows)
    }

    // ---- PC가 파일을 폰으로 보내는 경로 ----

    /** requestId → 수신 완료 첨부 목록(최대 3). */
    private val files = ConcurrentHashMap<String, MutableList<Att>>()
    private const val MAX = 500_000
    // 화이트리스트 — 그 외 MIME은 거절.
    private val OK_MIME = Regex("^(image/(jpeg|png|webp|gif)|application/pdf|text/(plain|csv))$")

    /** 파일 하나를 받아 캐시 파일로 저장하고 첨부 uri를 만든다(base64→File→uri). 성공 시 true. */
    fun receive(ctx: Context, rid: String, name: String, mime: String, b64: String): Boolean {
        // At most 820,000 base64 characters, which decode to about 615,000 bytes.
        if (rid.isEmpty() || !OK_MIME.matches(mime) || b64.length > 820_000) return false
        val lst = files.getOrPut(rid) { Collections.synchronizedList(ArrayList()) }
        if (lst.size >= 3) return false
        return try {
            val bytes = Base64.decode(b64, Base64.DEFAULT)
            val dir = File(ctx.cacheDir, "capture").apply { mkdirs() }
            // createTempFile picks a name that is not taken yet, so two files arriving in the same
            // millisecond stay apart.
            val f = File.createTempFile("pc_${System.currentTimeMillis()}_", ".${ext(mime)}", dir)
            f.writeBytes(bytes)
            val att = Att(MediaIo.fileUri(ctx, f).toString(), mime, safeName(name).ifEmpty { f.name })
            if (!synchronized(lst) { lst.size < 3 && lst.add(att) }) { f.delete(); return false }
            // rid가 20개를 넘게 쌓이면 지금 받는 rid가 아닌 것 하나를 버린다.
            if (files.size > 20) files.keys.firstOrNull { it != rid }?.let { files.remove(it) }
            true
        } catch (_: Throwable) { false }
    }

    /** 이 requestId로 모아 둔 첨부를 꺼내 채팅 첨부에 붙이고, 붙인 개수를 돌려준다. */
    fun attach(ctx: Context, rid: String): Int {
        // The entry is removed first, so a later receive with the same rid starts a new list. An
        // unknown rid returns 0.
        val lst = files.remove(rid)?.toList() ?: emptyList()
        if (lst.isNotEmpty()) Attachments.add(ctx, lst, true)
        return lst.size
    }

    internal fun ext(mime: String) = when (mime) {
        "image/jpeg" -> "jpg"; "image/png" -> "png"; "image/webp" -> "webp"; "image/gif" -> "gif"
        "text/csv" -> "csv"; "text/plain" -> "txt"; "application/pdf" -> "pdf"; else -> "txt"
    }

    /**
     * Path separators, wildcard characters and control characters become underscores. An empty
     * result falls back to the cache file name.
     */
    internal fun safeName(n: String) = n.replace(Regex("[\\\\/:*?\"<>|\\u0000-\\u001f]"), "_").trim().take(80)
}
