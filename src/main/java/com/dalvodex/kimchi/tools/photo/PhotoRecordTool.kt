/*
 * Turns the text read from one photo into confirmation cards that are added to the shared
 * env.cards array instead of being saved directly. run reads the optional fix JSON and asks
 * cardsFor for ledger, contact, or calendar/task cards according to kind. It then overwrites card
 * fields from fix and adds only as many cards as fit under a limit of three, reporting the rest in
 * its returned text. cardsFor takes the current time as a parameter, so it can be called with a
 * fixed now.
 */
package com.dalvodex.kimchi.tools.photo

import com.dalvodex.kimchi.PhotoParse
import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.tools.AgentTool
import com.dalvodex.kimchi.tools.ToolEnv
import com.dalvodex.kimchi.tools.ToolKit
import com.dalvodex.kimchi.tools.ToolText
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Locale

/** 📸 사진 한 장 → 확인 카드 (영수증·명함·문서). 저장은 사용자 탭. */
class PhotoRecordTool : AgentTool {
    override val name = "photo_record"

    override fun schema(): JSONObject {
        val params = JSONObject()
            .put("kind", JSONObject().put("type", "string").put("enum", JSONArray(listOf("receipt", "card", "doc"))))
            .put("text", ToolKit.s("사진 속 글자 그대로(줄 바꿈 유지)"))
            .put("fix", ToolKit.s("선택: 바로잡을 값 JSON"))
        return ToolKit.fn(
            name,
            "📸 사진 한 장으로 처리: photo_look 으로 본 사진의 글자를 줄 바꿈 그대로 text 에 넣으면 정리해서 확인 카드를 만든다. kind=receipt(영수증→🧾 가계부 카드) | card(명함→👤 연락처 저장 카드) | doc(안내문·공문·청구서·가정통신문→📅 일정·✅ 할 일 카드). 저장·등록은 사용자가 카드를 눌러야 된다. 읽은 값이 틀렸으면 fix 에 바로잡을 값(JSON: store,total,date,name,company,mobile …)",
            params,
            listOf("kind", "text")
        )
    }

    override fun label(a: JSONObject): String {
        val kind = a.optString("kind")
        return when (kind) {
            "receipt" -> "🧾 " + ToolText.t(R.string.t_lb_144)
            "card" -> "👤 " + ToolText.t(R.string.t_lb_145)
            else -> "📄 " + ToolText.t(R.string.t_lb_146)
        }
    }

    override fun run(env: ToolEnv, a: JSONObject): String {
        val text = a.optString("text")
        if (text.isBlank()) return "글자가 없음. photo_look 으로 사진을 먼저 본다"

        val fixStr = a.optString("fix")
        // A blank or malformed fix becomes an empty object, so a bad fix never stops the cards
        // from being built.
        val fix = runCatching { JSONObject(if (fixStr.isBlank()) "{}" else fixStr) }.getOrElse { JSONObject() }

        val kind = a.optString("kind")
        // Any kind other than receipt or card, including a missing one, goes to the document
        // branch.
        val raw = cardsFor(kind, text, System.currentTimeMillis())
        val cards = raw.map { fixCard(it, fix) }

        if (cards.isEmpty()) return "정리할 날짜·일정을 못 찾았음. 내용을 요약해 show_info 로 보여 줄 것"

        // 카드는 최대 3개. 초과분은 안내.
        val room = (3 - env.cards.length()).coerceAtLeast(0)
        val toAdd = cards.take(room)
        for (c in toAdd) env.cards.put(c)

        // The summary covers every card, including any not added, and each is cut to 160
        // characters.
        val done = cards.joinToString(" / ") { it.toString().take(160) }
        val more = if (room < cards.size) " · 카드는 3개까지라 ${cards.size - room}개는 답에 글로 적을 것" else ""
        return "확인 카드 ${toAdd.size}개를 만들었음(사용자가 눌러야 저장됨): $done$more"
    }

    /** fix(JSON)의 비어 있지 않은 값으로 카드 필드를 덮어쓴다 */
    private fun fixCard(card: JSONObject, fix: JSONObject): JSONObject {
        val keys = fix.keys()
        while (keys.hasNext()) {
            val k = keys.next()
            val v = fix.optString(k)
            // Blank values are skipped. A non-blank value is put with its original JSON type, so a
            // numeric total stays a number, and keys the card lacks are added.
            if (v.isNotBlank()) card.put(k, fix.get(k))
        }
        return card
    }

    companion object {
        /**
         * Parses and formats the start and end strings of calendar cards at minute precision.
         */
        private val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.KOREA)

        /** 본문(text)에서 저장 카드들을 만든다. */
        fun cardsFor(kind: String, text: String, now: Long): List<JSONObject> = when (kind) {
            "receipt" -> {
                val r = PhotoParse.receipt(text)
                listOf(
                    JSONObject().put("type", "ledger").put("confirm", true)
                        .put("store", r.store).put("date", r.date).put("total", r.total)
                        .put("items", r.items.take(6).joinToString(", ") { "%s %,d".format(it.first, it.second) })
                )
            }
            "card" -> {
                val c = PhotoParse.card(text)
                listOf(
                    JSONObject().put("type", "contact").put("confirm", true)
                        .put("name", c.name).put("company", c.company).put("title", c.title)
                        .put("mobile", c.mobile).put("tel", c.tel).put("email", c.email)
                        .put("address", c.address)
                )
            }
            else -> PhotoParse.doc(text, now).map { d ->
                if (d.kind == "calendar") {
                    val start = "${d.date} ${d.time}"
                    // The end is one hour after the start, so 14:00 gives 15:00. If parsing fails,
                    // for example because the time is missing, end is left empty.
                    val end = runCatching { fmt.format(fmt.parse(start)!!.time + 3_600_000) }.getOrDefault("")
                    JSONObject().put("type", "calendar").put("confirm", true).put("title", d.text).put("start", start).put("end", end)
                } else {
                    JSONObject().put("type", "task").put("confirm", true)
                        .put("text", "${d.text} (${d.date.substring(5).replace('-', '/')}까지)").put("due", d.date)
                }
            }
        }
    }
}
