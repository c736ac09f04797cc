package com.dalvodex.kimchi

import android.content.Context
import android.provider.Telephony
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

/**
 * 응대 지침([CallGuide])을 폰에서 읽은 신호(일정·문자·연락처·메모리)로 채워, 연결된 AiTel 에이전트의
 * instructions에 반영한다. 보낸 지침의 해시를 저장해 두고, 내용이 같으면 다시 보내지 않는다.
 */
object CallGuideSync {
    private fun sp(ctx: Context) = ctx.getSharedPreferences("kimchi_prefs", Context.MODE_PRIVATE)
    private val stamp = SimpleDateFormat("MM-dd HH:mm", Locale.KOREA)

    /** 일정 권한이 있으면 12시간 전부터 오늘 23:59까지의 바쁜 일정 구간([startMs, endMs] 목록), 없으면 빈 목록. */
    fun todayRanges(ctx: Context): List<Pair<Long, Long>> {
        if (ctx.checkSelfPermission(android.Manifest.permission.READ_CALENDAR)
            != android.content.pm.PackageManager.PERMISSION_GRANTED) return emptyList()
        val now = System.currentTimeMillis()
        // Seconds and milliseconds keep now's values, so the end is 23:59:ss of today.
        val end = java.util.Calendar.getInstance().apply { timeInMillis = now; set(java.util.Calendar.HOUR_OF_DAY, 23); set(java.util.Calendar.MINUTE, 59) }.timeInMillis
        // The window starts 12 hours back so events that began earlier and still overlap now are
        // included.
        val uri = android.provider.CalendarContract.Instances.CONTENT_URI.buildUpon()
            .appendPath((now - 12 * 3600_000L).toString()).appendPath(end.toString()).build()
        // 읽다가 실패해도 그때까지 모은 구간은 돌려준다
        val out = mutableListOf<Pair<Long, Long>>()
        return try {
            ctx.contentResolver.query(uri, arrayOf(
                android.provider.CalendarContract.Instances.BEGIN,
                android.provider.CalendarContract.Instances.END,
                android.provider.CalendarContract.Instances.ALL_DAY,
                android.provider.CalendarContract.Instances.AVAILABILITY
            ), null, null, null)?.use { c ->
                while (c.moveToNext()) {
                    // Column indexes follow the projection order: 0 BEGIN, 1 END, 2 ALL_DAY, 3
                    // AVAILABILITY.
                    if (c.getInt(2) == 1) continue // 종일 일정은 바쁜 구간으로 안 씀
                    if (c.getInt(3) == android.provider.CalendarContract.Instances.AVAILABILITY_FREE) continue
                    out += c.getLong(0) to c.getLong(1)
                }
            }
            out
        } catch (_: Throwable) { out }
    }

    /** 일정 상태 한 줄 — 권한 없으면 "알 수 없음". */
    fun schedule(ctx: Context): String =
        if (ctx.checkSelfPermission(android.Manifest.permission.READ_CALENDAR)
            != android.content.pm.PackageManager.PERMISSION_GRANTED
        ) "알 수 없음(일정은 말하지 말 것)"
        else CallGuide.busySummary(todayRanges(ctx), System.currentTimeMillis())

    private fun has(ctx: Context, p: String) =
        ctx.checkSelfPermission(p) == android.content.pm.PackageManager.PERMISSION_GRANTED

    /**
     * midnight(0) is the start of today, midnight(1) the start of tomorrow, and midnight(2) the
     * end of tomorrow.
     */
    private fun midnight(daysAhead: Int): Long {
        val c = java.util.Calendar.getInstance()
        c.add(java.util.Calendar.DAY_OF_YEAR, daysAhead)
        c.set(java.util.Calendar.HOUR_OF_DAY, 0)
        c.set(java.util.Calendar.MINUTE, 0)
        c.set(java.util.Calendar.SECOND, 0)
        c.set(java.util.Calendar.MILLISECOND, 0)
        return c.timeInMillis
    }

    /** 폰에서 읽을 수 있는 신호를 모은다 */
    fun facts(ctx: Context): CallGuide.Facts {
        // 배송 대기 — 오늘 받은 문자 본문(최대 200개)에서 배송 건수만 센다
        val deliveries = if (!Sms.canRead(ctx)) emptyList() else try {
            val todayStart = midnight(0)
            // Newest first, so the 200 cap keeps the latest messages of today.
            ctx.contentResolver.query(Telephony.Sms.Inbox.CONTENT_URI, arrayOf(Telephony.Sms.BODY),
                "${Telephony.Sms.DATE} >= ?", arrayOf(todayStart.toString()), "${Telephony.Sms.DATE} DESC"
            )?.use { c -> generateSequence { if (c.moveToNext()) (c.getString(0) ?: "") else null }.take(200).toList() } ?: emptyList()
        } catch (_: Throwable) { emptyList() }
        // 지금부터 내일 끝까지의 예약 류 일정만 종류와 시각으로(제목은 넘기지 않음)
        val events = mutableListOf<Pair<String, String>>()
        if (has(ctx, android.Manifest.permission.READ_CALENDAR)) try {
            val from = System.currentTimeMillis()
            val uri = android.provider.CalendarContract.Instances.CONTENT_URI.buildUpon()
                .appendPath(from.toString()).appendPath(midnight(2).toString()).build()
            ctx.contentResolver.query(uri, arrayOf(
                android.provider.CalendarContract.Instances.TITLE,
                android.provider.CalendarContract.Instances.BEGIN,
                android.provider.CalendarContract.Instances.ALL_DAY
            ), null, null, "${android.provider.CalendarContract.Instances.BEGIN} ASC")?.use { c ->
                val hm = java.text.SimpleDateFormat("HH:mm", Locale.KOREA)
                while (c.moveToNext()) {
                    // Titles that bookingKind does not recognise are skipped. Only the kind is
                    // kept.
                    val kind = CallGuide.bookingKind(c.getString(0) ?: "") ?: continue
                    val begin = c.getLong(1)
                    val day = if (begin < midnight(1)) "오늘" else "내일"
                    // All-day events get no time, so the value is "내일" rather than something like
                    // "오늘 14:30".
                    val time = if (c.getInt(2) == 1) "" else " " + hm.format(java.util.Date(begin))
                    events += kind to "$day$time"
                }
            }
        } catch (_: Throwable) {}
        // 장기 메모리 — 못 읽으면 빈 목록
        val memories = try { Store(ctx).memories() } catch (_: Throwable) { emptyList() }
        // 주소록 핫라인 — 즐겨찾기되었거나 가족·연인 관계로 보이는 이름의 번호(최대 30개)
        val hotlines = if (!has(ctx, android.Manifest.permission.READ_CONTACTS)) emptyList()
        else try {
            val rel = Regex("엄마|아빠|어머니|아버지|母|父|부모|누나|언니|오빠|형|동생|아들|딸|여보|자기|남편|아내|와이프|할머니|할아버지|가족|❤|♥")
            val found = mutableListOf<String>()
            ctx.contentResolver.query(android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                arrayOf(android.provider.ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                        android.provider.ContactsContract.CommonDataKinds.Phone.NUMBER,
                        android.provider.ContactsContract.CommonDataKinds.Phone.STARRED), null, null, null
            )?.use { c ->
                while (c.moveToNext() && found.size < 30) {
                    val starred = c.getInt(2) == 1
                    if (starred || rel.containsMatchIn(c.getString(0) ?: "")) found += c.getString(1) ?: ""
                }
            }
            found
        } catch (_: Throwable) { emptyList() }
        return CallGuide.Facts(CallGuide.deliveryCount(deliveries), events, memories, hotlines)
    }

    /** 저장된 지침에 폰에서 모은 신호를 반영한 지침과 목록. */
    fun effective(ctx: Context): Pair<CallGuide.Guide, List<String>> {
        val saved = CallGuide.load(ctx)
        return CallGuide.effective(saved, facts(ctx))
    }

    /** 전화기 AI에 내려보낼 지침 전문. Shop 전화 응대가 켜져 있으면 예약 응대 지침을 끝 마커 앞에 끼운다. */
    fun currentInstruction(ctx: Context): String {
        val (g, hot) = effective(ctx)
        val base = CallGuide.instruction(g, schedule(ctx), hot)
        if (!Shop.callOn(ctx)) return base
        val bookingBlock = Shop.callInstruction(Shop.profile(ctx), Shop.list(Shop.bookings(ctx)), Shop.today(), Shop.nowMin())
        // Every end marker gets the booking block in front of it. If base has no marker, replace
        // changes nothing and the block is dropped.
        return base.replace("<<김치 응대 지침 끝>>", bookingBlock + "\n<<김치 응대 지침 끝>>")
    }

    /** 마지막 동기화 결과 문구, 아직 없으면 기본 안내. */
    fun status(ctx: Context): String =
        sp(ctx).getString("call_guide_sync", "")?.ifEmpty { tr(ctx, R.string.b_cgs_none) } ?: tr(ctx, R.string.b_cgs_none)

    /** 전화기 AI에 지침 푸시 — 변경이 없으면 건너뜀(force면 항상 보냄). 결과 메시지를 돌려준다. */
    fun push(ctx: Context, force: Boolean = false): String {
        if (!AiTel.configured(ctx)) return tr(ctx, R.string.b_cgs_not_linked, AiTel.missing(ctx))
        val desired = currentInstruction(ctx)
        val hash = desired.hashCode().toString()
        // The hash is stored only after a confirmed push, so a failed or unverified push is
        // retried on the next call even without force.
        if (!force && sp(ctx).getString("call_guide_hash", "") == hash) return status(ctx)
        val result = try {
            val cur = AiTel.agent(ctx).optString("instructions")
            val merged = CallGuide.merge(cur, desired)
            val got = AiTel.patchAgent(ctx, JSONObject().put("instructions", merged)).optString("instructions")
            // The patch counts as applied only if the start marker comes back in the agent's
            // instructions. Throwing here keeps the hash unsaved and records a failure message.
            if (!got.contains("<<김치 응대 지침 시작 — 김치 앱이 자동으로 고침>>")) throw IllegalStateException("에이전트 응답에 지침이 안 보임")
            sp(ctx).edit().putString("call_guide_hash", hash).apply()
            tr(ctx, R.string.b_cgs_ok, synchronized(stamp) { stamp.format(Date()) }) + routingNote(ctx)
        } catch (t: Throwable) {
            tr(ctx, R.string.b_cgs_fail, t.message ?: "")
        }
        // Both success and failure text are saved for status(). The unchanged-hash early return
        // leaves the previous message in place.
        sp(ctx).edit().putString("call_guide_sync", result).apply()
        return result
    }

    /** 번호의 수신이 이 에이전트로 라우팅됐는지 확인 — 아니면 안내 한 줄을 붙이고, 확인하지 못하면 "". */
    private fun routingNote(ctx: Context): String {
        return try {
            val num = AiTel.number(ctx)
            // Any error while reading the number gives "", so a routing check problem never turns
            // a successful push into a failure.
            if (num.optString("routingType") == "agent" && num.optString("agentId") == AiTel.agentId(ctx)) ""
            else tr(ctx, R.string.b_cgs_routing)
        } catch (_: Throwable) { "" }
    }

    /** 백그라운드 푸시. done으로 결과 전달 가능. */
    fun pushAsync(ctx: Context, force: Boolean = false, done: ((String) -> Unit)? = null) {
        // The thread holds only the application context. done runs on that background thread, not
        // the caller's.
        val app = ctx.applicationContext
        Thread { val r = push(app, force); done?.invoke(r) }.start()
    }
}
