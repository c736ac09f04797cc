package com.dalvodex.kimchi

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences

import com.dalvodex.kimchi.tools.spam.SpamCheck

import org.json.JSONArray
import org.json.JSONObject

/**
 * 통화 기록으로 응답 규칙 제안을 만든다.
 * 이번 주에 AI 가 답을 못 한 비슷한 질문이 두 번 이상이거나, 판매·모르는 번호 전화가 세 번 이상이면 제안한다.
 * 한 번에 하나만 내고, 누를 때만 규칙이 바뀐다.
 */
object CallLearn {

    data class Call(val kind: String, val urgent: Boolean, val unanswered: String?, val at: Long, val sum: String)
    data class Suggest(
        val id: String,
        val title: String,
        val detail: String,
        val key: String,
        val name: String,
        val answer: String,
        val edit: Boolean,
    )

    // 택배·배달 단서.
    private val DELIVERY = listOf("택배", "배달", "배송", "기사님", "기사입니다", "문 앞", "문앞", "경비실", "퀵", "물건 도착", "음식 왔")
    private val BOOKING = listOf(
        "예약", "병원", "의원", "치과", "한의원", "미용실", "네일", "진료", "내원", "방문 확인", "시술", "검진", "접수",
    )
    // 판매 단서: SpamCheck 유형 중 택배·배송과 여론조사를 뺀 전부 + 권유성 말.
    private val SALES = SpamCheck.KINDS.filter { it.key != "택배·배송" && it.key != "여론조사" }.values.flatten() +
        listOf("이벤트", "혜택", "무료 상담", "가입하시면", "특가", "당첨", "고객님께만")

    // 가족 호칭.
    private val FAMILY = listOf(
        "엄마", "아빠", "어머니", "아버지", "누나", "언니", "오빠", "형이", "동생", "아들", "딸", "여보",
        "할머니", "할아버지", "가족",
    )

    // 급한 일 단서.
    private val URGENT = listOf("급해", "급한", "급하게", "빨리", "당장", "응급", "사고", "다쳐", "쓰러", "119", "위독", "큰일")

    // AI 가 답하지 못했음을 드러내는 말.
    private val CANT = listOf(
        "확인해서 전해", "확인 후 전해", "확인하고 전해", "모르겠", "알 수 없", "답변드리기 어렵",
        "말씀드리기 어렵", "알려 드릴 수 없", "알려드릴 수 없", "제가 판단하기",
    )

    /**
     * 부탁글이 어느 유형인가. VIP 면 늘 family.
     * 판매 단서가 있어도 배달 단서가 함께 있으면 배달로 본다. 아무 단서도 없으면 unknown.
     */
    fun classify(text: String, vip: Boolean): String {
        // Runs of whitespace become one space, so two-word cues such as "문 앞" still match across
        // line breaks or doubled spaces.
        val t = text.replace("\\s+".toRegex(), " ")
        return when {
            vip -> "family"
            // The order of cases matters. VIP wins over everything. A sales cue counts only when
            // there is no delivery cue, because many delivery words also appear among SpamCheck's
            // spam cues.
            SALES.any { it in t } && !DELIVERY.any { it in t } -> "sales"
            DELIVERY.any { it in t } -> "delivery"
            BOOKING.any { it in t } -> "booking"
            FAMILY.any { it in t } -> "family"
            else -> "unknown"
        }
    }

    fun urgent(text: String): Boolean = URGENT.any { it in text }

    /** AI 가 답을 못 한 바로 앞의 상대 질문. 민감한 내용이 담긴 질문은 빼고, 60자까지. */
    fun unanswered(lines: List<Pair<Boolean, String>>): String? {
        lines.forEachIndexed { i, (fromSelf, text) ->
            if (!fromSelf || CANT.none { it in text }) return@forEachIndexed
            // This takes the other party's last line before the AI's line. If there is none, it
            // moves on to the next AI line.
            val asked = lines.subList(0, i).lastOrNull { !it.first }?.second ?: return@forEachIndexed
            // A sensitive question is skipped and the search goes on, so a later, harmless
            // question can still be returned.
            if (CallGuide.sensitive(asked).isEmpty() && !asked.contains(Regex("주소|계좌|주민|비밀번호|인증번호|카드"))) return asked.trim().take(60)
        }
        return null
    }

    /** 제안 목록(최대 하나). 질문 제안은 edit 이라 누르면 편집 화면을 열고, 유형 제안은 답을 바로 바꾼다. */
    fun suggest(calls: List<Call>, g: CallGuide.Guide, now: Long, dismissed: Set<String>): List<Suggest> {
        // WEEKS is one week, so this is a rolling seven days, not a calendar week.
        val recent = calls.filter { now - it.at < WEEKS }
        val out = mutableListOf<Suggest>()
        // 이번 주에 비슷한 질문이 두 번 이상 답을 못 받았고, 같은 이름의 규칙이 아직 없을 때.
        recent.mapNotNull { it.unanswered }.distinctBy { norm(it) }.forEach { q ->
            val n = recent.count { ca -> ca.unanswered != null && similar(ca.unanswered, q) }
            // The count includes the question's own call, so two means at least one other similar
            // call. If a question normalizes to empty, nothing is similar to it and its count is
            // zero.
            if (n < 2) return@forEach
            // The id depends only on the normalized text, so phrasings that differ only in
            // punctuation or a polite ending share an id and one dismissal.
            val id = "q:" + norm(q).hashCode()
            if (id in dismissed) return@forEach
            if (g.rules.any { it.name == q.take(30) }) return@forEach
            out += Suggest(id, "AI 가 답을 못 한 질문", "“$q” (이번 주 ${n}번)\n답을 정해 둘까요?", "q" + norm(q).hashCode().toUInt(), q.take(30), "", true)
        }
        // 판매·모르는 번호 전화가 이번 주 세 번 이상이면 더 나은 답을 권한다. 제안 id 는 주마다 새로 난다.
        val week0 = now / WEEKS
        recent.groupingBy { it.kind }.eachCount()
            .filter { (k, n) -> n >= 3 && k in setOf("sales", "unknown") }
            .forEach { (key, n) ->
                val rule = g.rules.firstOrNull { it.key == key }

                val draft = BETTER[key] ?: return@forEach
                // Week buckets are counted from the epoch. A dismissed kind suggestion can come
                // back in the next bucket.
                val id = "k:$key:$week0"
                // The suggestion is skipped if the user wrote the rule, turned it off, dismissed
                // it this week, or already uses this draft.
                if (rule?.mine == true) return@forEach
                if (rule != null && !rule.on) return@forEach
                if (id in dismissed) return@forEach
                if (rule?.answer == draft) return@forEach // 이미 이렇게 정해 뒀다
                out += Suggest(id, "${CallGuide.KIND_NAME[key]} 전화가 이번 주 ${n}번", "응답을 이렇게 바꿀까요?\n“$draft”", key, rule?.name ?: CallGuide.KIND_NAME[key] ?: "", draft, false)
            }
        // Question suggestions are added first, so one wins over a kind suggestion.
        return out.take(1)
    }

    private fun bi(s: String) = s.windowed(2).toSet()
    private fun norm(q: String) = q.replace(Regex("[^가-힣A-Za-z0-9]"), "")
        .replace(Regex("(요|나요|까요|세요|습니까|해요)$"), "")

    /** 같은 질문인지 — 정규화 뒤 한쪽이 다른 쪽을 품거나, 두 글자쌍이 넉넉히 겹치는지. */
    fun similar(a: String, b: String): Boolean {
        val x = norm(a)
        val y = norm(b)
        if (x.isEmpty() || y.isEmpty()) return false
        if (x.contains(y) || y.contains(x)) return true
        // Strings of four characters or fewer need one shared character pair, longer ones need
        // three. For example, "택배언제" and "택배어디" share only "택배", which is enough.
        val need = minOf(x.length, y.length).let { if (it <= 4) 1 else 3 }
        return (bi(x) intersect bi(y)).size >= need
    }

    // ── 저장·카드 ────────────────────────────────────────────────────────
    private const val WEEKS = 7L * 24 * 60 * 60 * 1000
    private fun sp(ctx: Context) = ctx.getSharedPreferences("kimchi_prefs", Context.MODE_PRIVATE)

    fun calls(ctx: Context): List<Call> {
        // Corrupt stored JSON is read as an empty history.
        val arr = runCatching { JSONArray(sp(ctx).getString("call_learn", "[]")) }.getOrDefault(JSONArray())
        return (0 until arr.length()).map {
            val o = arr.getJSONObject(it)
            // An empty "q" comes back as null, which matches how record stores a missing question.
            Call(o.optString("kind"), o.optBoolean("urgent"), o.optString("q").ifEmpty { null }, o.optLong("at"), o.optString("sum"))
        }
    }

    private fun dismissed(ctx: Context) = sp(ctx).getStringSet("call_learn_seen", emptySet())!!
    /**
     * Keeps at most 200 ids.
     */
    private fun markSeen(ctx: Context, id: String) = sp(ctx).edit().putStringSet("call_learn_seen", (dismissed(ctx) + id).toList().takeLast(200).toSet()).apply()

    /** 통화 한 번 기록. VIP 여부는 규칙에서 읽어 유형을 가리고, 기록 뒤 제안을 낸다. */
    fun record(ctx: Context, from: String, text: String, lines: List<Pair<Boolean, String>>): Call {
        // Falls back to the local guide if the synced one cannot be read.
        val g = runCatching { CallGuideSync.effective(ctx).first }.getOrElse { CallGuide.load(ctx) }
        val c = Call(classify(text, CallGuide.isVip(g, from)), urgent(text), unanswered(lines), System.currentTimeMillis(), CallGuide.scrub(text).take(80))
        val arr = runCatching { JSONArray(sp(ctx).getString("call_learn", "[]")) }.getOrDefault(JSONArray())
        arr.put(JSONObject().put("kind", c.kind).put("urgent", c.urgent).put("q", c.unanswered ?: "").put("at", c.at).put("sum", c.sum))
        // 최근 100건만 남긴다.
        val trimmed = JSONArray()
        // Keeps only the newest 100 entries.
        for (i in maxOf(0, arr.length() - 100) until arr.length()) trimmed.put(arr.get(i))
        sp(ctx).edit().putString("call_learn", trimmed.toString()).apply()
        offer(ctx)
        return c
    }

    /** 제안 카드를 받을 곳. 비어 있으면 카드는 채팅 store 에 저장된다. */
    @Volatile var onCard: ((Msg) -> Unit)? = null

    val BETTER = mapOf(
        "delivery" to "문 앞에 두고 가 주세요. 사진 문자 주시면 돼요. 직접 받아야 하면 경비실에 맡겨 주세요.",
        "booking" to "예약 시간이 일정과 맞으면 '네, 그때 갈게요'라고 하고, 바꾸는 건 메모로 받아 전해 드려요.",
        "sales" to "관심 없다고 한 문장으로 거절하고 바로 끊어요. 번호는 수신거부해 달라고 해요.",
        "unknown" to "용건, 이름, 회신 번호를 받아요. 급한 일인지도 물어요.",
        "family" to "급하면 바로 전해 드린다고 하고, 지금 어디서 무슨 일인지 짧게 받아요.",
    )

    fun kindLabel(ctx: Context, kind: String): String = if (Lang.isKo(ctx)) CallGuide.KIND_NAME[kind] ?: "" else tr(ctx, when (kind) {
        "sales" -> R.string.b_kind_sales; "delivery" -> R.string.b_kind_delivery; "booking" -> R.string.b_kind_booking
        "family" -> R.string.b_kind_family; "unknown" -> R.string.b_kind_unknown; else -> R.string.b_kind_other
    })

    /** 제안 카드를 채팅에 놓는다 — id 별 1회, 20시간 간격. */
    fun offer(ctx: Context): Int {
        // One card every 20 hours across all suggestions. With no stored time, the check passes.
        if (System.currentTimeMillis() - sp(ctx).getLong("call_learn_last_offer", 0) < 20L * 3600 * 1000) return 0
        val list = suggest(calls(ctx), CallGuide.load(ctx), System.currentTimeMillis(), dismissed(ctx))
        if (list.isEmpty()) return 0
        val actions = JSONArray()
        list.forEach { s ->
            markSeen(ctx, s.id)
            val en = !Lang.isKo(ctx)
            val title = when {
                !en -> s.title
                s.id.startsWith("q:") -> tr(ctx, R.string.b_cl_q_title)
                else -> tr(ctx, R.string.b_cl_k_title, kindLabel(ctx, s.key))
            }
            var detail = if (!en) s.detail else if (s.id.startsWith("q:"))
                "“${s.name}”\n${tr(ctx, R.string.b_cl_q_ask)}" else
                "${tr(ctx, R.string.b_cl_k_ask)}\n“${s.answer}”"
            actions.put(JSONObject().put("type", "guide_suggest").put("sid", s.id).put("title", title).put("detail", detail)
                .put("key", s.key).put("name", s.name).put("answer", s.answer).put("edit", s.edit))
        }
        // The time is only written when a card is actually made, so an empty check does not delay
        // the next one.
        sp(ctx).edit().putLong("call_learn_last_offer", System.currentTimeMillis()).apply()
        val card = Msg("assistant", tr(ctx, R.string.b_cl_offer), actions)
        onCard?.invoke(card) ?: Store(ctx).let { val s = it.messages(); s.add(card); it.saveMessages(s) }
        return list.size
    }

    /** 채팅 카드를 눌렀을 때. edit 이면 규칙 편집 화면을 열고, 아니면 규칙을 바꿔 저장·동기화한다.
     *  setRule 이 거절하면 그 이유를 돌려준다. */
    fun accept(ctx: Context, a: JSONObject): String {
        if (a.optBoolean("edit")) {
            ctx.startActivity(Intent(ctx, CallGuideActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("new_key", a.optString("key")).putExtra("new_name", a.optString("name")))
            return tr(ctx, R.string.b_cl_write)
        }
        val g0 = CallGuide.load(ctx)
        val (g1, why) = CallGuide.setRule(g0, a.optString("key"), a.optString("name"), a.optString("answer"))
        // On rejection nothing is saved or pushed.
        if (why != null) return why
        CallGuide.save(ctx, g1)
        // The guide is saved locally before the push.
        CallGuideSync.pushAsync(ctx)
        return tr(ctx, R.string.b_cl_changed, a.optString("name"))
    }
}
