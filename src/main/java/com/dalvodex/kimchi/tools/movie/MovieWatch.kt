package com.dalvodex.kimchi.tools.movie

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.dalvodex.kimchi.Msg
import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.Store
import com.dalvodex.kimchi.Trusted
import com.dalvodex.kimchi.tools.life.LifeStore
import com.dalvodex.kimchi.tr
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.temporal.IsoFields
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

// Periodic movie watcher:
//  1) New titles on my services, tied to my liked genres
//  2) New seasons of what I'm "watching" (remembered)
//  3) Release waits that are due
//  4) Friday evenings: picks in liked genres on my services
// Sent keys are remembered so each item is posted once, as a chat message
// plus a notification.
object MovieWatch {
    private const val NAME = "kimchi-movie-watch"
    private const val SENT = "movie_watch_sent"
    private const val WAIT = "movie_wait"

    fun schedule(ctx: Context) {
        // Check every 6h.
        val req = PeriodicWorkRequestBuilder<MovieWatchWorker>(6, TimeUnit.HOURS)
            .setInitialDelay(20, TimeUnit.MINUTES)
            .build()
        // KEEP leaves an already scheduled job untouched, so calling this on every start does not
        // reset the 6h period.
        WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(NAME, ExistingPeriodicWorkPolicy.KEEP, req)
    }

    // ── "Wait for opening": saved titles waiting for their release ────────
    fun waits(ctx: Context): List<JSONObject> = LifeStore.list(ctx, WAIT)

    fun addWait(ctx: Context, title: String, date: String): String {
        // Adding a wait replaces any earlier wait with the same normalized title. Only the first
        // 10 characters of the date are kept.
        val cur = waits(ctx).filterNot { MovieParse.norm(it.optString("title")) == MovieParse.norm(title) }
        LifeStore.save(ctx, WAIT, cur + JSONObject().put("title", title.trim()).put("date", date.take(10)))
        return "개봉 기다림 기억: $title" + if (date.isNotBlank()) " ($date)" else ""
    }

    // ── Pure decisions (unit-testable) ─────────────────────────────────────
    // Due = release date within the last 14 days (up to today) and not yet fired,
    // OR the title shows up in the box office list.
    fun dueWaits(waits: List<JSONObject>, today: LocalDate, boxTitles: List<String>, sent: Set<String>): List<JSONObject> =
        waits.filter { w ->
            val key = "wait:" + MovieParse.norm(w.optString("title"))
            if (sent.contains(key)) return@filter false
            // A blank or unparsable date gives null, so such a wait can only come due through a
            // box office title match.
            val due = runCatching { LocalDate.parse(w.optString("date").take(10)) }.getOrNull()
            // The window is today minus 14 days (excluded) up to today (included). A date 13 days
            // back counts, but one exactly 14 days back does not, and a future date never counts.
            val byDate = due != null && !due.isAfter(today) && due.isAfter(today.minusDays(14))
            byDate || boxTitles.any { MovieParse.norm(it) == MovieParse.norm(w.optString("title")) }
        }

    // New on my services, filtered to liked genres or good rating, not yet seen.
    fun pickNew(shows: List<JSONObject>, likedGenres: Set<Int>, seen: List<String>, sent: Set<String>, n: Int = 3): List<JSONObject> {
        val seenN = seen.map { MovieParse.norm(it) }.toSet()
        return shows.filter { s ->
            val t = MovieParse.saTitle(s)
            // This key must match the one built in runOnce when posting, or the item is posted
            // every run.
            val key = "new:" + (s.optString("id").ifBlank { t.title })
            key !in sent &&
                MovieParse.norm(t.title) !in seenN && MovieParse.norm(t.original) !in seenN &&
                t.poster.isNotBlank() &&
                (MovieParse.saGenreIds(s).any { it in likedGenres } || t.rating >= 7.5)
        }.sortedByDescending { s ->
            val n = MovieParse.saGenreIds(s).count { it in likedGenres }
            // This inner n is the liked-genre count, while take(n) below uses the parameter. Two
            // liked genres at rating 7.0 score 2*3+7.0 = 13.0, which outranks no liked genre at
            // 9.0.
            n * 3 + MovieParse.saTitle(s).rating
        }.take(n)
    }

    // Season updates for shows the user says they're watching.
    fun newSeasons(seasons: List<JSONObject>, watching: List<String>, sent: Set<String>): List<JSONObject> {
        val w = watching.map { MovieParse.norm(it) }.toSet()
        return seasons.filter { s ->
            val t = MovieParse.saTitle(s)
            // The season count is part of the key, so each new season of the same show is posted
            // once.
            val key = "season:" + s.optString("id") + ":" + s.optInt("seasonCount")
            (MovieParse.norm(t.title) in w || MovieParse.norm(t.original) in w) && key !in sent
        }
    }

    /**
     * Fires from 17:00 on Friday onward. The key holds the ISO week-based year and week number.
     */
    fun weekendTime(now: LocalDateTime, sent: Set<String>): Boolean =
        now.dayOfWeek == DayOfWeek.FRIDAY && now.hour >= 17 &&
            weekendKey(now.toLocalDate()) !in sent

    private fun weekendKey(d: LocalDate): String =
        "weekend:" + d.get(IsoFields.WEEK_BASED_YEAR) + "-" + d.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR)

    // "I'm watching" from memories: lines containing "🎬 보는 중: X"
    fun watching(memories: List<String>): List<String> =
        memories.mapNotNull { Regex("🎬\\s*보는\\s*중\\s*[:：]\\s*(.+)").find(it)?.groupValues?.get(1)?.trim() }

    // ── Worker body ────────────────────────────────────────────────────────
    private fun sent(ctx: Context): MutableSet<String> {
        val arr = LifeStore.obj(ctx, SENT).optJSONArray("k") ?: JSONArray()
        return (0 until arr.length()).map { arr.optString(it) }.toMutableSet()
    }
    private fun keep(ctx: Context, s: Set<String>) {
        // The set comes from toMutableSet, so it keeps insertion order and takeLast(400) drops the
        // oldest keys first. An item whose key has been dropped can be posted again.
        LifeStore.putObj(ctx, SENT, JSONObject().put("k", JSONArray(s.toList().takeLast(400))))
    }

    fun runOnce(ctx: Context, now: LocalDateTime = LocalDateTime.now()): Int {
        val store = Store(ctx)
        val memories = store.memories()
        val taste = RecoAsk.taste(memories)
        val sent = sent(ctx)
        // Falls back to netflix when no configured service maps to an id.
        val svcIds = taste.myOtt.mapNotNull { Ott.get(it)?.saId }.ifEmpty { listOf("netflix") }
        var posted = 0
        // Saves a chat message and shows a notification, then marks the keys as sent.
        fun post(title: String, body: String, cards: List<JSONObject>, keys: List<String>) {
            val ref = JSONObject().put("type", "movies").put("title", title)
                .put("source", "Streaming Availability(Movie of the Night)")
                .put("items", JSONArray(cards))
            val msgs = store.messages()
            // A post without cards is saved with an empty attachment array.
            msgs.add(Msg("assistant", body, if (cards.isEmpty()) JSONArray() else JSONArray().put(ref)))
            store.saveMessages(msgs)
            notify(ctx, title, body, 2100 + posted)
            // Keys go into the in-memory set at once, so later steps in the same run skip them.
            // Ids run 2100, 2101 and so on within a run, and each run starts again at 2100.
            sent.addAll(keys); posted++
        }

        // Genre ids come from up to 5 liked titles; a failed lookup adds nothing.
        val likedIds = taste.liked.take(5).flatMap { l ->
            runCatching { MovieParse.saBest(MovieApi.saSearch(ctx, l), l)?.let { MovieParse.saGenreIds(it) } }.getOrNull().orEmpty()
        }.toSet()

        // (1) New on my services
        val newShows = svcIds.flatMap { runCatching { MovieApi.saNew(ctx, it) }.getOrElse { emptyList() }.map { it.second } }
        val picks = pickNew(newShows, likedIds, taste.seen, sent)
        if (picks.isNotEmpty()) post(
            "🆕 ${tr(ctx, R.string.t_mw_new)}",
            tr(ctx, R.string.t_mw_new_text, picks.joinToString(", ") { MovieParse.saTitle(it).title }),
            picks.map { MovieParse.saCard(it, tr(ctx, R.string.t_mw_note_new)) },
            picks.map { "new:" + (it.optString("id").ifBlank { MovieParse.saTitle(it).title }) })

        // (2) Season updates for what I'm watching
        val wl = watching(memories)
        if (wl.isNotEmpty()) {
            val showsNew = svcIds.flatMap { runCatching { MovieApi.saNew(ctx, it, "tv", "season") }.getOrElse { emptyList() }.map { it.second } }
            newSeasons(showsNew, wl, sent).forEach { s ->
                val t = MovieParse.saTitle(s)
                post("📺 ${tr(ctx, R.string.t_mw_season, t.title)}",
                    tr(ctx, R.string.t_mw_season_text, t.title),
                    listOf(MovieParse.saCard(s, tr(ctx, R.string.t_mw_note_season))),
                    listOf("season:" + s.optString("id") + ":" + s.optInt("seasonCount")))
            }
        }

        // (3) Due release waits
        val nowPlaying = runCatching { MovieApi.boxoffice(ctx).map { it.title } }.getOrElse { emptyList() }
        dueWaits(waits(ctx), now.toLocalDate(), nowPlaying, sent).forEach { w ->
            val title = w.optString("title")
            post("🎟 ${tr(ctx, R.string.t_mw_open, title)}",
                tr(ctx, R.string.t_mw_open_text, title), emptyList(),
                listOf("wait:" + MovieParse.norm(title)))
        }

        // (4) Friday evening picks in liked genres on my services
        if (weekendTime(now, sent)) {
            val genres = likedIds.mapNotNull { MovieParse.saGenre(it) }.distinct().take(2)
            val best = runCatching { MovieApi.saFilters(ctx, genres, "movie", svcIds.joinToString(",")) }.getOrElse { emptyList() }
                .filter { MovieParse.saTitle(it).let { t -> MovieParse.norm(t.title) !in taste.seen.map(MovieParse::norm) && t.poster.isNotBlank() } }
                .take(4)
            val wk = weekendKey(now.toLocalDate())
            if (best.isNotEmpty()) post(
                "🍿 ${tr(ctx, R.string.t_mw_weekend)}",
                tr(ctx, R.string.t_mw_weekend_text, best.joinToString(", ") { MovieParse.saTitle(it).title }),
                best.map { MovieParse.saCard(it) }, listOf(wk)) else sent.add(wk) // mark empty weeks as done too
        }

        // Sent keys are persisted only here, after all four steps.
        keep(ctx, sent)
        return posted
    }

    private fun notify(ctx: Context, title: String, text: String, id: Int) {
        val nm = ctx.getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(NotificationChannel("movie", tr(ctx, R.string.t_ch_movie), NotificationManager.IMPORTANCE_DEFAULT))
        val pi = PendingIntent.getActivity(ctx, 21, Trusted.main(ctx), PendingIntent.FLAG_IMMUTABLE)
        // A failed notification must not break the run.
        runCatching { nm.notify(id, NotificationCompat.Builder(ctx, "movie")
            .setSmallIcon(android.R.drawable.ic_media_play).setContentTitle(title).setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setContentIntent(pi).setAutoCancel(true).build()) }
    }
}
