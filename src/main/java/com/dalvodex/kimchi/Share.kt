/*
 * Turns text or images shared from other apps into a Card of buttons, where each Btn carries a
 * prompt for the agent, and then runs the prompt the user picks. classify chooses a Kind from the
 * first link's host or from a waybill pattern, card and imageCard build the buttons, and quickPick
 * maps a home-screen shortcut id to one of those buttons. runOnce performs one agent turn and
 * appends the exchange to the stored history, later hands the same work to ShareWorker through
 * WorkManager, and notify reports the result. attach copies shared content URIs into the cache, up
 * to a size cap, before passing them to Attachments.
 */
package com.dalvodex.kimchi

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.core.app.NotificationCompat
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.dalvodex.kimchi.phone.Att
import com.dalvodex.kimchi.phone.Attachments
import com.dalvodex.kimchi.phone.LocalRead
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream

/**
 * 다른 앱에서 공유받은 글·링크·캡처를 카드로 만들고, 고른 버튼을 에이전트에 맡긴다.
 */
object Share {

    enum class Kind { SHOP, YOUTUBE, TICKET, PARCEL, PAGE, IMAGE, TEXT }

    /**
     * label is the button text and ask is the prompt; card and imageCard append the link, the
     * shared text or the read context to ask.
     */
    data class Btn(val label: String, val ask: String, val now: Boolean = false)
    /**
     * main is optional, and TEXT cards and unrecognised captures have none; auto is set only on
     * YOUTUBE and PAGE cards built by card, each time to a summary button.
     */
    data class Card(val kind: Kind, val emoji: String, val title: String,
                    val main: Btn?, val small: List<Btn>, val auto: Btn? = null)

    private val URL = Regex("""https?://[^\s<>"']+""")

    fun url(text: String): String? = URL.find(text)?.value?.trimEnd('.', ',', ')', ']')

    fun host(u: String): String =
        Regex("""^https?://([^/?#:]+)""").find(u)?.groupValues?.get(1)
            ?.lowercase()?.removePrefix("www.")?.removePrefix("m.") ?: ""

    private val SHOPS = listOf("zigzag.kr", "musinsa.com", "coupang.com", "a-bly.com", "29cm.co.kr",
        "smartstore.naver.com", "brand.naver.com", "shopping.naver.com", "11st.co.kr", "gmarket.co.kr",
        "auction.co.kr", "ssg.com", "kurly.com", "oliveyoung.co.kr", "daisomall.co.kr", "temu.com",
        "aliexpress.com", "kream.co.kr", "wconcept.co.kr", "lotteon.com", "danawa.com", "ohou.se",
        "todayhouse.com")
    private val TICKETS = listOf("tickets.interpark.com", "ticket.interpark.com", "ticket.melon.com",
        "ticketlink.co.kr", "ticket.yes24.com", "nol.interpark.com")
    private val PARCELS = listOf("tracker.delivery", "cjlogistics.com", "epost.go.kr", "hanjin.com",
        "lotteglogis.com", "ilogen.com")

    /**
     * Matches the exact host or a subdomain; the leading dot stops "notcoupang.com" from matching
     * "coupang.com".
     */
    private fun on(h: String, list: List<String>) = list.any { h == it || h.endsWith(".$it") }

    /** 무엇이냐를 먼저 판단한다. 링크가 우선, 글자의 송장번호가 그다음. */
    fun classify(text: String, hasImage: Boolean): Kind {
        if (hasImage) return Kind.IMAGE
        val u = url(text)
        // With no link, a waybill word followed within 12 non-digits by 9–14 digits means PARCEL,
        // e.g. "운송장 번호: 123456789012".
        if (u == null) return if (Regex("""(송장|운송장)[^0-9]{0,12}\d{9,14}""").containsMatchIn(text)) Kind.PARCEL else Kind.TEXT
        val h = host(u)
        return when {
            // Order decides ties: YouTube first (any host ending in "youtube.com"), then tickets,
            // parcels and shops, with PAGE as the fallback.
            h == "youtu.be" || h.endsWith("youtube.com") -> Kind.YOUTUBE
            on(h, TICKETS) -> Kind.TICKET
            on(h, PARCELS) -> Kind.PARCEL
            on(h, SHOPS) -> Kind.SHOP
            else -> Kind.PAGE
        }
    }

    /**
     * PARCEL and TEXT prompts append the whole shared text instead of u, because those kinds can
     * arise without any link, in which case u and h are empty.
     */
    fun card(text: String, hasImage: Boolean): Card {
        val kind = classify(text, hasImage)
        val u = url(text) ?: ""
        val h = host(u)
        return when (kind) {
            Kind.SHOP -> Card(kind, "🛍️", h,
                Btn("값 내리거나 재입고되면 알림", "이 상품 값이 내리거나 품절이 풀리면 알려 줘(price_watch 로 등록). 지금 값과 품절 여부도 한 줄로.\n$u"),
                listOf(
                    Btn("더 싼 곳", "이 상품 더 싼 곳 찾아 줘\n$u"),
                    Btn("비슷한 것", "이 상품이랑 비슷한 것 찾아 줘\n$u"),
                ))
            Kind.YOUTUBE -> Card(kind, "▶️", "유튜브",
                Btn("나중에 보기", "이 영상 나중에 볼 것으로 할 일에 넣어 줘\n$u"),
                listOf(Btn("이 채널 새 영상 알림", "이 영상 올린 채널을 내 채널에 넣고 새 영상 올라오면 알려 줘\n$u")),
                Btn("세 줄 요약", "이 영상 내용을 세 줄로 요약해 줘. 카드 없이 글 세 줄만.\n$u", now = true))
            Kind.TICKET -> Card(kind, "🎫", h,
                Btn("열리기 10분 전 알림", "이 예매가 열리는 시각을 찾아서 10분 전에 알려 줘(price_watch 로 등록)\n$u"),
                listOf(Btn("일정에 넣기", "이 공연·예매 날짜를 캘린더에 넣어 줘\n$u")))
            Kind.PARCEL -> Card(kind, "📦", "배송",
                Btn("도착하면 알림", "이 택배 지금 어디 있는지 보고, 도착하면 알려 줘\n$text"), emptyList())
            Kind.PAGE -> Card(kind, "📰", h,
                Btn("이 주제 챙기기", "이 글의 주제를 내 뉴스에 넣고 새 소식을 챙겨 줘\n$u"),
                listOf(Btn("보관함에 저장", "이 글을 보관함에 저장해 줘\n$u")),
                Btn("세 줄 요약", "이 글 내용을 세 줄로 요약해 줘. 카드 없이 글 세 줄만.\n$u", now = true))
            Kind.IMAGE -> Card(kind, "🖼️", "캡처",
                Btn("일정에 넣기", "방금 붙인 캡처에서 날짜·시각·장소를 읽어 캘린더에 넣어 줘(예약 확인이면 출발 알림도). 날짜가 없으면 무엇이 보이는지 한 줄로."),
                listOf(
                    Btn("배송 조회", "방금 붙인 캡처의 송장 번호로 택배가 어디 있는지 봐 줘"),
                    Btn("읽어 줘", "방금 붙인 캡처에 무엇이 있는지 세 줄로 알려 줘", now = true),
                ))
            // The title is the first 24 characters of the trimmed text.
            Kind.TEXT -> Card(kind, "✍️", text.trim().take(24), null, listOf(
                Btn("요약", "이 글을 세 줄로 요약해 줘\n$text", now = true),
                Btn("할 일로", "이 내용을 할 일에 넣어 줘\n$text"),
                Btn("일정에 넣기", "이 글에서 날짜·시각을 읽어 캘린더에 넣어 줘\n$text")))
        }
    }

    /**
     * 캡처 카드를 폰이 읽은 글자와 바코드로 만든다. 종류는 LocalRead 가 판단한다.
     */
    fun imageCard(text: String, codes: List<String>): Card {
        // 모든 요청 끝에 읽은 글자와 바코드를 덧붙인다
        val ctx = (if (text.isBlank()) "" else "\n[폰이 읽은 글자]\n" + text.take(1200)) +
            (if (codes.isEmpty()) "" else "\n[바코드·QR] " + codes.joinToString(", ").take(200))
        // The title is the first trimmed line that is 2–24 characters long, e.g. lines "X" and
        // "Store name" give "Store name"; with none it falls back to "캡처".
        val title = text.lineSequence().map { it.trim() }.firstOrNull { it.length in 2..24 } ?: "캡처"
        // Shared by every branch; ctx adds at most 1200 characters of read text and 200 characters
        // of joined codes, and leaves out whichever part is empty.
        val read = Btn("읽어 줘", "방금 붙인 캡처에 무엇이 있는지 세 줄로 알려 줘$ctx", now = true)
        // Every card here has Kind.IMAGE; only the emoji and buttons depend on what LocalRead.what
        // returns.
        return when (LocalRead.what(text, codes)) {
            LocalRead.What.PARCEL -> Card(Kind.IMAGE, "📦", title,
                Btn("도착하면 알림", "이 송장의 택배가 어디 있는지 보고, 도착하면 알려 줘$ctx"), listOf(read))
            LocalRead.What.SCHEDULE -> Card(Kind.IMAGE, "📅", title,
                Btn("일정에 넣기", "이 캡처의 날짜·시각·장소를 캘린더에 넣어 줘(예약 확인이면 출발 알림도)$ctx"),
                listOf(Btn("할 일로", "이 캡처 내용을 할 일에 넣어 줘$ctx"), read))
            LocalRead.What.RECEIPT -> Card(Kind.IMAGE, "🧾", title,
                Btn("가계부에 넣기", "이 영수증을 가계부에 넣어 줘(가게·날짜·합계)$ctx"), listOf(read))
            LocalRead.What.COUPON -> Card(Kind.IMAGE, "🎁", title,
                Btn("만료 전 알림", "이 쿠폰을 기프티콘에 넣고 만료 전에 알려 줘$ctx"), listOf(read))
            else -> Card(Kind.IMAGE, "🖼️", title, null, listOf(
                read,
                Btn("일정에 넣기", "이 캡처의 날짜·시각·장소를 캘린더에 넣어 줘$ctx"),
                Btn("비슷한 것 찾기", "이 캡처의 물건과 비슷한 것을 찾아 줘$ctx")))
        }
    }

    // ── 홈 화면 바로가기 ──────

    val QUICK = linkedMapOf(
        "sh_watch" to "지켜보기",
        "sh_cal" to "일정에 넣기",
        "sh_sum" to "요약",
    )

    /**
     * Pushes each QUICK entry as a long-lived dynamic shortcut ranked by the map's insertion
     * order, each opening Trusted.main with ACTION_VIEW. icons[id]!! requires an icon for every
     * QUICK key, and runCatching swallows any failure.
     */
    fun publishShortcuts(ctx: Context) {
        runCatching {
            val icons = mapOf(
                "sh_watch" to R.drawable.ic5_bell,
                "sh_cal" to R.drawable.ic5_alarm,
                "sh_sum" to R.drawable.ic5_file_text,
            )
            QUICK.entries.forEachIndexed { i, (id, label) ->
                ShortcutManagerCompat.pushDynamicShortcut(ctx, ShortcutInfoCompat.Builder(ctx, id)
                    .setShortLabel(label).setLongLabel(label).setRank(i)
                    .setLongLived(true)
                    .setCategories(setOf("com.dalvodex.kimchi.SHARE"))
                    .setIcon(IconCompat.createWithResource(ctx, icons[id]!!))
                    .setIntent(Trusted.main(ctx).setAction(Intent.ACTION_VIEW))
                    .build())
            }
        }
    }

    /** 바로가기 id 에 맞는 버튼을 카드에서 찾는다. */
    fun quickPick(c: Card, id: String?): Btn? {
        // main and auto are checked before small. On a YOUTUBE card, "sh_sum" picks auto "세 줄 요약"
        // and "sh_watch" picks small "이 채널 새 영상 알림". When no label matches, such as "sh_cal" on a
        // SHOP card, the result is null.
        val all = listOfNotNull(c.main, c.auto) + c.small
        return when (id) {
            "sh_watch" -> all.firstOrNull { it.label.contains("알림") || it.label.contains("챙기기") }
            "sh_sum" -> all.firstOrNull { it.label.contains("요약") || it.label.contains("읽어") }
            "sh_cal" -> all.firstOrNull { it.label.contains("일정") }
            else -> null
        }
    }

    /** 버튼을 실행한 뒤 보여 줄 확인 한 줄. */
    fun word(label: String, ok: Boolean): String = when {
        // Checks run in order: "열리기 10분 전 알림" gives "지켜보는 중", "보관함에 저장" gives "넣었어요", and "세 줄 요약"
        // gives "됐어요".
        !ok -> "못 했어요"
        label.contains("알림") || label.contains("챙기기") -> "지켜보는 중"
        label.contains("일정") || label.contains("저장") || label.contains("할 일") || label.contains("나중") -> "넣었어요"
        else -> "됐어요"
    }

    // ── 백그라운드 실행 ────────────

    /**
     * 백그라운드 에이전트 한 턴. 확인이 필요 없는 일정·리마인더·할 일 액션만 바로 실행한다.
     */
    fun runOnce(ctx: Context, ask: String): Reply {
        Schedules.ensureBrowser(ctx)
        val store = Store(ctx)
        val tagged = Msg("user", "[📤 공유] $ask")
        val reply = Agent(ctx, store).run(listOf(tagged)) { }
        // Only calendar, reminder and task actions without a true confirm flag run here. A success
        // writes status and result into the same JSON object inside reply.actions, so both the
        // saved message and the returned Reply carry them. A failure is swallowed and leaves the
        // action unmarked.
        for (i in 0 until reply.actions.length()) {
            val a = reply.actions.getJSONObject(i)
            if (a.optString("type") in setOf("calendar", "reminder", "task") && !a.optBoolean("confirm"))
                runCatching { Actions.run(ctx, a, store).let { a.put("status", "done").put("result", it) } }
        }
        // The tagged user message and the assistant reply are appended to the stored history after
        // the turn. The joined steps get a trailing blank line only when there are any.
        val list = store.messages()
        list.add(tagged)
        val steps = reply.steps.joinToString("\n")
        list.add(Msg("assistant", reply.say, reply.actions, steps = (if (steps.isEmpty()) "" else steps + "\n\n")))
        store.saveMessages(list)
        return reply
    }

    /**
     * Enqueues one ShareWorker run, passing label and ask under the keys "label" and "ask".
     */
    fun later(ctx: Context, label: String, ask: String) {
        WorkManager.getInstance(ctx).enqueue(
            OneTimeWorkRequest.Builder(ShareWorker::class.java)
                .setInputData(Data.Builder().putString("label", label).putString("ask", ask).build())
                .build())
    }

    /** 맡긴 일의 결과를 알림으로 띄운다. 탭하면 앱을 연다. */
    fun notify(ctx: Context, title: String, body: String) {
        val nm = ctx.getSystemService(NotificationManager::class.java)
        // Creating an existing channel again has no effect, so this can run on every call.
        nm.createNotificationChannel(NotificationChannel("share", "맡긴 일 결과", NotificationManager.IMPORTANCE_DEFAULT))
        val pi = PendingIntent.getActivity(ctx, 7, Trusted.main(ctx), PendingIntent.FLAG_IMMUTABLE)
        runCatching {
            // The id is the current time in milliseconds modulo 100000, which falls in 0..99999.
            // The collapsed text shows up to 80 characters and the expanded text up to 300; a
            // failure to post is swallowed.
            nm.notify((System.currentTimeMillis() % 100000).toInt(), NotificationCompat.Builder(ctx, "share")
                .setSmallIcon(android.R.drawable.ic_menu_share)
                .setContentTitle(title).setContentText(body.take(80))
                .setStyle(NotificationCompat.BigTextStyle().bigText(body.take(300)))
                .setContentIntent(pi)
                .setAutoCancel(true).build())
        }
    }

    /** content:// 이면서 이 앱이 아닌 다른 앱의 authority 에서 온 것만 복사한다. */
    internal fun sharable(u: Uri, pkg: String): Boolean =
        sharable(u.scheme, u.authority, pkg)

    /**
     * Only content URIs from another app's authority pass. "user@host" is compared as "host", and
     * the package loses a trailing ".one", so "com.dalvodex.kimchi.one" rejects both
     * "com.dalvodex.kimchi" and any "com.dalvodex.kimchi.*" authority. An empty authority is
     * rejected.
     */
    internal fun sharable(scheme: String?, authority: String?, pkg: String): Boolean {
        // The scheme is compared ignoring case, and a null scheme is refused.
        if (!"content".equals(scheme, ignoreCase = true)) return false
        val host = (authority ?: "").substringAfter('@').lowercase()   // userinfo@ 부분은 떼고 본다
        val mine = pkg.lowercase().removeSuffix(".one")
        // Only the dotted prefix is refused, so "com.dalvodex.kimchi2" passes while
        // "com.dalvodex.kimchi.files" does not.
        return host.isNotEmpty() && host != mine && !host.startsWith("$mine.")
    }

    /**
     * 복사한 양이 max 를 넘으면 멈추고 예외를 던진다.
     */
    private const val MAX_BYTES = 40L shl 20
    /**
     * Reads in 64 KiB chunks against a cap of 40 shl 20 = 41,943,040 bytes. The total is checked
     * before each write, so the chunk that crosses the cap is never written.
     */
    private fun copyCapped(input: InputStream, output: OutputStream, max: Long = MAX_BYTES) {
        val buf = ByteArray(64 * 1024)
        var total = 0L
        while (true) {
            val n = input.read(buf)
            if (n < 0) return
            total += n
            check(total <= max) { "too big" }
            output.write(buf, 0, n)
        }
    }

    /** 공유받은 이미지를 캐시에 복사해 첨부로 올리고, 올린 개수를 돌려준다. */
    fun attach(ctx: Context, uris: List<Uri>): Int {
        // Only the first five URIs are tried. Any item that is refused, unreadable, oversized or
        // not an image is dropped without stopping the others.
        val dir = File(ctx.cacheDir, "share").apply { mkdirs() }
        val added = uris.take(5).mapNotNull { shared ->
            runCatching {
                if (!sharable(shared, ctx.packageName)) return@runCatching null
                // The name combines the time and the URI hash; the ".jpg" suffix is used whatever
                // the real type is.
                val local = File(dir, "s${System.currentTimeMillis()}_${shared.hashCode()}.jpg")
                // A null stream becomes an exception through !!, which runCatching catches. If
                // copying fails, the partial file is deleted and the error rethrown, so the item
                // yields null.
                ctx.contentResolver.openInputStream(shared)!!.use { ips ->
                    FileOutputStream(local).use { os -> runCatching { copyCapped(ips, os) }.onFailure { local.delete() }.getOrThrow() }
                }
                // A bounds-only decode tests whether the file is an image without loading its
                // pixels. Undecodable files are deleted, and the MIME type falls back to
                // image/jpeg.
                val bnd = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeFile(local.path, bnd)
                if (bnd.outWidth <= 0 || bnd.outHeight <= 0) { local.delete(); null }
                else Att(Uri.fromFile(local).toString(), ctx.contentResolver.getType(shared) ?: "image/jpeg", "공유한 캡처")
            }.getOrNull()
        }
        // A new batch is started only when at least one image was copied; the count is returned
        // either way.
        if (added.isNotEmpty()) Attachments.add(ctx, added, newBatch = true)
        return added.size
    }
}
