package com.dalvodex.kimchi

import android.Manifest
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.Looper
import android.provider.CalendarContract
import androidx.core.location.LocationManagerCompat
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/** On-device info (calendar, location) and key-less web lookups (weather, reverse geocoding). */
object Device {
    /**
     * callTimeout bounds the whole call, including reading the body, so each lookup below gives up
     * after 15 s.
     */
    private val http = OkHttpClient.Builder().callTimeout(15, TimeUnit.SECONDS).build()

    // --- calendar (READ_CALENDAR) ---
    private val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.KOREA)

    private fun has(ctx: Context, p: String) =
        ctx.checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED

    fun events(ctx: Context, days: Int): String {
        if (!has(ctx, Manifest.permission.READ_CALENDAR))
            return "캘린더 권한이 없음. 사용자에게 허용해 달라고 말할 것"
        // The window starts an hour back so an event that began within the last hour still shows.
        val start = System.currentTimeMillis() - 3600_000
        // days is clamped to 1..31 and the product is Long, so 31 days (2,678,400,000 ms) can't
        // overflow Int.
        val end = start + days.coerceIn(1, 31) * 86_400_000L
        val uri = CalendarContract.Instances.CONTENT_URI.buildUpon()
            .appendPath(start.toString()).appendPath(end.toString()).build()
        val sb = StringBuilder()
        ctx.contentResolver.query(
            uri, arrayOf(CalendarContract.Instances.TITLE, CalendarContract.Instances.BEGIN,
                CalendarContract.Instances.END, CalendarContract.Instances.EVENT_LOCATION,
                CalendarContract.Instances.ALL_DAY),
            null, null, "${CalendarContract.Instances.BEGIN} ASC"
        )?.use { c ->
            while (c.moveToNext() && sb.length < 4000) {
                // Column indexes follow the projection order: 0 title, 1 begin, 2 end, 3 location,
                // 4 all-day.
                val all = c.getInt(4) == 1
                // All-day events show only the date; timed ones show start date-time, then end
                // time only.
                val s = if (all) SimpleDateFormat("yyyy-MM-dd", Locale.KOREA).format(Date(c.getLong(1))) + " 종일"
                        else "${fmt.format(Date(c.getLong(1)))}~${SimpleDateFormat("HH:mm", Locale.KOREA).format(Date(c.getLong(2)))}"
                sb.append(s).append(" ").append(c.getString(0) ?: "")
                c.getString(3)?.takeIf { it.isNotBlank() }?.let { sb.append(" @").append(it) }
                sb.append("\n")
            }
        }
        return sb.toString().ifEmpty { "(일정 없음)" }
    }

    /** Insert a calendar event into the best-scoring writable visible calendar
     *  (Google account, owned by its account, primary). Needs WRITE_CALENDAR.
     *  Returns a user-facing success line, or null when it didn't happen
     *  (permission missing, no writable calendar, or the insert itself failed). */
    fun addEvent(ctx: Context, title: String, start: Long, end: Long, place: String): String? {
        if (!has(ctx, Manifest.permission.WRITE_CALENDAR)) return null
        val cal = ctx.contentResolver.query(
            CalendarContract.Calendars.CONTENT_URI,
            arrayOf(CalendarContract.Calendars._ID, CalendarContract.Calendars.IS_PRIMARY,
                CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.ACCOUNT_TYPE,
                CalendarContract.Calendars.OWNER_ACCOUNT, CalendarContract.Calendars.ACCOUNT_NAME),
            "${CalendarContract.Calendars.VISIBLE}=1", null, null
        )?.use { c ->
            var best: Long? = null; var bestScore = -1
            while (c.moveToNext()) {
                val access = c.getInt(2)
                // Calendars below contributor access can't take a new event.
                if (access < CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR) continue
                var score = 0
                // Scores range 0..7; a Google calendar that isn't primary (6) still beats an owned
                // primary non-Google one (3).
                if (c.getString(3) == "com.google") score += 4
                if (c.getString(4) == c.getString(5)) score += 2
                if (c.getInt(1) == 1) score += 1
                // Strict > keeps the first calendar among equal scores.
                if (score > bestScore) { bestScore = score; best = c.getLong(0) }
            }
            // A null best, or a null cursor, makes addEvent return null through the elvis below.
            best
        } ?: return null

        val values = ContentValues().apply {
            put(CalendarContract.Events.CALENDAR_ID, cal)
            put(CalendarContract.Events.TITLE, title)
            put(CalendarContract.Events.DTSTART, start)
            // An end not after start becomes a one-hour event.
            put(CalendarContract.Events.DTEND, if (end > start) end else start + 3_600_000)
            put(CalendarContract.Events.EVENT_LOCATION, place)
            put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().id)
        }
        // An exception from insert, or a null uri from it, turns into null here.
        return runCatching {
            ctx.contentResolver.insert(CalendarContract.Events.CONTENT_URI, values)
                ?.let { "캘린더에 넣었어요" }
        }.getOrNull()
    }

    // --- location + weather (no keys) ---

    var requestLocationOn: (() -> Unit)? = null
    /**
     * Written and read from background threads; 0 lets the next ask through at once.
     */
    @Volatile private var locAskedAt = 0L

    /** Like [location], but first asks for the location permission when missing
     *  (only off the main thread, at most once every 5 minutes) and, if system
     *  location is off, tries to get it switched on via [ensureLocation]. */
    fun locationOrAsk(ctx: Context): Pair<Double, Double>? {
        // Asking happens only off the main thread and at most once per 300,000 ms (5 minutes).
        if (!has(ctx, Manifest.permission.ACCESS_COARSE_LOCATION)
            && Looper.myLooper() != Looper.getMainLooper()
            && System.currentTimeMillis() - locAskedAt > 300_000
        ) {
            // Stamped before asking, so a refusal holds off the next ask for 5 minutes.
            locAskedAt = System.currentTimeMillis()
            // granted → allow asking again right away next time
            if (Perms.ensure(ctx, arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION), "📍 지금 위치")) locAskedAt = 0
        }
        // Turning system location on is only attempted once the permission is held.
        if (has(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) && locationOff(ctx)) ensureLocation(ctx)
        return location(ctx)
    }

    fun location(ctx: Context): Pair<Double, Double>? {
        if (!has(ctx, Manifest.permission.ACCESS_COARSE_LOCATION)) return null
        val lm = ctx.getSystemService(LocationManager::class.java) ?: return null

        // Freshest cached fix across enabled providers, used if under 30 minutes old.
        val cached = lm.getProviders(true)
            .mapNotNull { runCatching { lm.getLastKnownLocation(it) }.getOrNull() }
            .maxByOrNull { it.time }
        // 30 * 60_000 = 1,800,000 ms; an older fix is kept only as the last fallback.
        if (cached != null && System.currentTimeMillis() - cached.time < 30 * 60_000)
            return cached.latitude to cached.longitude

        // Otherwise (API 30+) request a current fix from the first enabled
        // provider, waiting up to 10 s; falls back to the stale cache below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Order sets preference: network, then fused, then GPS, whichever is enabled first.
            val provider = listOf(
                LocationManager.NETWORK_PROVIDER, LocationManager.FUSED_PROVIDER,
                LocationManager.GPS_PROVIDER)
                .firstOrNull { runCatching { lm.isProviderEnabled(it) }.getOrDefault(false) }
            if (provider != null) {
                val latch = CountDownLatch(1)
                var fresh: Location? = null
                runCatching {
                    // The callback runs on the main executor and may deliver null; either way it
                    // releases the latch.
                    lm.getCurrentLocation(provider, null, ctx.mainExecutor) {
                        fresh = it; latch.countDown()
                    }
                    // On timeout fresh stays null and the stale cache is used.
                    latch.await(10, TimeUnit.SECONDS)
                }
                fresh?.let { return it.latitude to it.longitude }
            }
        }
        return cached?.let { it.latitude to it.longitude }
    }

    /** True when the system location switch is off (null-safe AndroidX check). */
    fun locationOff(ctx: Context): Boolean {
        // Without a LocationManager, location counts as on.
        val lm = ctx.getSystemService(LocationManager::class.java) ?: return false
        return !LocationManagerCompat.isLocationEnabled(lm)
    }

    /**
     * If system location is off, invokes [requestLocationOn] to show the enable
     * prompt and polls for up to ~20 s. Returns true once location is on, false
     * if there is no prompt hook or it stayed off.
     */
    fun ensureLocation(ctx: Context): Boolean {
        if (!locationOff(ctx)) return true
        val request = requestLocationOn ?: return false
        request()
        // bounded poll so a slow/ignored dialog never hangs a chat turn
        val deadline = System.currentTimeMillis() + 20_000
        // Checked every 500 ms until the 20 s deadline, about 40 checks.
        while (System.currentTimeMillis() < deadline) {
            // After location turns on, a further 1.5 s passes before returning true.
            if (!locationOff(ctx)) { Thread.sleep(1_500); return true }
            Thread.sleep(500)
        }
        return false
    }

    /** Coordinates plus reverse-geocoded address, or the reason the location
     *  is unavailable right now. */
    fun whereAmI(ctx: Context): String {
        // Location is only forced on when it's off; if it stays off, the reply tells the assistant
        // what to ask the user.
        if (locationOff(ctx) && !ensureLocation(ctx)) return "폰의 위치 기능이 꺼져 있음(켜기 창을 띄웠지만 켜지 않음). 사용자에게 상단 빠른 설정에서 '위치'를 켜 달라고 말하고, 그동안은 동네 이름을 물어볼 것"
        val (lat, lon) = location(ctx) ?: return "위치를 모름(위치 권한이 없거나 최근 위치 없음)"
        val loc = runCatching {
            // Any failure of the reverse lookup leaves the address empty; coordinates are still
            // returned.
            JSONObject(get("https://nominatim.openstreetmap.org/reverse?format=json&accept-language=ko&lat=$lat&lon=$lon"))
                .optString("display_name")
        }.getOrDefault("")
        return "위도 $lat, 경도 $lon ${if (loc.isNotEmpty()) "($loc)" else ""}"
    }

    /** [whereAmI]'s answer when location is on and a fix is available, else null. */
    fun hereQuick(ctx: Context): String? {
        // These checks mean whereAmI can't end up prompting or polling from here.
        if (locationOff(ctx)) return null
        if (location(ctx) == null) return null
        val here = whereAmI(ctx)
        // Only whereAmI's success line starts with "위도".
        return if (here.startsWith("위도")) here else null
    }

    // --- weather (Open-Meteo, no key) ---

    /** Current weather and 3-day forecast in Korean for a place name, or the current location when blank. */
    fun weather(ctx: Context, place: String): String {
        // A blank place uses the device location; failing that, Seoul, with a label saying why.
        val (lat, lon, label) = if (place.isBlank()) {
            locationOrAsk(ctx)?.let { (la, lo) -> Triple(la, lo, "현재 위치") }
                // 위치 기능 자체가 꺼져 있으면 조용히 서울로 날리지 말고,
                // 어디를 기준으로 한 예보인지 채팅에 명시한다.
                ?: Triple(37.5665, 126.978, if (locationOff(ctx))
                    "서울(폰 위치가 꺼져 있어 서울 기준. 사용자에게 위치를 켜 달라고 말할 것)"
                else "서울(위치 모름)")
        } else {
            // count=1 keeps only the top match; the place name is URL-encoded.
            val geo = JSONObject(get("https://geocoding-api.open-meteo.com/v1/search?count=1&language=ko&name=${URLEncoder.encode(place, "UTF-8")}"))
            val hit = geo.optJSONArray("results")?.optJSONObject(0)
                ?: return "‘$place’ 위치를 못 찾음"
            Triple(hit.getDouble("latitude"), hit.getDouble("longitude"), hit.optString("name"))
        }
        // The fixed Asia/Seoul timezone makes the daily dates Seoul days.
        val w = JSONObject(get("https://api.open-meteo.com/v1/forecast" +
            "?latitude=$lat&longitude=$lon&timezone=Asia%2FSeoul" +
            "&current=temperature_2m,apparent_temperature,precipitation,weather_code,wind_speed_10m" +
            "&daily=temperature_2m_max,temperature_2m_min,precipitation_probability_max,weather_code" +
            "&forecast_days=3"))
        val cur = w.getJSONObject("current")
        val daily = w.getJSONObject("daily")
        val sb = StringBuilder("$label 지금 ${cur.optDouble("temperature_2m")}°C(체감 ${cur.optDouble("apparent_temperature")}°C), ${code(cur.optInt("weather_code"))}, 바람 ${cur.optDouble("wind_speed_10m")}km/h\n")
        // Daily arrays are parallel; index i in each belongs to time[i].
        val days = daily.getJSONArray("time")
        for (i in 0 until days.length()) {
            sb.append("${days.getString(i)}: ${daily.getJSONArray("temperature_2m_min").optDouble(i)}~${daily.getJSONArray("temperature_2m_max").optDouble(i)}°C, ${code(daily.getJSONArray("weather_code").optInt(i))}, 비 확률 ${daily.getJSONArray("precipitation_probability_max").optInt(i)}%\n")
        }
        return sb.toString()
    }

    /** WMO weather code -> short Korean text. */
    private fun code(c: Int) = when (c) {
        // Codes outside these ranges show the raw number.
        0 -> "맑음"; 1, 2 -> "구름 조금"; 3 -> "흐림"
        45, 48 -> "안개"
        in 51..57 -> "이슬비"; in 61..67 -> "비"
        in 71..77 -> "눈"
        in 80..82 -> "소나기"; in 85..86 -> "눈 소나기"
        in 95..99 -> "뇌우"
        else -> "날씨 코드 $c"
    }

    /**
     * A missing body yields an empty string.
     */
    private fun get(url: String) = http.newCall(
        Request.Builder().url(url).header("User-Agent", "Kimchi-Android/0.2 (open-source assistant)").build()
    ).execute().use { it.body?.string().orEmpty() }
}
