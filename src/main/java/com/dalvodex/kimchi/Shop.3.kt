/*
 * Runs a shop's text-message booking helper. It picks bookable time slots, decides whether to
 * answer an incoming message, keeps per-number conversation history in preferences, and builds and
 * reads back the instruction text for an AI model. History is one JSON object stored under
 * "shop_talks" and keyed by tail(number): talks reads it, talkOf and talking read one entry, and
 * say and forget rewrite the whole object. Shop settings come from the JSONObject p, with defaults
 * such as open 10:00, close 20:00 and a 60-minute slot.
 */
package com.dalvodex.kimchi

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.abs

class Shop {
    companion object {
        /**
         * prompt indexes this list directly with the result of weekday(today), so its order fixes
         * which label each index gets.
         */
        private val WEEK = listOf("일", "월", "화", "수", "목", "금", "토")
    }

    /** 영업시간 안의 예약 가능한 시각 중 near 에 가까운 i 개를 골라 시간순으로 돌려준다 */
    fun free(p: JSONObject, all: List<JSONObject>, date: String, item: String, people: Int, today: String, nowMin: Int, near: String, i: Int, skipId: String): List<String> {
        // The fallback 600 is 10:00 counted in minutes, which matches the default string, so a bad
        // value behaves like the default.
        val open = mins(p.optString("open", "10:00")) ?: 600
        val close = mins(p.optString("close", "20:00")) ?: 1200
        // Clamping keeps generateSequence moving forward: a slot of 0 becomes 10, so the sequence
        // yields at most one candidate per 10 minutes.
        val slot = p.optInt("slot", 60).coerceIn(10, 240)
        // If near cannot be read, the distance is measured from opening time, so the earliest free
        // slots win.
        val want = mins(near) ?: open
        // With 600, 1200 and a slot of 60, the candidates are 10:00 through 19:00, and close
        // itself is excluded. Only slots where can returns null survive. For near "14:20" (want
        // 860), 14:00 is 20 away and 15:00 is 40 away. sortedBy is stable, so on a tie the earlier
        // slot wins. take(i) keeps the closest ones, and the final sorted() puts them in time
        // order, because zero-padded HH:mm strings sort like times.
        return generateSequence(open) { it + slot }.takeWhile { it < close }
            .map { "%02d:%02d".format(it / 60, it % 60) }
            .filter { can(p, all, date, it, item, people, today, nowMin, skipId) == null }
            .sortedBy { abs(it.take(2).toInt() * 60 + it.takeLast(2).toInt() - want) }
            .take(i).sorted().toList()
    }

    /**
     * Only digits and '+' are kept before matching, so "010-1234-5678" is tested as "01012345678".
     */
    fun isMobile(n: String) = Regex("^(\\+?82)?0?1[016789]\\d{7,8}$").matches(n.filter { it.isDigit() || it == '+' })

    /** 거절 문구가 없고, 휴대폰 번호에서 왔고, 대화 중이거나 예약 의사가 보이면 응답한다 */
    fun wants(body: String, from: String, talking: Boolean): Boolean =
        !NOT.containsMatchIn(body) && isMobile(from) && (talking || YES.containsMatchIn(body))

    // 번호별 대화 기록. 읽을 수 없으면 빈 기록으로 본다.
    fun talks(ctx: Context): JSONObject = runCatching {
        JSONObject(sp(ctx).getString("shop_talks", "{}"))
    }.getOrDefault(JSONObject())

    /**
     * The key must be tail(number), the same key say and forget use. An unknown number gives a
     * fresh empty array.
     */
    fun talkOf(ctx: Context, number: String): JSONArray =
        talks(ctx).optJSONArray(tail(number)) ?: JSONArray()

    // 마지막 말이 48시간 안이면 이어지는 대화로 본다.
    fun talking(ctx: Context, number: String): Boolean {
        val a = talkOf(ctx, number)
        // 172800000 is 48 × 3600 × 1000 ms. A last entry without "at" reads as 0, so it counts as
        // an old conversation.
        return a.length() > 0 && System.currentTimeMillis() - a.getJSONObject(a.length() - 1).optLong("at") < 172800000L
    }

    /**
     * The whole history object is read, changed and written back. apply() stores it
     * asynchronously.
     */
    fun forget(ctx: Context, number: String) {
        val o = talks(ctx)
        o.remove(tail(number))
        sp(ctx).edit().putString("shop_talks", o.toString()).apply()
    }

    // 대화 한 줄을 덧붙이고 번호마다 최근 30개만 남긴다.
    fun say(ctx: Context, number: String, who: String, text: String) {
        val o = talks(ctx)
        val a = o.optJSONArray(tail(number)) ?: JSONArray()
        a.put(JSONObject().put("who", who).put("text", text).put("at", System.currentTimeMillis()))
        // put appends, so index 0 is the oldest line. With 31 entries, one is dropped.
        while (a.length() > 30) a.remove(0)
        // The array is put back because a new one is created when the number has no history yet.
        o.put(tail(number), a)
        sp(ctx).edit().putString("shop_talks", o.toString()).apply()
    }

    /** 프리셋 업종이면 그 설정을, 아니면 업종 이름으로 인원을 물을지 정한다 */
    fun needsPeople(p: JSONObject): Boolean {
        // Only an exact kind match selects a preset. A matching preset's own flag decides, even if
        // the kind text would also match the regex below.
        val preset = PRESETS.firstOrNull { it.kind == p.optString("kind") }
        return if (preset != null) preset.people
        else Regex("식당|카페|공방|클래스|펜션|숙박").containsMatchIn(p.optString("kind"))
    }

    /** 가게 정보와 이 손님의 현재 예약을 담아 AI 에게 줄 지시문을 만든다 */
    fun prompt(p: JSONObject, all: List<JSONObject>, number: String, today: String, nowHm: String, tone: String = ""): String {
        val wd = weekday(today)?.let { WEEK[it] } ?: ""
        // When current is null, the booking line falls back to the literal default below.
        val current = openOf(all, number, today)
        val name = p.optString("name", "가게")
        val kind = p.optString("kind", "가게")
        val openHm = p.optString("open", "10:00")
        val closeHm = p.optString("close", "20:00")
        val closed = p.optString("closed").ifBlank { "없음" }
        val slot = p.optInt("slot", 60)
        // Newlines become " / " so the menu stays on one prompt line and does not break the common
        // indentation that trimIndent strips.
        val menuText = p.optString("menu").ifBlank { "(따로 없음)" }.replace("\n", " / ")
        val addr = p.optString("addr").ifBlank { "(없음)" }
        val way = p.optString("way").ifBlank { "(없음)" }
        val rules = p.optString("rules").ifBlank { "(없음)" }
        // Produces date, time, menu, people count, then status in parentheses, all separated by
        // spaces.
        val booked = current?.let {
            it.optString("date") + " " + it.optString("time") + " " + it.optString("menu") + " " + it.optInt("people") + "명 (" + it.optString("status") + ")"
        } ?: "없음"
        // Menu is added to the required fields only when menu() yields more than one entry. An
        // empty or single-entry menu is never asked about.
        val askMenu = if (menu(p.optString("menu")).size > 1) ", 메뉴" else ""
        val askPeople = if (needsPeople(p)) ", 인원" else ""
        // askPeople and noPeople come from the same check, so exactly one of them adds text.
        val noPeople = if (needsPeople(p)) "" else "\uc774 \uac00\uac8c\ub294 \uc778\uc6d0\uc744 \ubb3b\uc9c0 \uc54a\ub294\ub2e4(\ud55c \uc0ac\ub78c\uc73c\ub85c \ubcf8\ub2e4). "
        // Each continuation line of tone is prefixed with the same 14 spaces, so no line drops
        // below the body's indentation and trimIndent still removes it evenly.
        val toneNote = if (tone.isEmpty()) " \uc774\ubaa8\ud2f0\ucf58 \uc5c6\uc774."
        else " \uc0ac\uc7a5\ub2d8\uc774 \ud3c9\uc18c \uc4f0\ub294 \ub9fa\uc74c\ub9d0\u00b7\uc774\ubaa8\ud2f0\ucf58 \uc2b5\uad00\uc740 \ub530\ub974\ub418 \uacf5\uc190\ud568\uc740 \uc9c0\ud0a8\ub2e4.\n              " +
            tone.replace("\n", "\n              ")
        // Every prompt line starts with a newline plus 12 spaces. trimIndent then drops the blank
        // first and last lines and that shared indent. The requested single JSON object is what
        // parse reads back.
        return ("\n            \ub108\ub294 '" + name + "'(" + kind +
            ")\uc758 \ubb38\uc790 \uc608\uc57d \ub2f4\ub2f9\uc774\ub2e4. \uc190\ub2d8 \ubb38\uc790\ub97c \uc77d\uace0 \uc544\ub798 JSON \ud55c \uac1c\ub9cc \ucd9c\ub825\ud55c\ub2e4. \ub2e4\ub978 \uae00\uc740 \uc4f0\uc9c0 \uc54a\ub294\ub2e4.\n            \uc624\ub298: " +
            today + "(" + wd + "\uc694\uc77c) \uc9c0\uae08 " + nowHm + "\n            \uc601\uc5c5: " + openHm + "~" +
            closeHm + ", \ud734\ubb34: " + closed + ", \uc608\uc57d \uac04\uaca9 " + slot +
            "\ubd84\n            \uba54\ub274\u00b7\uc11c\ube44\uc2a4: " + menuText + "\n            \uc8fc\uc18c: " +
            addr + " / \uc624\ub294 \ubc29\ubc95: " + way + "\n            \uc548\ub0b4 \uc0ac\ud56d: " +
            rules + "\n            \uc774 \uc190\ub2d8\uc758 \uc9c0\uae08 \uc608\uc57d: " + booked +
            "\n            \ucd9c\ub825 \ud615\uc2dd: {\"intent\":\"book|change|cancel|ask|other\",\"date\":\"yyyy-MM-dd\",\"time\":\"HH:mm\",\"people\":\uc22b\uc790,\"menu\":\"\uba54\ub274 \uc774\ub984\",\"name\":\"\uc190\ub2d8 \uc774\ub984\",\"missing\":\"\ubaa8\uc790\ub780 \uac83 \ud55c \uac00\uc9c0 \ub610\ub294 \ube48\uce78\",\"reply\":\"\uc190\ub2d8\uc5d0\uac8c \ubcf4\ub0bc \ubb38\uc790\"}\n            \uaddc\uce59:\n            - \ub0a0\uc9dc\u00b7\uc2dc\uac01\uc740 \uc190\ub2d8 \ub9d0\uc5d0\uc11c \uc815\ud655\ud788 \uc62e\uae34\ub2e4(\"\ub0b4\uc77c 2\uc2dc\"=\uc624\ud6c4 2\uc2dc\ub85c \ubcf4\uace0 14:00, \uc601\uc5c5\uc2dc\uac04 \ubc16\uc774 \ub418\ub294 \ucabd\uc740 \uace0\ub974\uc9c0 \uc54a\ub294\ub2e4). \uc190\ub2d8\uc774 \ub9d0\ud558\uc9c0 \uc54a\uc740 \uac12\uc740 \uc9c0\uc5b4\ub0b4\uc9c0 \ub9d0\uace0 \ube48\uce78(\"\" \ub610\ub294 0)\uc73c\ub85c \ub454\ub2e4.\n            - \uc608\uc57d\uc5d0 \uaf2d \ud544\uc694\ud55c \uac83: \ub0a0\uc9dc, \uc2dc\uac01" +
            askMenu + askPeople + ". " + noPeople +
            "\ud558\ub098\ub77c\ub3c4 \ubaa8\uc790\ub77c\uba74 intent \ub294 \uadf8\ub300\ub85c \ub450\uace0 missing \uc5d0 \uc801\uace0, reply \ub294 \uadf8\uac83 \ud558\ub098\ub9cc \ubb3b\ub294\ub2e4.\n            - \ube48 \uc2dc\uac04\uc778\uc9c0\ub294 \ub124\uac00 \ud310\ub2e8\ud558\uc9c0 \uc54a\ub294\ub2e4(\uac00\uac8c \uc2dc\uc2a4\ud15c\uc774 \ud655\uc778\ud55c\ub2e4). reply \uc5d0\ub294 \"\ud655\uc778\ud574 \ubcf4\uaca0\uc2b5\ub2c8\ub2e4\" \uac19\uc740 \ub9d0 \ub300\uc2e0, \uc608\uc57d\uc774 \ub41c\ub2e4\uace0 \uac00\uc815\ud55c \ud655\uc815 \ubb38\uad6c\ub97c \uc4f4\ub2e4: \ub0a0\uc9dc(\uc694\uc77c)\u00b7\uc2dc\uac01\u00b7\uba54\ub274\u00b7\uc778\uc6d0\uc744 \ub123\uace0 \ud55c\ub450 \ubb38\uc7a5.\n            - \uac00\uaca9\u00b7\uc8fc\ucc28\u00b7\uc704\uce58\u00b7\uc601\uc5c5\uc2dc\uac04 \uc9c8\ubb38(ask)\uc740 \uc704 \uc815\ubcf4\ub85c\ub9cc \ub2f5\ud55c\ub2e4. \uc815\ubcf4\uc5d0 \uc5c6\uc73c\uba74 \"\ud655\uc778 \ud6c4 \ub2e4\uc2dc \uc5f0\ub77d\ub4dc\ub9ac\uaca0\uc2b5\ub2c8\ub2e4\"\ub77c\uace0 \ud55c\ub2e4. \ud560\uc778\u00b7\ud658\ubd88\u00b7\uc608\uc57d\uae08 \uac19\uc740 \uc57d\uc18d\uc744 \uc9c0\uc5b4\ub0b4\uc9c0 \uc54a\ub294\ub2e4.\n            - \ub9d0\ud22c: \uacf5\uc190\ud55c \uc874\ub313\ub9d0, \uc9e7\uac8c. \uac00\uac8c \uc774\ub984\uc73c\ub85c \uc778\uc0ac\ud558\uc9c0 \uc54a\uace0 \ubc14\ub85c \uc6a9\uac74." +
            toneNote +
            "\n            - \"\uc81c\uc77c \ub2a6\uc740(\uc774\ub978) \uc2dc\uac04\uc774 \uc5b8\uc81c\uc608\uc694\"\ucc98\ub7fc \uac00\ub2a5\ud55c \uc2dc\uac04\uc744 \ubb3c\uc73c\uba74 \uc601\uc5c5\uc2dc\uac04\uacfc \uba54\ub274 \uc18c\uc694 \uc2dc\uac04\uc73c\ub85c \uacc4\uc0b0\ud574 \uc2dc\uac01\uc744 \ub9d0\ud55c\ub2e4(\uc608: 20:00 \ub9c8\uac10, \ucee4\ud2b8 30\ubd84\uc774\uba74 \ub9c8\uc9c0\ub9c9 \uc608\uc57d\uc740 19:30). \uba54\ub274\ub97c \ubaa8\ub974\uba74 \uac00\uc7a5 \uc9e7\uc740 \uba54\ub274 \uae30\uc900\uc73c\ub85c \ub9d0\ud558\uace0 \uba54\ub274\ub97c \ubb3b\ub294\ub2e4. \uc190\ub2d8\uc774 \"\uadf8 \uc2dc\uac04\uc73c\ub85c\"\ub77c\uace0 \ud558\uba74 \ubc29\uae08 \uc548\ub0b4\ud55c \uc2dc\uac01\uc774\ub2e4.\n            - \uc608\uc57d\uacfc \uc0c1\uad00\uc5c6\ub294 \ubb38\uc790(other)\ub294 reply \ub97c \ube48\uce78\uc73c\ub85c \ub454\ub2e4.\n        ").trimIndent()
    }

    /** AI 출력에서 첫 '{' 부터 마지막 '}' 까지를 JSON 으로 읽는다. 실패하면 null */
    fun parse(out: String): Ask? = runCatching {
        // Text around the object is ignored, so a reply with the object inside a code fence still
        // parses. With no '{', indexOf gives -1, substring throws, and runCatching turns that into
        // null.
        val o = JSONObject(out.substring(out.indexOf('{'), out.lastIndexOf('}') + 1))
        // Absent fields become "other" for intent, 0 for people and empty strings for the rest.
        // Only reply is trimmed.
        Ask(o.optString("intent", "other"), o.optString("date"), o.optString("time"), o.optInt("people", 0), o.optString("menu"), o.optString("name"), o.optString("missing"), o.optString("reply").trim())
    }.getOrNull()
}
