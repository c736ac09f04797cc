/*
 * Builds the task-list screen: a request field at the top, and below it a list that draw rebuilds
 * from scratch on every resume, every edit of the field and every tap that changes state. With
 * text in the field, draw shows only matching items plus a send-as-is row. Otherwise it stacks
 * recent requests, feeds, the DoListData sections, the user's skills and the market. Item taps go
 * through plan, and requests end in go, which hands the text to the main screen and finishes.
 * Background work runs through bg, whose callback reaches the UI thread; the form wizard passes
 * its vals, open and show state between DoListFormStep and the form* helpers.
 */
package com.dalvodex.kimchi

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.dalvodex.kimchi.friends.Friends
import com.dalvodex.kimchi.friends.Market
import com.dalvodex.kimchi.friends.Skills
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * '해줘' 탭 — 할 수 있는 일 목록.
 *
 *  - 위: 부탁 칸(글을 치면 목록을 거르고, 보내면 그대로 채팅에 넘긴다).
 *  - 최근 부탁, 내 소식(관심 뉴스·유튜브 채널), DoListData 섹션들, 내 스킬, 스킬 마켓.
 *  - 항목을 누르면 plan → 빈칸 틀이 있으면 DoForms 마법사(바텀시트), 없으면 바로 채팅(do_ask).
 */
class DoListActivity : AppCompatActivity() {

    /**
     * True when Lang.code reports "ko". It is set once in onCreate and picks the language of every
     * label, and whether sections come from DoListData.SECTIONS or DoListData.localized.
     */
    var ko = true
    /** Market.list 캐시. null 이면 마켓을 연 상태에서 다음 draw 가 다시 받는다. */
    var market: List<JSONObject>? = null
    /**
     * Request field. Its trimmed text switches draw into search mode, and ask sends it as is.
     */
    lateinit var searchField: EditText
    lateinit var pageScroll: ScrollView
    private lateinit var list: LinearLayout
    /**
     * marketOpen becomes true once the browse line is tapped. marketLoading stops loadMarket from
     * starting a second fetch while one runs. marketError holds the message shown above the market
     * list after a failed load.
     */
    private var marketOpen = false
    private var marketLoading = false
    private var marketError: String? = null
    /**
     * Sections unfolded with 'More', keyed by their Korean name so the choice survives every later
     * redraw in this activity.
     */
    private val expanded = mutableSetOf<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ko = Lang.code(this) == "ko"
        val box = Ui.vbox(this).apply { setPadding(Ui.dp(this@DoListActivity, 18), Ui.dp(this@DoListActivity, 18), Ui.dp(this@DoListActivity, 18), Ui.dp(this@DoListActivity, 30)) }
        box.addView(Ui.text(this, getString(R.string.m_tab_dolist), 28f, Ui.c(this, R.color.ink), true))
        // The watcher redraws after every edit, so the list filters as the user types. The
        // keyboard send action and the arrow button both call ask.
        searchField = EditText(this).apply {
            hint = if (ko) "무엇을 해 드릴까요?" else "What can I do for you?"
            textSize = 16f
            setSingleLine()
            imeOptions = EditorInfo.IME_ACTION_SEND
            background = null
            setTextColor(Ui.c(this@DoListActivity, R.color.ink))
            setHintTextColor(Ui.c(this@DoListActivity, R.color.sub))
            setOnEditorActionListener { _, _, _ -> ask(); true }
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) { draw() }
            })
        }
        box.addView(Ui.hbox(this).apply {
            background = Ui.round(Ui.c(this@DoListActivity, R.color.card), Ui.dp(this@DoListActivity, 22))
            setPadding(Ui.dp(this@DoListActivity, 14), Ui.dp(this@DoListActivity, 4), Ui.dp(this@DoListActivity, 6), Ui.dp(this@DoListActivity, 4))
            addView(searchField, Ui.lp(0, -2, 1f))
            addView(Ui.iconBtn(this@DoListActivity, R.drawable.ic5_arrow_up_bold, if (ko) "보내기" else "Send", Ui.c(this@DoListActivity, R.color.brand), Color.WHITE) { ask() },
                Ui.lp(Ui.dp(this@DoListActivity, 40), Ui.dp(this@DoListActivity, 40)))
        }, Ui.lp(-1, -2).apply { topMargin = Ui.dp(this@DoListActivity, 14) })
        list = Ui.vbox(this)
        box.addView(list, Ui.lp(-1, -2))
        pageScroll = ScrollView(this).apply { addView(box) }
        setContentView(Tabs.page(this, pageScroll, 1))
    }

    /**
     * Redraws on each resume so recent requests, feeds and skills reflect anything changed on
     * other screens.
     */
    override fun onResume() {
        super.onResume()
        draw()
    }

    /** 부탁 칸의 글을 그대로 채팅에 넘긴다. */
    private fun ask() {
        val q = searchField.text.toString().trim()
        // Blank input is ignored. Otherwise the text is both the request and the label, with an
        // empty skill key.
        if (q.isNotEmpty()) go(q, "", q)
    }

    private fun sections(): List<DoListData.Section> = if (ko) DoListData.SECTIONS else DoListData.localized(this)

    private fun title(item: DoListData.Item) = if (ko) item.ko else item.en.ifBlank { item.ko }
    private fun sub(item: DoListData.Item) = if (ko) item.koSub else item.enSub.ifBlank { item.koSub }

    fun draw() {
        list.removeAllViews()
        val q = searchField.text.toString().trim()
        if (q.isNotEmpty()) {
            // 찾기 — 글이 들어간 항목만, 맨 끝에 '그대로 부탁하기'.
            val hits = sections().asSequence().flatMap(RecentRequestItems).filter { item ->
                listOf(item.ko, item.en, item.koAsk, item.enAsk, item.koSub, item.enSub).any { it.contains(q, ignoreCase = true) }
            }.distinct().toList()
            header(if (ko) "찾은 것" else "Results")
            val card = card()
            hits.forEach { card.addView(row(it)) }
            // The send-as-is row is always added last, even when there are no hits.
            card.addView(line("💬", if (ko) "‘$q’ 그대로 부탁하기" else "Ask “$q” as it is", "") { go(q, "", q) })
            list.addView(card, Ui.lp(-1, -2))
            return
        }
        recent()
        feeds()
        sections().forEach { sec ->
            val name = if (ko) sec.ko else sec.en.ifBlank { sec.ko }
            header(name)
            val card = card()
            val open = sec.ko in expanded
            // 긴 섹션은 6개만 보이고 '더 보기'로 편다.
            (if (open) sec.items else sec.items.take(6)).forEach { card.addView(row(it)) }
            // The 'More' line shows the hidden count; for example, 10 items show 6 plus 'More
            // (4)'. Tapping adds the section to expanded and redraws, and nothing removes it
            // afterwards.
            if (!open && sec.items.size > 6) card.addView(line("", if (ko) "더 보기 (${sec.items.size - 6})" else "More (${sec.items.size - 6})", "") {
                expanded += sec.ko; draw()
            })
            list.addView(card, Ui.lp(-1, -2))
        }
        skills()
        marketSection()
    }

    private fun header(t: String) {
        list.addView(Ui.text(this, t, 18f, Ui.c(this, R.color.ink), true),
            Ui.lp(-1, -2).apply { topMargin = Ui.dp(this@DoListActivity, 22); bottomMargin = Ui.dp(this@DoListActivity, 8) })
    }

    private fun card(): LinearLayout = Ui.vbox(this).apply {
        background = Ui.round(Ui.c(this@DoListActivity, R.color.card), Ui.dp(this@DoListActivity, 20))
        setPadding(Ui.dp(this@DoListActivity, 14), Ui.dp(this@DoListActivity, 4), Ui.dp(this@DoListActivity, 14), Ui.dp(this@DoListActivity, 4))
    }

    /** 한 줄: 이모지 · 제목(+아래 작은 글) · 꺾쇠. */
    private fun line(emoji: String, t: String, s: String, tap: (View) -> Unit): View = Ui.hbox(this).apply {
        // Shared row builder. contentDescription is the title, so accessibility services read it.
        // An empty emoji leaves out the icon column entirely.
        gravity = Gravity.CENTER_VERTICAL
        setPadding(0, Ui.dp(this@DoListActivity, 12), 0, Ui.dp(this@DoListActivity, 12))
        contentDescription = t
        if (emoji.isNotEmpty()) addView(Ui.text(this@DoListActivity, emoji, 20f), Ui.lp(Ui.dp(this@DoListActivity, 36), -2))
        addView(Ui.vbox(this@DoListActivity).apply {
            addView(Ui.text(this@DoListActivity, t, 16f, Ui.c(this@DoListActivity, R.color.ink), true).apply { maxLines = 2; ellipsize = TextUtils.TruncateAt.END })
            if (s.isNotBlank()) addView(Ui.text(this@DoListActivity, s, 13f, Ui.c(this@DoListActivity, R.color.sub)).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END })
        }, Ui.lp(0, -2, 1f))
        addView(Ui.icon(this@DoListActivity, R.drawable.ic5_caret_right, Ui.c(this@DoListActivity, R.color.sub)), Ui.lp(Ui.dp(this@DoListActivity, 16), Ui.dp(this@DoListActivity, 16)))
        setOnClickListener { tap(it) }
    }

    private fun row(item: DoListData.Item): View = line(item.emoji, title(item), sub(item)) {
        // Picks the request text in the current language, falling back to Korean when the English
        // text is blank, and sends it through plan.
        val ask = if (ko) item.koAsk else item.enAsk.ifBlank { item.koAsk }
        // 키가 비어 있으면 한국어 부탁 문장이 곧 DoForms 틀 키다.
        plan(item, ask, item.key.ifEmpty { item.koAsk })
    }

    // ── 최근 부탁 ──

    private fun recent() {
        // Reading stored messages may throw. In that case the list is empty and the section is
        // skipped.
        val msgs = runCatching { Store(this).messages() }.getOrDefault(mutableListOf())
        // Newest user messages first, de-duplicated on their trimmed first line, at most four. The
        // same request sent three times shows once.
        val mine = msgs.filter { it.role == "user" && it.text.isNotBlank() }
            .reversed().distinctBy { it.text.lines().first().trim() }.take(4)
        if (mine.isEmpty()) return
        // Matching always uses DoListData.SECTIONS, so requests made from either language can be
        // found.
        val items = DoListData.SECTIONS.asSequence().flatMap(RecentRequestItems).toList()
        header(if (ko) "최근 부탁" else "Recent")
        val card = card()
        mine.forEach { m ->
            val first = m.text.lines().first().trim()
            // 목록 항목에서 온 부탁이면 그 항목으로 다시 연다(마법사로 만든 부탁도 첫 줄이 항목 문장).
            val item = items.firstOrNull { it.koAsk == first || it.enAsk == first }
            // An unmatched request shows its first line with a clock icon. The tap handler
            // receives the item, which may be null, and the original message.
            card.addView(line(item?.emoji ?: "🕘", item?.let { title(it) } ?: first, "", RecentRequestTapHandler(item, this, m)))
        }
        list.addView(card, Ui.lp(-1, -2))
    }

    // ── 내 소식 ──

    private fun prefs(): SharedPreferences = getSharedPreferences("kimchi_prefs", Context.MODE_PRIVATE)

    /** 내 소식 목록(쉼표로 적어 둔 것). */
    fun feedList(key: String): List<String> =
        (prefs().getString(key, "") ?: "").split(",").map(TrimLine).filter(HasContent)

    /**
     * Two fixed feed rows. Each pairs an emoji, its preferences key and a prompt builder with a
     * label in the current language.
     */
    private fun feeds() {
        header(if (ko) "내 소식" else "My feeds")
        val card = card()
        listOf(
            Triple<String, String, (List<String>) -> String>("🗞️", "do_feed_news", MyFeedsSummaryPrompt) to (if (ko) "내 관심 뉴스" else "News on my topics"),
            Triple<String, String, (List<String>) -> String>("▶️", "do_feed_yt", MyFeedsVideoPrompt) to (if (ko) "좋아하는 채널 새 영상" else "New videos from my channels"),
        ).forEach { (t, name) ->
            val (emoji, key, prompt) = t
            // The saved entries double as the row's subtitle. With none saved, a set-up hint is
            // shown instead.
            val got = feedList(key)
            val r = line(emoji, name, if (got.isEmpty()) (if (ko) "눌러서 정하기" else "Tap to set up") else got.joinToString(", ")) {
                // 정한 게 없으면 먼저 적게 하고, '바로 보기'를 누르면 이어서 부탁한다.
                if (got.isEmpty()) feedEdit(key, name, FeedAskResultHandler(this, prompt, key, name))
                else go(prompt(got), "", name)
            }
            // A long press always opens the editor, even when feeds are already set;
            // FeedDrawHandler receives the button choice.
            r.setOnLongClickListener { feedEdit(key, name, FeedDrawHandler(this)); true }
            card.addView(r)
        }
        list.addView(card, Ui.lp(-1, -2))
    }

    /** 내 소식 고치기 — done(true)면 저장하고 바로 보기. */
    private fun feedEdit(key: String, name: String, done: (Boolean) -> Unit) {
        // The editor starts with the saved entries joined by ", ", and its hint depends on whether
        // the key is the video feed.
        val f = EditText(this).apply {
            setText(feedList(key).joinToString(", "))
            hint = if (key == "do_feed_yt") (if (ko) "예: 채널 이름, 쉼표로 나눠서" else "e.g. channel names, comma separated")
            else (if (ko) "예: AI, 부동산, 야구" else "e.g. AI, housing, baseball")
        }
        // Saving splits on commas and passes the entries through TrimLine and HasContent, the same
        // steps feedList applies. It then stores them joined with a bare comma.
        val save = { prefs().edit().putString(key, f.text.split(",").map(TrimLine).filter(HasContent).joinToString(",")).apply() }
        AlertDialog.Builder(this)
            .setTitle(name)
            .setView(Ui.vbox(this).also { it.setPadding(Ui.dp(this, 20), Ui.dp(this, 8), Ui.dp(this, 20), 0); it.addView(f) })
            .setPositiveButton(if (ko) "저장하고 보기" else "Save & show") { _, _ -> save(); done(true) }
            .setNeutralButton(if (ko) "저장" else "Save") { _, _ -> save(); done(false) }
            .setNegativeButton(getString(R.string.b_cancel), null)
            .show()
    }

    // ── 내 스킬 ──

    private fun skills() {
        // Lists Skills.all in the order given by Skills.rank. The section is skipped when that is
        // empty.
        val mine = Skills.rank(Skills.all(this))
        if (mine.isEmpty()) return
        header(if (ko) "내 스킬" else "My skills")
        val card = card()
        mine.forEach { o ->
            val name = o.optString("name")
            val r = line(o.optString("emoji").ifBlank { "🧩" }, name,
                (if (ko) "점수 ${Skills.score(o)}점 · ${o.optInt("uses")}번" else "Score ${Skills.score(o)} · used ${o.optInt("uses")}") +
                    (if (o.optString("mid").isNotEmpty()) (if (ko) " · 마켓에 올림" else " · on market") else "")) { skillSheet(o) }
            card.addView(r)
        }
        list.addView(card, Ui.lp(-1, -2))
    }

    /**
     * Wraps a saved skill as a list item so plan can handle it like any other. ask falls back to
     * the name; name, desc and ask are each passed twice, and the name again last.
     */
    private fun skillItem(o: JSONObject): DoListData.Item {
        val name = o.optString("name")
        val ask = o.optString("ask").ifBlank { name }
        return DoListData.Item(o.optString("emoji").ifBlank { "🧩" }, name, name, o.optString("desc"), o.optString("desc"), ask, ask, name)
    }

    /**
     * Puts a padded box in a scroll view and installs it as the dialog content. Callers add their
     * views to the returned box.
     */
    private fun sheetBox(dlg: BottomSheetDialog): LinearLayout {
        val box = Ui.vbox(this).apply { setPadding(Ui.dp(this@DoListActivity, 20), Ui.dp(this@DoListActivity, 20), Ui.dp(this@DoListActivity, 20), Ui.dp(this@DoListActivity, 28)) }
        dlg.setContentView(ScrollView(this).apply { addView(box); background = Ui.sheetBg(this@DoListActivity) })
        return box
    }

    private fun sheetHead(box: LinearLayout, emoji: String, name: String, desc: String, steps: String) {
        box.addView(Ui.text(this, "$emoji $name", 22f, Ui.c(this, R.color.ink), true))
        if (desc.isNotBlank()) box.addView(Ui.text(this, desc, 15f, Ui.c(this, R.color.sub)), Ui.lp(-1, -2).apply { topMargin = Ui.dp(this@DoListActivity, 6) })
        // Shows up to six step lines numbered from 1, after dropping the lines that start with
        // '부탁:'.
        Skills.stepLines(steps).filterNot { it.startsWith("부탁:") }.take(6).forEachIndexed { i, s ->
            box.addView(Ui.text(this, "${i + 1}. $s", 14f, Ui.c(this, R.color.ink)), Ui.lp(-1, -2).apply { topMargin = Ui.dp(this@DoListActivity, 4) })
        }
    }

    private fun sheetButton(box: LinearLayout, label: String, main: Boolean, tap: () -> Unit) {
        box.addView(Ui.pill(this, label, Ui.c(this, if (main) R.color.brand else R.color.soft), if (main) Color.WHITE else Ui.c(this, R.color.ink)) { tap() },
            Ui.lp(-1, -2).apply { topMargin = Ui.dp(this@DoListActivity, 10) })
    }

    /** 내 스킬 하나: 해줘 · 마켓에 올리기(고치기)/내리기 · 받은 스킬 평가. */
    private fun skillSheet(o: JSONObject) {
        val name = o.optString("name")
        // up is true when the skill has a market id. It turns the publish button into an update
        // button and adds the remove button.
        val up = o.optString("mid").isNotEmpty()
        val dlg = BottomSheetDialog(this)
        val box = sheetBox(dlg)
        sheetHead(box, o.optString("emoji").ifBlank { "🧩" }, name, o.optString("desc"), o.optString("steps"))
        sheetButton(box, if (ko) "해줘" else "Run", true) {
            dlg.dismiss()
            val item = skillItem(o)
            plan(item, item.koAsk, name)
        }
        sheetButton(box, if (up) (if (ko) "마켓 글 고치기" else "Update on market") else (if (ko) "마켓에 올리기" else "Publish to market"), false) {
            // When up, publishes through bg, then clears market, redraws and dismisses. Otherwise it
            // dismisses first, then calls publishAsk, which toasts when done.
            if (up) bg({ Market.publish(this, name) }, { _ -> market = null; draw(); dlg.dismiss() }) else { dlg.dismiss(); publishAsk(name) { toast(getString(R.string.market_published)) } }
        }
        if (up) sheetButton(box, if (ko) "마켓에서 내리기" else "Remove from market", false) {
            // Removal runs SkillRemoveAction on the worker thread; SkillRemoveResultHandler gets
            // the dialog for the result.
            bg(SkillRemoveAction(this, name), SkillRemoveResultHandler(dlg, this))
        }
        // 마켓에서 받은 스킬만 평가를 보낼 수 있다.
        if (o.optString("from") == "마켓" && up) box.addView(Ui.hbox(this).apply {
            addView(Ui.pill(this@DoListActivity, "👍", Ui.c(this@DoListActivity, R.color.soft), Ui.c(this@DoListActivity, R.color.ink)) {
                bg(MarketSkillRate(this@DoListActivity, name, true), MarketRateDone(dlg, this@DoListActivity))
            }, Ui.lp(0, -2, 1f))
            addView(Ui.pill(this@DoListActivity, "👎", Ui.c(this@DoListActivity, R.color.soft), Ui.c(this@DoListActivity, R.color.ink)) {
                bg(MarketSkillRate(this@DoListActivity, name, false), MarketRateDone(dlg, this@DoListActivity))
            }, Ui.lp(0, -2, 1f).apply { marginStart = Ui.dp(this@DoListActivity, 8) })
        }, Ui.lp(-1, -2).apply { topMargin = Ui.dp(this@DoListActivity, 10) })
        dlg.show()
    }

    /** 올리기 전 확인 — 올리면 [done]. */
    fun publishAsk(name: String, done: () -> Unit) {
        // Nothing is published until the user confirms. Then PublishAction runs through bg, and
        // done is handed to PublishResultHandler.
        AlertDialog.Builder(this)
            .setTitle(name)
            .setMessage(if (ko) "‘$name’ 스킬을 마켓에 올릴까요?\n부탁 줄과 주소 뒤 값, 긴 숫자는 지우고 올려요."
                else "Publish ‘$name’ to the market?\nRequest lines, URL parameters and long numbers are removed first.")
            .setPositiveButton(if (ko) "올리기" else "Publish") { _, _ -> bg(PublishAction(this, name), PublishResultHandler(this, done)) }
            .setNegativeButton(getString(R.string.b_cancel), null)
            .show()
    }

    // ── 스킬 마켓 ──

    private fun marketSection() {
        header(if (ko) "스킬 마켓" else "Skill market")
        val card = card()
        val m = market
        // Three states. Closed shows a browse line. Open with no cached list shows a loading line
        // and starts loadMarket, whose callback redraws. Otherwise it shows any error, an empty
        // notice when there is nothing and no error, and at most 20 skills.
        when {
            !marketOpen -> card.addView(line("🛒", if (ko) "다른 사람이 올린 스킬 보기" else "Browse skills others shared", "") {
                marketOpen = true; draw()
            })
            m == null -> {
                card.addView(line("⏳", if (ko) "불러오는 중…" else "Loading…", "") {})
                loadMarket()
            }
            else -> {
                // Tapping the error clears it and the cache, and with marketOpen still true the
                // redraw starts a new load.
                marketError?.let { card.addView(line("⚠️", it, "") { marketError = null; market = null; draw() }) }
                if (m.isEmpty() && marketError == null) card.addView(line("🫙", if (ko) "아직 올라온 스킬이 없어요" else "No skills shared yet", "") {})
                m.take(20).forEach { o ->
                    card.addView(line(o.optString("emoji").ifBlank { "🧩" }, o.optString("name"),
                        o.optString("desc").ifBlank { "👍 ${o.optInt("good")}" }) { marketSheet(o) })
                }
            }
        }
        // 내 스킬 중 아직 안 올린 것을 골라 올린다.
        val own = Skills.all(this)
        // Only skills without a market id are offered. Picking a name confirms through publishAsk,
        // with SkillDrawAction as its done.
        val mine = (0 until own.length()).map { own.getJSONObject(it) }.filter { it.optString("mid").isEmpty() }
        if (mine.isNotEmpty()) card.addView(line("⬆️", if (ko) "내 스킬 올리기" else "Share one of my skills", "") {
            val names = mine.map { it.optString("name") }
            AlertDialog.Builder(this).setItems(names.toTypedArray()) { _, w -> publishAsk(names[w], SkillDrawAction(this)) }.show()
        })
        list.addView(card, Ui.lp(-1, -2))
    }

    private fun loadMarket() {
        // draw calls this each time it finds the cache null, so the flag keeps repeated draws from
        // starting parallel fetches.
        if (marketLoading) return
        marketLoading = true
        // got starts as an empty list and is handed to MarketSectionLoader. The callback stores
        // whatever got holds, so after a failed fill market is still non-null, and draw shows the
        // error instead of loading again.
        val got = Ref.ObjectRef<List<JSONObject>>()
        got.element = emptyList()
        bg(MarketSectionLoader(got, this)) { e ->
            marketLoading = false
            // On failure, ': message' is appended only when the exception carries a message. On
            // success the error is cleared to null.
            marketError = e?.let { (if (ko) "마켓에 연결하지 못했어요" else "Couldn't reach the market") + (it.message?.let { s -> ": $s" } ?: "") }
            market = got.element
            draw()
        }
    }

    /** 마켓 스킬 하나: 내 스킬로 받기 · 신고. */
    private fun marketSheet(o: JSONObject) {
        val dlg = BottomSheetDialog(this)
        val box = sheetBox(dlg)
        sheetHead(box, o.optString("emoji").ifBlank { "🧩" }, o.optString("name"), o.optString("desc"), o.optString("steps"))
        // Both buttons run their action through bg, and a result handler that holds the dialog
        // reacts to the result.
        sheetButton(box, if (ko) "내 스킬로 받기" else "Add to my skills", true) { bg(MarketTakeAction(this, o), MarketTakeResultHandler(dlg, this)) }
        sheetButton(box, if (ko) "신고" else "Report", false) { bg(MarketReportAction(this, o), MarketReportResultHandler(dlg, this, o)) }
        dlg.show()
    }

    // ── 공용 ──

    fun toast(s: String) {
        Toast.makeText(this, s, Toast.LENGTH_SHORT).show()
    }

    /** work 는 작업 스레드에서, done 은 화면 스레드에서(실패하면 그 예외와 함께). */
    fun bg(work: () -> Unit, done: (Throwable?) -> Unit) {
        // Starts a new thread for each call. Any Throwable from work is caught and passed to done;
        // success passes null. done is posted to the UI thread and skipped if the activity was
        // destroyed meanwhile, so callbacks may touch views.
        Thread {
            val e = try { work(); null } catch (t: Throwable) { t }
            runOnUiThread { if (!isDestroyed) done(e) }
        }.start()
    }

    /** 한 항목을 어떻게 할지 — 저장한 스킬이면 그 방법을 붙여 보낸다(PlanAction). */
    fun plan(item: DoListData.Item, ask: String, key: String) {
        // Skills.use is called, and its result attached, only when Skills.byName returns a skill
        // whose name equals key exactly. Otherwise detail is empty and PlanAction gets the rest.
        val detail = if (Skills.byName(this, key)?.optString("name") == key) Skills.use(this, key) else ""
        PlanAction(detail, this, ask, key, item)()
    }

    /** 부탁을 채팅 화면에 넘기고 이 화면은 닫는다. key 는 do_skill 로 함께 간다. */
    fun go(text: String, key: String, label: String, formed: Boolean = false) {
        // CLEAR_TOP with SINGLE_TOP brings back an existing main screen instead of stacking a new
        // one. The request rides as do_ask, and do_skill is added only for a non-empty key.
        val i = Trusted.main(this).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtra("do_ask", text)
        if (key.isNotEmpty()) i.putExtra("do_skill", key)
        startActivity(i)
        finish()
    }

    // ── 빈칸 마법사(DoForms) ──

    /** 빈칸을 하나씩 묻는 바텀시트. 기억해 둔 답과 기본값을 먼저 채워 둔다. */
    fun form(item: DoListData.Item, key: String) {
        val all = DoForms.slots(key)
        val ask = item.koAsk
        val prefs = prefs()
        val vals = LinkedHashMap<DoForms.Slot, String>()
        // vals is filled in slot order with what DoForms.preset returns from the request and the
        // last saved answer. Slots for which it returns null start empty.
        all.forEach { s -> DoForms.preset(ask, s, formLast(prefs, s))?.let { vals[s] = it } }
        val open = LinkedHashSet<DoForms.Slot>()
        val dialog = BottomSheetDialog(this)
        val layout = Ui.vbox(this).apply { setPadding(Ui.dp(this@DoListActivity, 20), Ui.dp(this@DoListActivity, 16), Ui.dp(this@DoListActivity, 20), Ui.dp(this@DoListActivity, 28)) }
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // The friends list is read lazily, only when a step asks for it. formPeople turns a
        // failure into an empty list.
        val people = lazy { Friends.list(this).map { it.label } }
        val step = DoListFormStep(dialog, layout, all.size, all, this, ask, vals, imm, item, open, prefs, people, "", key)
        // The step object is also its own show callback, so its buttons can redraw any step index
        // by calling it.
        step.show = step
        dialog.setContentView(ScrollView(this).apply { addView(layout); background = Ui.sheetBg(this@DoListActivity) })
        // The first slot is drawn before the dialog is shown.
        step(0)
        dialog.show()
    }

    /**
     * The question text is the slot key itself, with a localized suffix for optional slots.
     */
    fun question(slot: DoForms.Slot): String = slot.key + if (slot.optional) (if (ko) " (선택)" else " (optional)") else ""

    /** 이 칸에 지난번에 적은 답(DoListFormStep 이 do_last_<key> 로 남긴 것). */
    fun formLast(prefs: SharedPreferences, slot: DoForms.Slot): String = prefs.getString("do_last_${slot.key}", "") ?: ""

    fun formPeople(p: Lazy<List<String>>): List<String> = runCatching { p.value }.getOrDefault(emptyList())

    /**
     * Choice chip. The selected chip is bold, tinted soft and framed by a 2dp brand border; others
     * get a 1dp line border on the card colour.
     */
    fun formChoice(label: String, on: Boolean): View = Ui.text(this, label, 16f, Ui.c(this, R.color.ink), on).apply {
        background = Ui.round(Ui.c(this@DoListActivity, if (on) R.color.soft else R.color.card), Ui.dp(this@DoListActivity, 14),
            Ui.c(this@DoListActivity, if (on) R.color.brand else R.color.line), Ui.dp(this@DoListActivity, if (on) 2 else 1))
        setPadding(Ui.dp(this@DoListActivity, 16), Ui.dp(this@DoListActivity, 14), Ui.dp(this@DoListActivity, 16), Ui.dp(this@DoListActivity, 14))
    }

    /** 답을 적고 다음 칸으로(마지막 칸 다음은 확인 쪽). */
    fun formPick(vals: LinkedHashMap<DoForms.Slot, String>, open: LinkedHashSet<DoForms.Slot>, show: (Int) -> Unit,
                 all: List<DoForms.Slot>, summary: Int, slot: DoForms.Slot, value: String) {
        // Stores the answer, marks the slot as no longer being written, and moves on. The next
        // index is capped at summary, the review step: with three slots summary is 3, and
        // answering index 2 shows 3. A slot missing from all jumps straight to review.
        vals[slot] = value
        open.remove(slot)
        val i = all.indexOf(slot)
        show(if (i < 0) summary else minOf(i + 1, summary))
    }

    /** '직접 적기' — 뒤로 단추 위에 글 칸을 연다. */
    fun formWrite(layout: LinearLayout, a: DoListActivity, vals: LinkedHashMap<DoForms.Slot, String>, item: DoListData.Item,
                  summary: Int, open: LinkedHashSet<DoForms.Slot>, ask: String, imm: InputMethodManager, show: (Int) -> Unit,
                  all: List<DoForms.Slot>, slot: DoForms.Slot, step: Int) {
        // Only one write row may exist. A second tap refocuses the first child of the existing row
        // and returns without adding another.
        layout.findViewWithTag<View>("write")?.let { (it as? LinearLayout)?.getChildAt(0)?.requestFocus(); return }
        open.add(slot)
        val field = EditText(a).apply {
            setText(vals[slot].orEmpty())
            hint = slot.hint.ifBlank { if (a.ko) "${slot.key} 적기" else slot.key }
            textSize = 17f
            setSingleLine()
            imeOptions = EditorInfo.IME_ACTION_DONE
            if (slot.kind == "count" || DoForms.numeric(slot.key)) inputType = InputType.TYPE_CLASS_NUMBER
        }
        // The show callback is carried in a Ref holder for the click listener, which calls
        // formPick through handleSlotClick.
        val ref = Ref.ObjectRef<(Int) -> Unit>()
        ref.element = show
        val pick = DoListActivitySlotClickListener(field, slot, a, imm, vals, open, ref, all, summary)
        field.setOnEditorActionListener { v, _, _ -> pick.onClick(v); true }
        val row = Ui.hbox(a).apply {
            tag = "write"
            addView(field, Ui.lp(0, -2, 1f))
            addView(Ui.pill(a, if (a.ko) "확인" else "OK", Ui.c(a, R.color.brand), Color.WHITE) { pick.onClick(it) }, Ui.lp(-2, -2).apply { marginStart = Ui.dp(a, 8) })
        }
        // The row is inserted above the last child, the back control in the comment above; on an
        // empty layout, index 0 is used.
        layout.addView(row, maxOf(0, layout.childCount - 1), Ui.lp(-1, -2).apply { topMargin = Ui.dp(a, 8) })
        field.requestFocus()
        // Showing the keyboard is posted so it runs after the field is laid out and focused.
        field.post { imm.showSoftInput(field, 0) }
    }

    /** 뒤로 — 첫 칸에서는 닫기. */
    fun formBack(summary: Int, open: LinkedHashSet<DoForms.Slot>, dialog: BottomSheetDialog, show: (Int) -> Unit, step: Int): View =
        Ui.text(this, if (step <= 0) (if (ko) "닫기" else "Close") else (if (ko) "← 이전" else "← Back"), 15f, Ui.c(this, R.color.sub), true).apply {
            gravity = Gravity.CENTER
            setPadding(0, Ui.dp(this@DoListActivity, 14), 0, Ui.dp(this@DoListActivity, 6))
            layoutParams = Ui.lp(-1, -2).apply { topMargin = Ui.dp(this@DoListActivity, 6) }
            // Any open write field is discarded. Step 0 closes the sheet; otherwise it goes back
            // one, with any step past the last counted as summary. For example, summary 3 on
            // review goes to step 2.
            setOnClickListener {
                open.clear()
                if (step <= 0) dialog.dismiss() else show(minOf(step, summary) - 1)
            }
        }

    companion object {
        /** 마법사 머리: 항목 이름과 몇 번째 칸인지. 그리기 전에 layout 을 비운다. */
        fun formHeader(layout: LinearLayout, a: DoListActivity, item: DoListData.Item, summary: Int, open: LinkedHashSet<DoForms.Slot>, step: Int) {
            layout.removeAllViews()
            layout.addView(Ui.hbox(a).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(Ui.text(a, "${item.emoji} ${item.ko}", 15f, Ui.c(a, R.color.sub), true), Ui.lp(0, -2, 1f))
                // The counter reads step+1/summary, or a review label once step reaches summary.
                addView(Ui.text(a, if (step < summary) "${step + 1}/$summary" else (if (a.ko) "확인" else "Review"), 14f, Ui.c(a, R.color.brand), true))
            }, Ui.lp(-1, -2))
            // 칸마다 한 마디씩 — 지난 칸과 지금 칸은 강조색.
            layout.addView(Ui.hbox(a).apply {
                // One bar per slot. Bars up to and including step take the brand colour, so all of
                // them are lit on the review step.
                for (k in 0 until summary) addView(View(a).apply {
                    background = Ui.round(Ui.c(a, if (k <= step) R.color.brand else R.color.line), Ui.dp(a, 2))
                }, Ui.lp(0, Ui.dp(a, 4), 1f).apply { if (k > 0) marginStart = Ui.dp(a, 4) })
            }, Ui.lp(-1, -2).apply { topMargin = Ui.dp(a, 8); bottomMargin = Ui.dp(a, 16) })
        }
    }
}

/** 직접 적은 답을 확인했을 때(DoListActivitySlotClickListener) — 키보드를 내리고 답을 적은 뒤 다음 칸으로. */
@Suppress("UNCHECKED_CAST")
fun handleSlotClick(text: EditText, slot: DoForms.Slot, a: DoListActivity, imm: InputMethodManager, map: LinkedHashMap<*, *>,
                    set: LinkedHashSet<*>, ref: Ref.ObjectRef<*>, list: List<*>, index: Int, v: View?) {
    // The keyboard is hidden before formPick moves to the next step.
    imm.hideSoftInputFromWindow(text.windowToken, 0)
    // Casts the star-projected arguments back to the form types, trims the typed answer, and
    // passes index as formPick's summary.
    a.formPick(map as LinkedHashMap<DoForms.Slot, String>, set as LinkedHashSet<DoForms.Slot>, ref.element as (Int) -> Unit,
        list as List<DoForms.Slot>, index, slot, text.text.toString().trim())
}
