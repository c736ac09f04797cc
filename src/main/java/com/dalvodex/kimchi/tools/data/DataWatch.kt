package com.dalvodex.kimchi.tools.data

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.Taste
import com.dalvodex.kimchi.tools.ToolText
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

/**
 * 관심 종목·응원 팀·편명을 저장해 두고, 주기적으로 데이터 서버를 조회해 정해진 조건에 맞는 변화만 알림 문구로 돌려준다.
 *
 * 알림 조건:
 * - 종목: 등락률이 ±3% 이상
 * - 응원 팀: 경기 시작 1시간 전 / 종료 후 24시간 이내
 * - 편명: 출발 6시간 전부터 결항·15분 이상 지연·게이트 변경
 * 같은 알림이 반복되지 않게 이미 알린 키를 최근 300개까지 기억한다.
 */
object DataWatch {
    /**
     * Unique work name, so repeated schedule calls keep a single periodic job rather than stacking
     * copies.
     */
    private const val NAME = "kimchi-data-watch"
    /**
     * The list of followed items and the set of already-alerted keys both live in this one
     * preferences file.
     */
    private fun sp(ctx: Context) =
        ctx.getSharedPreferences("kimchi_prefs", Context.MODE_PRIVATE)

    /**
     * Holds the follow list as one JSON array string of objects with what, q, name and, for
     * flights, date, dep_at and last_gate.
     */
    private const val KEY = "data_follow"
    /**
     * String set of alert keys already delivered, read and rewritten by check.
     */
    private const val SEEN = "data_follow_seen"

    /**
     * Missing or malformed stored JSON yields an empty list instead of throwing, so callers never
     * need to guard the read.
     */
    fun all(ctx: Context): List<JSONObject> = runCatching {
        val a = JSONArray(sp(ctx).getString(KEY, "[]"))
        List(a.length()) { a.getJSONObject(it) }
    }.getOrDefault(emptyList())

    /**
     * Overwrites the whole list in one apply, so every caller passes the complete new list and not
     * a delta.
     */
    private fun save(ctx: Context, l: List<JSONObject>) {
        sp(ctx).edit().putString(KEY, JSONArray(l).toString()).apply()
    }

    /**
     * Flights are validated and stored without a server lookup, while stocks are resolved through
     * quotes to a canonical name. Each branch drops older duplicates, appends the new entry, keeps
     * the last 20 and reschedules the worker.
     */
    fun follow(ctx: Context, what: String, q: String, date: String = ""): String {
        if (q.isBlank())
            return "무엇을 저장할지(종목·팀 이름·편명)가 필요해요"
        val name: String
        if (what == "flight") {
            // Normalises input before matching, so "ke 123" becomes "KE123" and passes the
            // two-character prefix plus 1–4 digit check.
            val flt = q.uppercase().replace(" ", "")
            if (!Regex("^[A-Z0-9]{2}\\d{1,4}$").matches(flt))
                return "편명을 KE123 처럼 주세요"
            if (!Regex("^\\d{4}-\\d{2}-\\d{2}$").matches(date))
                return "출발 날짜(YYYY-MM-DD)도 주세요"
            // Only the same flight number on the same date is replaced, so one flight number can
            // be followed on several dates.
            val l = (all(ctx).filterNot { it.optString("q") == flt && it.optString("date") == date } +
                JSONObject().put("what", "flight").put("q", flt).put("name", "$flt $date")
                    .put("date", date)).takeLast(20)
            save(ctx, l); schedule(ctx)
            return "🛫 내 편명 저장: $flt ($date) · 출발 6시간 전부터 지연·게이트 변경·결항을 알려요" +
                " (편명만 저장, 예약번호·이름은 저장 안 함)"
        }
        // The stock branch takes the first quote row's name, falling back to the query when the
        // name is blank; a failed lookup or an empty result returns an error before anything is
        // saved.
        name = if (what == "stock") {
            val row = runCatching {
                KimchiData.get("quotes", mapOf("query" to q)).optJSONArray("rows")?.optJSONObject(0)
            }.getOrNull()
                ?: return "'$q' 종목을 찾지 못했어요. 정확한 종목 이름으로 다시"
            row.optString("name").ifBlank { q }
        } else q
        // 같은 종목/팀은 한 번만(이름이 달라도 같은 종목이면 교체)
        val l = (all(ctx).filterNot { it.optString("q") == q || it.optString("name") == name } +
            JSONObject().put("what", what).put("q", q).put("name", name)).takeLast(20)
        save(ctx, l); schedule(ctx)
        // The preference note is wrapped so a failure there cannot undo or block the save that
        // already happened.
        runCatching { Taste.note(ctx, if (what == "team") "team" else "stock", name, true, "data_follow") }
        val label = if (what == "team") "⚽ 응원 팀" else "📈 관심 종목"
        val cond = if (what == "team") "경기 시작 1시간 전·결과를 알려요" else "하루 ±3% 넘게 움직이면 알려요"
        return "$label 저장: $name · 아침 브리핑에 넣고 $cond"
    }

    fun unfollow(ctx: Context, q: String): String {
        if (q.isBlank())
            return "무엇을 지울지(종목·팀 이름·편명)가 필요해요"
        val before = all(ctx)
        // Matching is by substring on both q and name, so one call can remove several entries, for
        // example "KE" removes every KE flight.
        val after = before.filter { !it.optString("q").contains(q) && !it.optString("name").contains(q) }
        save(ctx, after)
        return if (after.size < before.size) "'$q' 지웠어요" else "저장된 것 중에 '$q' 가 없어요"
    }

    /**
     * Teams, flights and stocks get different prefixes; any other what value is shown as a stock.
     */
    fun listText(ctx: Context): String =
        all(ctx).ifEmpty { null }
            ?.joinToString("\n") {
                (if (it.optString("what") == "team") "⚽ " else if (it.optString("what") == "flight") "🛫 " else "📈 ") + it.optString("name")
            }
            ?: "저장한 관심 종목·응원 팀이 없음"

    /**
     * Identifies one game by teams and start time so its start and end alerts can be deduplicated
     * separately.
     */
    fun gameKey(r: JSONObject) = r.optString("home") + "|" + r.optString("away") + "|" + r.optLong("start")

    /** 관심 대상 하나의 행들에서 새로 알릴 것만 골라낸다. */
    fun decide(what: String, name: String, rows: JSONArray, nowSec: Long, today: String, seen: Set<String>): List<Pair<String, String>> {
        // Returns key and text pairs without touching seen; the caller records the keys.
        val out = mutableListOf<Pair<String, String>>()
        for (i in 0 until rows.length()) {
            val r = rows.getJSONObject(i)
            if (what == "stock") {
                // Rows with a null pct are skipped, so a quote without a change value never
                // alerts.
                if (!r.isNull("pct")) {
                    val pct = r.getDouble("pct")
                    // The key includes the date, so a stock alerts at most once per day, for
                    // example a move of +3.2% on the first check and not again until tomorrow.
                    val k = "s|${r.optString("symbol")}|$today"
                    if (abs(pct) >= 3.0 && k !in seen)
                        out.add(k to "📈 ${r.optString("name")} ${if (pct > 0) "▲" else "▼"}%.2f%% (%,.0f)"
                            .format(abs(pct), r.optDouble("price")))
                }
            } else {
                val start = r.optLong("start")
                val state = r.optString("state")
                val key = gameKey(r)
                val label = r.optString("home") + " vs " + r.optString("away")
                // Fires only while the start is between zero and one hour ahead; a game 90 minutes
                // away (5400 s) waits for a later hourly run.
                if (state == "pre" && start - nowSec in 0..3600 && ("start|$key") !in seen)
                    out.add("start|$key" to "⚽ " + (ToolText.tn(R.string.t_dw_soon, label, DataFormat.kst(start)) ?: "곧 시작: $label (${DataFormat.kst(start)})"))
                // Results are announced only within 24 hours of the start time, so old finished
                // games found in the rows stay silent.
                if (state == "post" && nowSec - start < 86400 && ("end|$key") !in seen)
                    out.add("end|$key" to "🏁 " + (ToolText.tn(R.string.t_dw_final, label, r.optInt("hs"), r.optInt("as")) ?: "$label ${r.optInt("hs")} : ${r.optInt("as")} 종료"))
            }
        }
        return out
    }

    /** 전체 관심 목록을 조회해 새로 알릴 문구만 모은다. @return 알림 문구 목록 */
    fun check(ctx: Context): List<String> {
        KimchiData.bind(ctx); ToolText.bind(ctx)
        // A mutable copy is needed because new keys are added during the run and saved at the end.
        val seen = sp(ctx).getStringSet(SEEN, emptySet())!!.toMutableSet()
        val now = System.currentTimeMillis() / 1000
        // Today's date goes into the stock keys, which is what resets the once-per-day limit.
        val today = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.KOREA).format(java.util.Date())
        val fired = mutableListOf<String>()
        val followed = all(ctx)
        for (f in followed) {
            if (f.optString("what") == "flight") {
                flightCheck(f, now, seen)?.let { fired.add(it) }
                continue
            }
            // A failed request or a response without rows skips just this item, so one bad lookup
            // does not stop the rest.
            val rows = runCatching {
                val endpoint = if (f.optString("what") == "team") "sports" else "quotes"
                KimchiData.get(endpoint, mapOf("query" to f.optString("q")))
            }.getOrNull()?.optJSONArray("rows") ?: continue
            // Keys are added to seen as they fire, which also stops a duplicate within the same
            // run.
            for ((k, text) in decide(f.optString("what"), f.optString("name"), rows, now, today, seen)) {
                seen.add(k)
                fired.add(text)
            }
        }
        // 공유 Proactive 엔진의 알림도 같은 seen 기록으로 합친다
        runCatching { fired.addAll(Proactive.run(ctx, seen)) }
        // Caps the stored set at 300 keys.
        sp(ctx).edit().putStringSet(SEEN, seen.toList().takeLast(300).toSet()).apply()
        // 출발 24시간이 지난 편명은 목록에서 정리한다
        fun key(o: JSONObject) = o.optString("what") + "|" + o.optString("q") + "|" + o.optString("date")
        // flightCheck may have set dep_at and last_gate on the objects in followed, so those
        // copies replace matching entries in a fresh read. Items added during the run are kept
        // because the list is reread.
        val byKey = followed.associateBy(::key)
        // Flights are pruned only once dep_at is known and more than 24 hours have passed since
        // it; flights without dep_at stay.
        save(ctx, all(ctx).map { byKey[key(it)] ?: it }.filterNot {
            it.optString("what") == "flight" && (it.optLong("dep_at", 0).let { d ->
                d > 0 && now > d + 86400
            })
        })
        return fired
    }

    /** 관심 편명 하나의 조회 결과에서 새로 바뀐 것만 알림거리로 돌려준다. */
    fun flightAlert(f: JSONObject, row: JSONObject, seen: Set<String>): Pair<String, String>? {
        // Without departure data there is nothing to compare, so no alert is produced.
        val dep = row.optJSONObject("dep") ?: return null
        // The server may send the literal text "null" for the gate, which is treated the same as
        // missing.
        val gate = dep.optString("gate").let { if (it.isBlank() || it == "null") null else it }
        val delay = if (dep.isNull("delay_min")) 0 else dep.optInt("delay_min")
        val status = row.optString("status")
        val q = f.optString("q")
        val lastGate = f.optString("last_gate")
        // The order sets priority: cancellation beats delay, and delay beats a gate change, so
        // only one message is returned per check.
        val msg = when {
            status.startsWith("Canceled") ->
                ToolText.tn(R.string.t_dw_canceled) ?: "결항"
            delay >= 15 ->
                ToolText.tn(R.string.t_dw_delay, delay, DataFormat.sideText(dep)) ?: "${delay}분 지연 (출발 ${DataFormat.sideText(dep)})"
            gate != null && gate != lastGate ->
                if (lastGate.isBlank()) ToolText.tn(R.string.t_dw_gate, gate, DataFormat.sideText(dep)) ?: "게이트 $gate (출발 ${DataFormat.sideText(dep)})"
                else ToolText.tn(R.string.t_dw_gate_change, lastGate, gate, DataFormat.sideText(dep)) ?: "게이트 변경 $lastGate → $gate (출발 ${DataFormat.sideText(dep)})"
            else -> return null
        }
        // Delay is bucketed in 15-minute steps, so 20 and 25 minutes share bucket 1, while 35
        // moves to bucket 2 and alerts again.
        val key = "f|$q|${f.optString("date")}|$status|${gate ?: ""}|${delay / 15}"
        // The gate is part of the key, so each new gate produces a new alert.
        if (key in seen) return null
        return key to "🛫 $q $msg"
    }

    private fun flightCheck(f: JSONObject, now: Long, seen: MutableSet<String>): String? {
        // The stored date is turned into Seoul midnight; an unparsable date skips the flight.
        val depAt = runCatching {
            java.time.LocalDate.parse(f.optString("date")).atStartOfDay(java.time.ZoneId.of("Asia/Seoul")).toEpochSecond()
        }.getOrNull() ?: return null
        // Before the real departure is known, noon of the departure day (midnight plus 43200 s)
        // stands in for it.
        val ts = f.optLong("dep_at", 0).takeIf { it > 0 } ?: (depAt + 43200)
        // Queries only from six hours before departure to one hour after, which saves requests
        // outside that window.
        if (now < ts - 21600 || now > ts + 3600) return null
        val rows = runCatching {
            KimchiData.get("flight", mapOf("number" to f.optString("q"), "date" to f.optString("date")))
        }.getOrNull()
        val r = rows?.optJSONArray("rows")?.optJSONObject(0) ?: return null
        val dep = r.optJSONObject("dep")
        // Records the scheduled departure so later runs use the real time for the window and for
        // pruning.
        dep?.optString("sched")?.let { DataWatch.depAt(it)?.let { t -> f.put("dep_at", t) } }
        val alert = flightAlert(f, r, seen)
        // last_gate is updated after flightAlert, so the comparison uses the previous gate and the
        // next run sees the new one.
        dep?.optString("gate")?.let { g -> if (g.isNotBlank() && g != "null") f.put("last_gate", g) }
        // The key is recorded only when an alert is actually returned.
        return alert?.also { seen.add(it.first) }?.second
    }

    /** 오프셋이 붙은 시각 문자열 → 유닉스 초. 파싱 불가면 null. */
    fun depAt(local: String): Long? = runCatching {
        // "+0900" 같은 콜론 없는 오프셋을 "+09:00" 으로 바꾼다
        val s = local.trim().replace(" ", "T")
        // A trailing offset like +0900 becomes +09:00 and a space between date and time becomes T,
        // so OffsetDateTime can parse it; anything else returns null.
        java.time.OffsetDateTime.parse(s.replace(Regex("([+-]\\d{2})(\\d{2})$"), "$1:$2")).toEpochSecond()
    }.getOrNull()

    /** 관심 항목의 현재 값을 한두 줄로 — 아침 브리핑 재료. */
    fun briefLines(ctx: Context): String {
        KimchiData.bind(ctx)
        val sb = StringBuilder()
        // If the exchange-rate lookup fails, the section is simply left out of the brief.
        runCatching {
            val rows = KimchiData.get("fx", mapOf("cur" to "USD,JPY")).getJSONArray("rows")
            val fx = (0 until rows.length()).joinToString(" · ") {
                val r = rows.getJSONObject(it)
                "${r.optString("cur")} %,.1f원".format(r.optDouble("krw_unit")) + if (r.optInt("unit") == 100) "(100엔)" else ""
            }
            sb.append("[환율] ").append(fx).append("\n")
        }
        // The stock section appears only if stocks are followed; a stock whose lookup fails is
        // dropped from the line, not shown as an error.
        all(ctx).filter { it.optString("what") == "stock" }.ifEmpty { null }?.let { stocks ->
            sb.append("[관심 종목] ")
            sb.append(stocks.mapNotNull { f ->
                runCatching {
                    // Takes the first quote row, the same choice follow made when it stored the
                    // name.
                    val r = KimchiData.get("quotes", mapOf("query" to f.optString("q"))).getJSONArray("rows").getJSONObject(0)
                    "${r.optString("name")} %,.0f(%+.1f%%)".format(r.optDouble("price"), r.optDouble("pct"))
                }.getOrNull()
            }.joinToString(" · "))
            sb.append("\n")
        }
        all(ctx).filter { it.optString("what") == "team" }.ifEmpty { null }?.let { teams ->
            sb.append("[응원 팀] ")
            sb.append(teams.mapNotNull { f ->
                runCatching {
                    val rows = KimchiData.get("sports", mapOf("query" to f.optString("q"))).getJSONArray("rows")
                    val all = List(rows.length()) { rows.getJSONObject(it) }
                    // Assumes rows are in time order, so the last finished game and the first
                    // unfinished one are the nearest on each side.
                    val last = all.lastOrNull { it.optString("state") == "post" }
                    val next = all.firstOrNull { it.optString("state") != "post" }
                    val parts = listOfNotNull(
                        last?.let { "지난 ${it.optString("home")} ${it.optInt("hs")}:${it.optInt("as")} ${it.optString("away")}" },
                        next?.let { "다음 ${DataFormat.kst(it.optLong("start"))} ${it.optString("home")} vs ${it.optString("away")}" },
                    ).joinToString(", ").ifBlank { "가까운 경기 없음" }
                    "${f.optString("name")}: $parts"
                }.getOrNull()
            }.joinToString(" · "))
            sb.append("\n")
        }
        return sb.toString() + "(출처: 김치 데이터 서버 info.example)"
    }

    fun schedule(ctx: Context) {
        ToolText.bind(ctx)
        // KEEP leaves an existing hourly job untouched, so calling this after every follow does
        // not reset its timing.
        WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
            NAME, ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<DataWatchWorker>(1, TimeUnit.HOURS).build(),
        )
    }
}
