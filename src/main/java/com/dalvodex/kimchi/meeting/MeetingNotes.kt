/*
 * Stores meeting recordings under the app's files directory as an audio file plus a JSON record
 * sharing the prefix m_<id>. It sends the audio to one of two speech services for
 * speaker-separated lines and turns those lines into markdown minutes. transcribe chooses the
 * service by key and file size, then sorts, relabels and merges the lines and saves a Meeting that
 * keeps earlier names, minutes and report link. summarize reads the saved record, sends the
 * transcript with display names to the model, and stores the minutes with a new report id. Notion
 * settings live separately in shared preferences.
 */
package com.dalvodex.kimchi.meeting

import android.content.Context
import android.content.SharedPreferences
import android.media.MediaMetadataRetriever
import android.util.Base64
import com.dalvodex.kimchi.Agent
import com.dalvodex.kimchi.AiProviders
import com.dalvodex.kimchi.Lang
import com.dalvodex.kimchi.Prefs
import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.ReportStore
import com.dalvodex.kimchi.Store
import com.dalvodex.kimchi.tr
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * 회의녹음의 저장, 화자 분리 전사, 회의록 요약.
 * 기록은 filesDir/meetings 아래 m_<id>.json, 음성은 m_<id>.<확장자>로 둔다.
 * 화자 라벨(A, B…)은 사용자가 붙인 이름표(`names[sp]`)가 있으면 그 이름으로 보여준다.
 */
object MeetingNotes {

    /** OpenAI 경로로 보내는 녹음 파일 크기 한도(24MB). */
    const val OPENAI_MAX = 24L * 1024 * 1024
    /** Gemini 인라인 업로드 크기 한도(14MB). */
    const val GEMINI_MAX = 14L * 1024 * 1024

    /**
     * One transcript segment: a speaker label, start and end in seconds from the start of the
     * recording, and the spoken text. toJson stores these under the short keys sp, s, e and t.
     */
    data class Line(val sp: String, val start: Double, val end: Double, val text: String)
    /**
     * A stored meeting. at is an epoch-millisecond time, because it is formatted through Date. dur
     * is in seconds. names maps speaker labels to user-given names. engine is "openai" or "gemini"
     * once transcribed. reportId is blank while no report is linked.
     */
    data class Meeting(
        val id: String,
        val at: Long,
        val dur: Int,
        val title: String,
        val names: Map<String, String>,
        val lines: List<Line>,
        val engine: String = "",
        // 회의록(요약). 비어 있으면 전사만 있는 상태.
        val minutes: String = "",
        val reportId: String = "",
    )

    /**
     * One client serves both upload paths. execute() blocks the calling thread for up to the
     * 600-second read timeout while a long recording is processed, so the upload paths have to run
     * off the main thread.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(600, TimeUnit.SECONDS)
        .writeTimeout(300, TimeUnit.SECONDS)
        .build()

    /**
     * The folder is created on every call, so callers never check that it exists.
     */
    fun dir(ctx: Context): File = File(ctx.filesDir, "meetings").apply { mkdirs() }

    /** 녹음 음성 파일 — 확장자와 상관없이 m_<id>.* 를 찾고, 없으면 m_<id>.m4a. */
    fun audio(ctx: Context, id: String): File =
        dir(ctx).listFiles { f -> f.name.startsWith("m_$id.") && !f.name.endsWith(".json") }
            ?.firstOrNull() ?: File(dir(ctx), "m_$id.m4a")

    /** 파일 확장자 → API 업로드용 MIME. */
    fun mimeOf(f: File): String = when (f.extension.lowercase()) {
        "wav" -> "audio/wav"; "mp3", "mpeg" -> "audio/mpeg"; "ogg", "oga" -> "audio/ogg"
        "flac" -> "audio/flac"; "webm" -> "audio/webm"; "aac" -> "audio/aac"
        else -> "audio/mp4"   // m4a/mp4
    }
    /**
     * A meeting counts as having a record exactly when this file exists; adoptOrphans and get both
     * rely on that.
     */
    private fun file(ctx: Context, id: String): File = File(dir(ctx), "m_$id.json")

    /** 음성 파일만 있고 기록(json)이 없는 녹음을 기록으로 살려 둔다. 지금 녹음 중인 것(recording)은 건드리지 않는다. */
    fun adoptOrphans(ctx: Context, recording: String?) {
        // Any non-JSON file starting with m_ is treated as recording audio, whatever its
        // extension.
        for (f in dir(ctx).listFiles { g -> g.name.startsWith("m_") && !g.name.endsWith(".json") } ?: emptyArray()) {
            // The id is the text between m_ and the first dot, e.g. m_12345.m4a gives 12345.
            val id = f.name.removePrefix("m_").substringBefore('.')
            // Skipping ids that already have a record means repeated calls never overwrite titles,
            // names or transcripts.
            if (id == recording || file(ctx, id).exists()) continue
            // Only numeric ids are adopted, because the id doubles as the creation time in
            // milliseconds.
            val at = id.toLongOrNull() ?: continue
            // Zero-length audio gets no record.
            if (f.length() <= 0) continue
            // The adopted record has no lines and no names. Its title is the default title with
            // the id's time formatted as M/d HH:mm in the device time zone, e.g. 3/5 09:30.
            save(ctx, Meeting(id, at, durOf(f), tr(ctx, R.string.mt_default_title, SimpleDateFormat("M/d HH:mm", Locale.US).format(Date(at))), emptyMap(), emptyList()))
        }
    }

    /** 컨테이너에서 재생 길이(초). 읽을 수 없으면 0. */
    fun durOf(f: File): Int = try {
        val r = MediaMetadataRetriever()
        // The inner finally releases the retriever even when reading throws; the outer catch turns
        // any failure into 0.
        val ms = try {
            r.setDataSource(f.absolutePath)
            // Missing or non-numeric metadata counts as 0 ms. Integer division then truncates,
            // e.g. 59,999 ms gives 59 seconds.
            r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
        } finally { r.release() }
        (ms / 1000).toInt()
    } catch (_: Throwable) { 0 }

    /**
     * Files that fail to read or parse are silently skipped; the rest are returned newest first by
     * at.
     */
    fun list(ctx: Context): List<Meeting> =
        (dir(ctx).listFiles { f -> f.name.startsWith("m_") && f.name.endsWith(".json") } ?: emptyArray())
            .mapNotNull { runCatching { fromJson(JSONObject(it.readText())) }.getOrNull() }
            .sortedByDescending { it.at }

    /**
     * Returns null both for a missing file and for JSON that is unreadable or lacks an id.
     */
    fun get(ctx: Context, id: String): Meeting? =
        runCatching { fromJson(JSONObject(file(ctx, id).readText())) }.getOrNull()

    /**
     * The whole record is overwritten. Callers pass a complete Meeting, usually built with copy,
     * because nothing is merged with what is on disk.
     */
    fun save(ctx: Context, m: Meeting) { file(ctx, m.id).writeText(toJson(m).toString()) }

    /**
     * The record is read first so its linked report can be removed before the record disappears.
     */
    fun delete(ctx: Context, id: String) {
        get(ctx, id)?.let { ReportStore.remove(ctx, it.reportId) }   // 회의록 보고서도 함께 지운다
        // When no audio exists, audio() returns the default .m4a path and deleting it does
        // nothing.
        file(ctx, id).delete(); audio(ctx, id).delete()
    }

    /** 화자 이름 바꾸기. 빈 이름이면 이름표를 지워 기본 라벨로 되돌린다. */
    fun rename(ctx: Context, id: String, sp: String, name: String) {
        // A missing or unreadable record makes renaming a no-op.
        val m = get(ctx, id) ?: return
        val names = m.names.toMutableMap()
        // Stored names are trimmed, e.g. "  Host " becomes "Host".
        if (name.isBlank()) names.remove(sp) else names[sp] = name.trim()
        // copy keeps the lines, minutes and report link unchanged.
        save(ctx, m.copy(names = names))
    }

    /**
     * Only id is required, since getString throws without it. Every other field falls back to 0,
     * an empty string or an empty collection.
     */
    fun fromJson(o: JSONObject): Meeting {
        val na = o.optJSONObject("names") ?: JSONObject()
        val la = o.optJSONArray("lines") ?: JSONArray()
        return Meeting(o.getString("id"), o.optLong("at"), o.optInt("dur"), o.optString("title"),
            na.keys().asSequence().associateWith { na.optString(it) },
            (0 until la.length()).map { i -> la.getJSONObject(i).let { j -> Line(j.optString("sp"), j.optDouble("s", 0.0), j.optDouble("e", 0.0), j.optString("t")) } },
            o.optString("engine"), o.optString("minutes"), o.optString("report"))
    }

    /**
     * Writes the keys fromJson reads. The report link goes under "report", not "reportId".
     */
    fun toJson(m: Meeting): JSONObject {
        val na = JSONObject().also { n -> m.names.forEach { (k, v) -> n.put(k, v) } }
        val la = JSONArray().also { a -> m.lines.forEach { l -> a.put(JSONObject().put("sp", l.sp).put("s", l.start).put("e", l.end).put("t", l.text)) } }
        return JSONObject().put("id", m.id).put("at", m.at).put("dur", m.dur).put("title", m.title)
            .put("engine", m.engine).put("minutes", m.minutes).put("report", m.reportId)
            .put("names", na).put("lines", la)
    }

    /** 등장 순서대로 화자 목록(첫 등장). */
    fun speakers(m: Meeting): List<String> = m.lines.map { it.sp }.distinct()

    /**
     * A blank stored name counts as none, so the label is used; e.g. names {A=""} gives "화자 A"
     * with the default label.
     */
    fun nameOf(m: Meeting, sp: String, label: (String) -> String = { "화자 $it" }): String =
        m.names[sp]?.takeIf { it.isNotBlank() } ?: label(sp)

    /**
     * Overload for whole-second values such as dur.
     */
    fun clock(sec: Int): String = clock(sec.toDouble())

    /** 0:07 / 1:02:03 */
    fun clock(sec: Double): String {
        // Fractions are dropped and negatives clamp to 0, e.g. 3723.9 gives 1:02:03, 65 gives 1:05
        // and -2 gives 0:00.
        val s = sec.toInt().coerceAtLeast(0)
        return if (s >= 3600) String.format("%d:%02d:%02d", s / 3600, (s / 60) % 60, s % 60)
        else String.format("%d:%02d", s / 60, s % 60)
    }

    /** 빈 세그먼트 버림 + 같은 화자의 연속 발화 병합(공백 1.5s 이내). */
    fun merge(lines: List<Line>): List<Line> {
        // Only the last output line is compared, so the input must already be in start order.
        // Turns are joined only when no other speaker falls between them.
        val out = mutableListOf<Line>()
        for (l in lines) {
            // Blank segments are dropped before comparison, so they neither break nor extend a
            // run.
            val t = l.text.trim(); if (t.isEmpty()) continue
            val p = out.lastOrNull()
            // The gap is measured from the merged line's end. For example, A 0–4 s then A 5.2–8 s
            // has a 1.2 s gap and becomes A 0–8 s. Overlapping segments give a negative gap and
            // merge as well.
            if (p != null && p.sp == l.sp && l.start - p.end <= 1.5)
                // maxOf stops the end from shrinking when a segment lies inside the previous one.
                out[out.size - 1] = p.copy(end = maxOf(p.end, l.end), text = p.text + " " + t)
            else out.add(l.copy(text = t))
        }
        return out
    }

    /** 화자 라벨을 등장 순서대로 A,B…로 재정규화(엔진마다 라벨이 제각각이라 통일). 26번째부터는 모두 Z. */
    fun relabel(lines: List<Line>): List<Line> {
        // map.size at insertion time picks the next letter.
        val map = linkedMapOf<String, String>()
        // All blank labels collapse into one speaker keyed "?". For example, spk_2, spk_0, spk_2
        // become A, B, A.
        return lines.map { l -> l.copy(sp = map.getOrPut(l.sp.ifBlank { "?" }) { ('A' + minOf(map.size, 25)).toString() }) }
    }

    /** 줄마다 "[0:07] 화자 A: …" 꼴의 전사문. */
    fun transcript(m: Meeting, label: (String) -> String = { "화자 $it" }): String =
        m.lines.joinToString("\n") { l -> "[${clock(l.start)}] ${nameOf(m, l.sp, label)}: ${l.text}" }

    /** 화자별 발화 비중 — (총 발화 초, 발화 횟수). */
    fun share(m: Meeting): Map<String, Pair<Double, Int>> =
        speakers(m).associateWith { sp ->
            val ls = m.lines.filter { it.sp == sp }
            ls.sumOf { (it.end - it.start).coerceAtLeast(0.0) } to ls.size
        }

    // ── 모델 ────────────────────────────────────────────────────────────

    /**
     * gpt 경로 — gpt-4o-transcribe-diarize. segments[].speaker("A","B"), start/end(초).
     */
    fun parseOpenAi(body: String): List<Line> {
        // A body with no segments array yields an empty list, which transcribe then rejects. A
        // body that is not JSON throws.
        val seg = JSONObject(body).optJSONArray("segments") ?: JSONArray()
        // Labels are kept as returned here; transcribe normalizes them later through relabel.
        return (0 until seg.length()).map { i ->
            seg.getJSONObject(i).let { Line(it.optString("speaker"), it.optDouble("start", 0.0), it.optDouble("end", 0.0), it.optString("text")) }
        }
    }

    /**
     * Gemini 경로 — JSON 배열 [{speaker,start,end,text}]. start/end 는 "12.5"(초) 또는 "0:12"(분:초) 둘 다.
     * 혹시 대괄호 앞뒤에 설명이 붙어도 첫 [ … 마지막 ] 만 떼어 읽는다.
     */
    fun parseGemini(text: String): List<Line> {
        // With no brackets, both fallbacks give an empty body, which parses as an empty array.
        val body = text.substringAfter('[', "").substringBeforeLast(']', "")
        // Malformed JSON returns no lines instead of throwing.
        val arr = runCatching { JSONArray("[$body]") }.getOrNull() ?: return emptyList()
        // Non-object elements are skipped. For example, A at 10 with no end followed by B at 14
        // gives A 10–14, and a last entry at 20 with no end gets 20–23.
        val parsed = (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.map { o ->
            Line(o.optString("speaker", o.optString("sp")), secOf(o.opt("start")), secOf(o.opt("end")), o.optString("text", o.optString("t")))
        }
        // end가 없거나 start 이하면 다음 세그먼트 시작까지로(그것도 안 맞으면 start + 3초).
        return parsed.mapIndexed { i, l ->
            if (l.end > l.start) l else l.copy(end = parsed.getOrNull(i + 1)?.start?.takeIf { it > l.start } ?: (l.start + 3))
        }
    }

    /**
     * Colon strings are read as base-60 parts, so "1:02:03" is 3723.0 and "0:12" is 12.0. An
     * unparsable part counts as 0.
     */
    fun secOf(v: Any?): Double {
        if (v is Number) return v.toDouble()
        // Null, booleans and other non-string values become 0.0.
        val s = v as? String ?: return 0.0
        if (':' in s) return s.split(':').fold(0.0) { acc, p -> acc * 60 + (p.trim().toDoubleOrNull() ?: 0.0) }
        return s.trim().toDoubleOrNull() ?: 0.0
    }

    /**
     * Notion settings as kept in preferences. These defaults match the ones notionCfg reads with,
     * so an empty preference file yields NotionCfg().
     */
    data class NotionCfg(
        val mode: String = "new",
        val url: String = "",
        val transcript: Boolean = true,
        val auto: Boolean = false,
    )

    /**
     * Mode 0 is MODE_PRIVATE.
     */
    private fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences("kimchi_meeting", 0)

    fun notionCfg(ctx: Context): NotionCfg = prefs(ctx).let {
        NotionCfg(it.getString("n_mode", "new")!!, it.getString("n_url", "")!!,
            it.getBoolean("n_tr", true), it.getBoolean("n_auto", false))
    }

    fun saveNotionCfg(ctx: Context, c: NotionCfg) {
        // The URL is trimmed before saving. apply() writes in the background, but later reads in
        // the same process see the new values.
        prefs(ctx).edit().putString("n_mode", c.mode).putString("n_url", c.url.trim())
            .putBoolean("n_tr", c.transcript).putBoolean("n_auto", c.auto).apply()
    }

    /** 회의록 보고서의 Notion 페이지 주소. 보고서가 없거나 주소가 없으면 비어 있다. */
    fun notionUrl(ctx: Context, m: Meeting): String {
        if (m.reportId.isBlank()) return ""
        // Scans the report list for the entry with a matching id and returns its notion field, or
        // "" when that field is absent.
        val a = ReportStore.list(ctx)
        for (i in 0 until a.length()) {
            val o = a.getJSONObject(i)
            if (o.optString("id") == m.reportId) return o.optString("notion")
        }
        return ""
    }

    /** https 노션 주소(notion.so / notion.site / notion.com, 하위 도메인 포함)처럼 보이는지. */
    fun looksNotion(url: String): Boolean =
        Regex("^https://([a-z0-9-]+\\.)?notion\\.(so|site|com)/", RegexOption.IGNORE_CASE).containsMatchIn(url.trim())

    /** gpt 키나 Gemini 키 중 하나라도 있으면 전사할 수 있다. */
    fun canTranscribe(ctx: Context): Boolean = Prefs.getGptKey(ctx).isNotEmpty() || AiProviders.key(ctx, "gemini").isNotEmpty()

    /**
     * 화자 분리 전사. gpt 키가 있고 파일이 OPENAI_MAX 이하면 gpt-4o-transcribe-diarize,
     * 아니면 Gemini 키가 있고 GEMINI_MAX 이하일 때 Gemini. 결과는 저장하고 돌려준다.
     */
    fun transcribe(ctx: Context, id: String, at: Long, dur: Int, title: String): Meeting {
        val f = audio(ctx, id)
        // Files under 1000 bytes count as empty recordings.
        if (!f.exists() || f.length() < 1000) throw IllegalStateException(tr(ctx, R.string.mt_err_empty))
        val fresh: List<Line>
        val engine: String
        // The OpenAI path wins when its key is set and the file fits. A 20 MB file with both keys
        // goes to OpenAI. A 20 MB file with only a Gemini key, or a 30 MB file with both keys,
        // gets the too-long error.
        if (Prefs.getGptKey(ctx).isNotEmpty() && f.length() <= OPENAI_MAX) {
            fresh = viaOpenAi(ctx, f); engine = "openai"
        } else if (AiProviders.key(ctx, "gemini").isNotEmpty() && f.length() <= GEMINI_MAX) {
            fresh = viaGemini(ctx, f); engine = "gemini"
        } else if (canTranscribe(ctx)) {
            // 키는 있는데 파일이 한도를 넘은 경우
            throw IllegalStateException(tr(ctx, R.string.mt_err_long))
        } else throw IllegalStateException(tr(ctx, R.string.mt_err_key))
        // Sorting first lets relabel assign letters by time of first speech and gives merge
        // neighbours in time. relabel runs before merge, so merge compares normalized labels.
        val lines = merge(relabel(fresh.sortedBy { it.start }))
        // If nothing remains after blank text is dropped, the call fails and nothing is saved.
        if (lines.isEmpty()) throw IllegalStateException(tr(ctx, R.string.mt_err_none))
        // 이전 기록이 있으면 이름표·회의록·보고서 연결은 이어받는다.
        val prev = get(ctx, id)
        // at, dur and title come from the caller rather than the old record, while lines and
        // engine are replaced.
        val m = Meeting(id, at, dur, title, prev?.names ?: emptyMap(), lines, engine, prev?.minutes ?: "", prev?.reportId ?: "")
        save(ctx, m); return m
    }

    // ── 회의록(요약) ────────────────────────────────────────────────────

    /** 회의록 작성 지시문. */
    private val MINUTES_PROMPT =
        "아래 회의 받아쓰기(화자별)로 회의록을 마크다운으로 쓴다. 지어내지 말고 받아쓰기에 있는 것만. " +
        "화자 이름은 받아쓰기에 적힌 그대로 쓰되,\n" +
        "이름 없는 화자(화자 A 등)가 대화에서 이름으로 불렸으면 처음 한 번만 \"화자 B(유나 씨로 보임)\"처럼 덧붙인다.\n" +
        "모양(제목 줄은 '쓰는 언어'로 바꿔 쓴다):\n" +
        "# (회의 주제를 한 줄로)\n" +
        "- 일시 · 참석\n" +
        "## 요약\n(3~5줄)\n" +
        "## 결정한 것\n- …\n" +
        "## 할 일\n- [ ] (누가) 무엇을 (언제까지, 말한 경우만)\n" +
        "## 주요 발언\n- **이름**: 요지\n" +
        "## 남은 질문\n- … (없으면 이 칸을 뺀다)\n" +
        "받아쓰기 원문은 다시 붙이지 않는다. 앞뒤 인사말·설명 없이 회의록만."

    /** 회의 전사로 회의록을 쓰고, 전사를 붙여 보고서로도 남긴다(옛 보고서는 지우고 새로 넣는다). */
    fun summarize(ctx: Context, id: String): Meeting {
        // A summary needs an existing saved record.
        val m = get(ctx, id) ?: throw IllegalStateException(tr(ctx, R.string.mt_err_none))
        // Speaker labels come from a localized resource instead of nameOf's Korean default.
        val label: (String) -> String = { tr(ctx, R.string.mt_speaker, it) }
        // The date uses the device time zone and is followed by the recording length, e.g.
        // 2024-03-05 09:30 (1:02:03).
        val at = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.US).format(java.util.Date(m.at))
        val who = speakers(m).joinToString(", ") { nameOf(m, it, label) }
        // The transcript in the request is cut to its first 60,000 characters. The report built
        // below keeps the full transcript.
        val task = JSONArray().put(JSONObject().put("role", "user")
            .put("content", JSONArray().put(JSONObject().put("type", "input_text")
                .put("text", "회의: ${m.title}\n일시: $at (${clock(m.dur.toDouble())})\n참석(화자): $who\n\n받아쓰기:\n${transcript(m, label).take(60000)}"))))
        val agent = Agent(ctx, Store(ctx))
        // 회의록은 앱의 쓰는 언어로 쓴다.
        val md = agent.text(MINUTES_PROMPT + "\n쓰는 언어: " + Lang.code(ctx), task).trim()
        // A blank answer aborts before anything is stored, so earlier minutes stay.
        if (md.isBlank()) throw IllegalStateException(tr(ctx, R.string.mt_err_sum))
        // The report is the minutes, a rule line, then the full transcript under a localized
        // heading.
        val report = md + "\n\n---\n\n## " + tr(ctx, R.string.mt_transcript) + "\n\n" + transcript(m, label)
        // 옛 보고서 정리나 새 보고서 추가가 실패해도 회의록은 저장한다(연결은 빈 값).
        runCatching { ReportStore.remove(ctx, m.reportId) }
        // The report title is the minutes' first # heading, or the meeting title. A failed add
        // leaves reportId empty.
        val reportId = runCatching { ReportStore.add(ctx, titleOf(md, m.title), report) }.getOrDefault("")
        val updated = m.copy(minutes = md, reportId = reportId)
        // The minutes are saved even when both report steps failed.
        save(ctx, updated)
        return updated
    }

    /** 회의록의 `## 섹션` 목록 — (섹션명, 내용). 내용이 빈 섹션은 뺀다. */
    fun sections(md: String): List<Pair<String, String>> {
        // Lines before the first "## " heading, such as the # title, are ignored because out is
        // still empty.
        val out = mutableListOf<Pair<String, StringBuilder>>()
        for (ln in md.lines()) {
            when {
                // "### " lines do not match, since the third character must be a space, so they
                // fall into the current section's body.
                ln.startsWith("## ") -> out.add(ln.removePrefix("## ").trim() to StringBuilder())
                out.isNotEmpty() -> out.last().second.append(ln).append('\n')
            }
        }
        // Bodies are trimmed, so a heading followed only by blank lines is dropped.
        return out.map { it.first to it.second.toString().trim() }.filter { it.second.isNotEmpty() }
    }

    /**
     * heading에 맞는 섹션들의 `- ` 목록 항목 수. 체크박스(- [ ])도 `- `로 시작하므로
     * 그대로 잡힌다. 섹션 자체가 없거나 목록이 비면 0.
     */
    fun items(md: String, heading: Regex): Int =
        sections(md).filter { heading.containsMatchIn(it.first) }
            .sumOf { sec -> sec.second.lines().count { it.trim().startsWith("- ") } }

    /** '결정한 것' 섹션 제목(여러 언어). */
    val DECIDED = Regex("결정|Decision|決定|决定|決まった", RegexOption.IGNORE_CASE)

    /** '할 일' 섹션 제목(여러 언어). */
    val TODO = Regex("할 일|To-?do|Action|やること|ToDo|待办|待辦|タスク", RegexOption.IGNORE_CASE)

    /** 본문의 첫 `# ` 제목, 없거나 비었으면 폴백. */
    fun titleOf(md: String, fallback: String): String {
        // "## " lines never match, since their second character is '#'.
        val h = md.lines().firstOrNull { it.startsWith("# ") }
            ?.removePrefix("# ")?.trim()
        // A bare "# " heading is blank after trimming and falls back.
        return if (h.isNullOrBlank()) fallback else h
    }

    /** 내보내기용 마크다운 — 회의록(없으면 제목) + 전사(화자 이름표 반영). */
    fun markdown(ctx: Context, m: Meeting, withTranscript: Boolean = true): String {
        val label: (String) -> String = { tr(ctx, R.string.mt_speaker, it) }
        // Without minutes, the title becomes a level-1 heading.
        val head = m.minutes.ifBlank { "# " + m.title }
        if (!withTranscript) return head
        val tail = buildString {
            // Uses the same separator and heading as the summarize report, but each line is a
            // bullet such as "- **Host** (0:07) text".
            append("\n\n---\n\n## ").append(tr(ctx, R.string.mt_transcript)).append("\n\n")
            append(m.lines.joinToString("\n") { l -> "- **${nameOf(m, l.sp, label)}** (${clock(l.start)}) ${l.text}" })
        }
        return head + tail
    }

    /**
     * Uploads the whole file in one multipart call.
     */
    private fun viaOpenAi(ctx: Context, f: File): List<Line> {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("model", "gpt-4o-transcribe-diarize")
            .addFormDataPart("response_format", "diarized_json")
            .addFormDataPart("chunking_strategy", "auto")
        val mime = mimeOf(f)
        // The upload name keeps the local extension, defaulting to m4a, and its MIME type comes
        // from mimeOf.
        body.addFormDataPart("file", "meeting." + f.extension.ifBlank { "m4a" }, f.asRequestBody(mime.toMediaType()))
        val req = Request.Builder().url("${AiProviders.base(ctx, "openai")}/audio/transcriptions")
            .addHeader("Authorization", "Bearer ${Prefs.getGptKey(ctx)}").post(body.build()).build()
        http.newCall(req).execute().use { resp ->
            val s = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                // Uses error.message from a JSON error body, cut to 160 characters. If that is
                // missing or the body is not JSON, it falls back to the first 160 characters of
                // the raw body.
                val msg = runCatching { JSONObject(s.ifBlank { "{}" }).optJSONObject("error")?.optString("message")?.take(160) }.getOrNull() ?: s.take(160)
                throw IllegalStateException("OpenAI ${resp.code} $msg")
            }
            // A successful body that is not JSON makes parseOpenAi throw.
            return parseOpenAi(s)
        }
    }

    private fun viaGemini(ctx: Context, f: File): List<Line> {
        val key = AiProviders.key(ctx, "gemini")
        val model = AiProviders.model(ctx, "gemini")   // 사용자가 고른 Gemini 모델
        // 음성은 base64 인라인으로 싣고, 지시문을 함께 보낸다.
        val body = JSONObject()
            .put("contents", JSONArray().put(JSONObject().put("parts", JSONArray()
                .put(JSONObject().put("inline_data", JSONObject().put("mime_type", mimeOf(f)).put("data", Base64.encodeToString(f.readBytes(), Base64.NO_WRAP))))
                .put(JSONObject().put("text", GEMINI_PROMPT)))))
            .put("generationConfig", JSONObject().put("responseMimeType", "application/json").put("temperature", 0))
        val req = Request.Builder().url("${AiProviders.base(ctx, "gemini")}/models/$model:generateContent")
            .addHeader("x-goog-api-key", key).post(body.toString().toRequestBody("application/json".toMediaType())).build()
        http.newCall(req).execute().use { resp ->
            val s = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) throw IllegalStateException("Gemini ${resp.code} ${s.take(160)}")
            // Only the first candidate is read. A missing path gives empty text, which parseGemini
            // turns into no lines and transcribe then rejects.
            val parts = JSONObject(s).optJSONArray("candidates")?.optJSONObject(0)?.optJSONObject("content")?.optJSONArray("parts") ?: JSONArray()
            // All text parts of that candidate are joined before parsing.
            val text = (0 until parts.length()).joinToString("") { parts.getJSONObject(it).optString("text") }
            return parseGemini(text)
        }
    }

    /**
     * Asks for exactly the array shape parseGemini reads. parseGemini also accepts the sp/t keys,
     * colon times and text around the brackets.
     */
    private const val GEMINI_PROMPT =
        "Transcribe this meeting recording with speaker diarization. Tell speakers apart by voice and " +
        "label them A, B, C… in order of first appearance. Keep the original spoken language exactly " +
        "(do not translate). Split at every change of speaker. Answer ONLY a JSON array: " +
        "[{\"speaker\":\"A\",\"start\":12.5,\"end\":15.0,\"text\":\"…\"}] with start/end in seconds from the beginning."
}
