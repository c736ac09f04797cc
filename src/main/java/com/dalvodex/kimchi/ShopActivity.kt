/*
 * Shows a shop's booking ledger in one activity and redraws the whole screen from the stored
 * profile whenever something changes. paint() empties the scrolling box and the field map, reads
 * Shop.profile once, and uses tab to choose one of three panes: bookings, receive settings or shop
 * info. Actions that change data, such as switching tabs, flipping toggles, picking a preset,
 * confirming, cancelling or adding a booking, write through Shop and then call paint() again.
 * Between redraws the activity keeps only tab, week, day, group and the info pane's text inputs.
 * Text inputs exist only on the info pane, so save() must copy them into the profile before
 * anything clears them. Bottom sheets and dialogs for booking details, manual entry and
 * conversation history are built on demand and repaint the screen when they change a booking.
 */
package com.dalvodex.kimchi

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.bottomsheet.BottomSheetDialog
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.jvm.internal.Ref

// 예약 모드 — 전화·문자로 오는 예약을 적어 두는 장부.
// 화면은 세 칸으로 나뉜다. 예약 / 받기 설정 / 가게 정보.
class ShopActivity : AppCompatActivity() {

  /**
   * Root vertical container inside the ScrollView. paint() removes all its children and rebuilds
   * them, and card(), head() and line() append to it in call order.
   */
  private lateinit var box: LinearLayout
  /**
   * Maps profile keys to their input boxes. field() fills it, paint() clears it, and save() reads
   * it. It is empty on every pane except shop info, which makes save() a no-op on the other panes.
   */
  private val fields = HashMap<String, EditText>()
  private var tab = -1   // 처음 그릴 때 정한다 — 가게 이름이 비었으면 가게 정보부터 띄운다
  private var resumedOnce = false   // onResume 이 onCreate 직후 한 번 더 불러도 다시 그리지 않게
  private var group: String? = null   // 가게 정보에서 고른 업종 그룹 — 저장하지 않고 화면에만 쓴다
  private var week = 0   // 예약 탭에서 몇 주 뒤를 보는지 (0 = 이번 주)
  internal var day = ""   // 일정표에서 고른 날 — 비워 두면 오늘부터 본다
  /**
   * Weekday names with Sunday at index 0, indexed by Shop.weekday. A closed day is found by a
   * substring test against the profile's "closed" text, so "일, 월" marks both Sunday and Monday as
   * closed.
   */
  private val WD = listOf("일", "월", "화", "수", "목", "금", "토")

  /**
   * The content box sits inside a ScrollView that Tabs.page wraps, and the first paint() both
   * builds the screen and picks the starting tab.
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val scroll = ScrollView(this).apply { setBackgroundColor(Ui.c(this@ShopActivity, R.color.bg)) }
    box = Ui.vbox(this).apply { setPadding(Ui.dp(this@ShopActivity, 18), Ui.dp(this@ShopActivity, 18), Ui.dp(this@ShopActivity, 18), Ui.dp(this@ShopActivity, 40)) }
    scroll.addView(box)
    setContentView(Tabs.page(this, scroll, 9))
    paint()
  }

  /**
   * Appends a rounded card to the end of box with a top margin and returns it so the caller can
   * fill it. Cards therefore appear in the order they are created.
   */
  private fun card(): LinearLayout {
    val c = Ui.vbox(this).apply {
      background = Ui.round(Ui.c(this@ShopActivity, R.color.card), Ui.dp(this@ShopActivity, 20))
      setPadding(Ui.dp(this@ShopActivity, 16), Ui.dp(this@ShopActivity, 14), Ui.dp(this@ShopActivity, 16), Ui.dp(this@ShopActivity, 14))
    }
    box.addView(c, Ui.lp(-1, -2).apply { topMargin = Ui.dp(this@ShopActivity, 12) })
    return c
  }

  /**
   * Adds a small bold section title straight into box, outside any card, with a wider top gap than
   * a card has.
   */
  private fun head(t: String) {
    box.addView(Ui.text(this, t, 13f, Ui.c(this, R.color.sub), true),
      Ui.lp(-1, -2).apply { topMargin = Ui.dp(this@ShopActivity, 22) })
  }

  /**
   * Adds a label and an input to the given card and registers the input under key so save() can
   * read it back. When lines is above 1 the input becomes multi-line and top-aligned and number is
   * ignored. Otherwise it is single-line, and numeric when number is true.
   */
  private fun field(card: LinearLayout, key: String, label: String, value: String, hint: String, lines: Int = 1, number: Boolean = false) {
    card.addView(Ui.text(this, label, 12f, Ui.c(this, R.color.sub)),
      Ui.lp(-1, -2).apply { topMargin = Ui.dp(this@ShopActivity, 8) })
    val f = EditText(this).apply {
      setText(value); setHint(hint)
      typeface = Ui.regular(this@ShopActivity); textSize = 15f
      setTextColor(Ui.c(this@ShopActivity, R.color.ink))
      setHintTextColor(Ui.c(this@ShopActivity, R.color.sub))
      background = Ui.round(Ui.c(this@ShopActivity, R.color.soft), Ui.dp(this@ShopActivity, 12))
      setPadding(Ui.dp(this@ShopActivity, 12), Ui.dp(this@ShopActivity, 9), Ui.dp(this@ShopActivity, 12), Ui.dp(this@ShopActivity, 9))
      if (lines > 1) { minLines = lines; gravity = Gravity.TOP; inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE }
      else { setSingleLine(); if (number) inputType = InputType.TYPE_CLASS_NUMBER }
    }
    // A repeated key replaces the earlier entry, so only the last input drawn for a key is saved.
    fields[key] = f
    card.addView(f, Ui.lp(-1, -2).apply { topMargin = Ui.dp(this@ShopActivity, 4) })
  }

  /**
   * Rebuilds the whole screen: header, tab bar, then the current pane. Callers should call save()
   * first when the info pane's edits must survive, because this clears fields.
   */
  internal fun paint() {
    // Clearing fields here keeps save() from reading inputs that are no longer on screen.
    box.removeAllViews(); fields.clear()
    // The profile is read once per paint and passed down to the pane painters, so a pane sees the
    // values as they were at the start of the redraw.
    val p = Shop.profile(this)
    // 첫 진입 — 가게 이름이 비었으면 가게 정보, 예약 모드가 꺼져 있으면 받기 설정, 아니면 예약.
    if (tab < 0) tab = if (p.optString("name").isBlank()) 2 else if (!p.optBoolean("on")) 1 else 0

    // 머리 — 제목 하나와, 지금 예약을 받고 있는지 한 눈에 보이는 표.
    val head = Ui.hbox(this).apply { gravity = Gravity.CENTER_VERTICAL }
    head.addView(Ui.text(this, "예약 모드", 26f, Ui.c(this, R.color.ink), true), Ui.lp(0, -2, 1f))
    // The status badge shows only the master "on" flag. The sms and call switches on the receive
    // pane do not change it.
    val on = p.optBoolean("on")
    head.addView(Ui.text(this, if (on) "받는 중" else "꺼짐", 13f,
      if (on) 0xFFFFFFFF.toInt() else Ui.c(this, R.color.sub), true).apply {
      background = Ui.round(Ui.c(this@ShopActivity, if (on) R.color.brand else R.color.soft), Ui.dp(this@ShopActivity, 14))
      setPadding(Ui.dp(this@ShopActivity, 12), Ui.dp(this@ShopActivity, 6), Ui.dp(this@ShopActivity, 12), Ui.dp(this@ShopActivity, 6))
    })
    box.addView(head)

    // 탭 줄 — 다른 칸으로 가기 전에 지금 칸의 입력을 저장한다.
    val tabs = Ui.hbox(this).apply {
      background = Ui.round(Ui.c(this@ShopActivity, R.color.card), Ui.dp(this@ShopActivity, 22))
      setPadding(Ui.dp(this@ShopActivity, 4), Ui.dp(this@ShopActivity, 4), Ui.dp(this@ShopActivity, 4), Ui.dp(this@ShopActivity, 4))
    }
    // The tab index is the position in this list, matching the 0/1/2 branch at the end of paint().
    listOf("예약", "받기 설정", "가게 정보").forEachIndexed { i, name ->
      val t = Ui.text(this, name, 15f, Ui.c(this, if (i == tab) R.color.ink else R.color.sub), true).apply {
        gravity = Gravity.CENTER
        if (i == tab) background = Ui.round(Ui.c(this@ShopActivity, R.color.soft), Ui.dp(this@ShopActivity, 18))
        contentDescription = name
        // save() runs before tab changes, because paint() will drop the info pane's inputs.
        // Tapping the current tab does nothing.
        setOnClickListener { if (tab != i) { save(); tab = i; paint() } }
      }
      tabs.addView(t, Ui.lp(0, Ui.dp(this, 40), 1f))
    }
    box.addView(tabs, Ui.lp(-1, -2).apply { topMargin = Ui.dp(this@ShopActivity, 14) })

    // Any value other than 0 or 1 falls through to the info pane.
    when (tab) { 0 -> paintBookings(p); 1 -> paintReceive(p); else -> paintInfo(p) }
  }

  // 예약이 들어온 길 — 전화 · 직접 · 문자.
  private fun source(b: JSONObject) = when (b.optString("note")) {
    "전화" -> "📞 전화"
    "직접" -> "✍️ 직접"
    else -> "💬 문자"
  }

  /**
   * Falls back to the last four characters of the number when the name is blank, so a number
   * ending in 5678 gives "손님 5678", and an empty number leaves only "손님 ".
   */
  private fun who(b: JSONObject): String =
    b.optString("name").ifBlank { "손님 " + b.optString("number").takeLast(4) }

  // 주 넘기기 둥근 버튼 — 못 누를 때는 흐리게 두고 눌리지도 않는다.
  private fun arrow(icon: Int, desc: String, enabled: Boolean, go: () -> Unit): ImageView =
    Ui.icon(this, icon, Ui.c(this, if (enabled) R.color.ink else R.color.line)).apply {
      contentDescription = desc
      setPadding(Ui.dp(this@ShopActivity, 9), Ui.dp(this@ShopActivity, 9),
                 Ui.dp(this@ShopActivity, 9), Ui.dp(this@ShopActivity, 9))
      background = Ui.round(Ui.c(this@ShopActivity, R.color.card), Ui.dp(this@ShopActivity, 18))
      // A disabled arrow gets no click listener at all, and only its tint changes.
      if (enabled) setOnClickListener { go() }
    }

  /**
   * Builds one booking card: a coloured bar (brand for "req", ok otherwise), the guest and party
   * size, the time range and menu, and a source badge. Tapping it opens detail().
   */
  private fun block(p: JSONObject, b: JSONObject): View {
    // Only status "req" counts as pending. paintBookings passes in just "ok" and "req", so every
    // other card is drawn as confirmed.
    val pending = b.optString("status") == "req"
    val color = Ui.c(this, if (pending) R.color.brand else R.color.ok)
    return Ui.hbox(this).apply {
      gravity = Gravity.CENTER_VERTICAL
      background = Ui.round(Ui.c(this@ShopActivity, R.color.card), Ui.dp(this@ShopActivity, 16))
      setPadding(0, 0, Ui.dp(this@ShopActivity, 12), 0)
      // The accessibility text joins Shop.line, the source and the pending mark, so a screen
      // reader gets the same facts the visible lines show.
      contentDescription = Shop.line(b) + " · " + source(b) + if (pending) " · 확정 전" else ""
      setOnClickListener { detail(b) }
      addView(View(this@ShopActivity).apply { background = Ui.round(color, Ui.dp(this@ShopActivity, 3)) },
        Ui.lp(Ui.dp(this@ShopActivity, 5), Ui.dp(this@ShopActivity, 44)).apply {
          marginStart = Ui.dp(this@ShopActivity, 8)
          marginEnd = Ui.dp(this@ShopActivity, 12)
        })
      addView(Ui.vbox(this@ShopActivity).apply {
        setPadding(0, Ui.dp(this@ShopActivity, 10), 0, Ui.dp(this@ShopActivity, 10))
        // The party size appears only when people is above 1. A missing value reads as 0 and is
        // hidden.
        addView(Ui.text(this@ShopActivity, who(b) + if (b.optInt("people") > 1) " · ${b.optInt("people")}명" else "",
          16f, Ui.c(this@ShopActivity, R.color.ink), true))
        // The end time is Shop.hm of the start minutes plus Shop.duration for the menu. An
        // unreadable start counts as 0, so that card shows a range starting from whatever the raw
        // time string is.
        addView(Ui.text(this@ShopActivity,
          b.optString("time") + "–" + Shop.hm((Shop.mins(b.optString("time")) ?: 0) +
            Shop.duration(p, b.optString("menu"))) +
            b.optString("menu").takeIf { it.isNotBlank() }?.let { " · $it" }.orEmpty() +
            if (pending) " · 확정 전" else "",
          13f, Ui.c(this@ShopActivity, if (pending) R.color.brand else R.color.sub)),
          Ui.lp(-2, -2).apply { topMargin = Ui.dp(this@ShopActivity, 2) })
      }, Ui.lp(0, -2, 1f))
      addView(Ui.text(this@ShopActivity, source(b), 12f, Ui.c(this@ShopActivity, R.color.sub), true).apply {
        background = Ui.round(Ui.c(this@ShopActivity, R.color.soft), Ui.dp(this@ShopActivity, 12))
        setPadding(Ui.dp(this@ShopActivity, 9), Ui.dp(this@ShopActivity, 5), Ui.dp(this@ShopActivity, 9), Ui.dp(this@ShopActivity, 5))
      })
    }
  }

  /**
   * Puts a right-aligned time label of fixed width to the left of content, so that all rows line
   * up in one column. An empty time keeps the column but leaves it blank.
   */
  private fun line(time: String, content: View): Unit {
    val row = Ui.hbox(this).apply {
      gravity = Gravity.CENTER_VERTICAL
      addView(Ui.text(this@ShopActivity, time, 13f, Ui.c(this@ShopActivity, R.color.sub)).apply {
        gravity = Gravity.END
      }, Ui.lp(Ui.dp(this@ShopActivity, 46), -2).apply { marginEnd = Ui.dp(this@ShopActivity, 10) })
      addView(content, Ui.lp(0, -2, 1f))
    }
    box.addView(row, Ui.lp(-1, -2).apply { topMargin = Ui.dp(this@ShopActivity, 6) })
  }

  /**
   * Draws the bookings pane: summary counts, up to five pending bookings, a week strip, then the
   * chosen day either as a slot timeline or as a plain list.
   */
  private fun paintBookings(p: JSONObject) {
    val today = Shop.today()
    val tomorrow = Shop.dayPlus(1)
    // An empty day means nothing is chosen yet, so the view starts at today.
    if (day.isEmpty()) day = today
    // Keeps only "ok" and "req" bookings dated today or later. Dates and "date time" keys are
    // compared as strings, so the order and the cut-off follow string order.
    val all = Shop.list(Shop.bookings(this))
      .filter { it.optString("status") in setOf("ok", "req") && it.optString("date") >= today }
      .sortedBy { it.optString("date") + " " + it.optString("time") }

    // 머리 숫자 — 오늘 · 내일 · 확정 전 예약 수.
    Ui.hbox(this).apply {
      // Counts come from the filtered list, so a cancelled booking never adds to them. The third
      // box, the pending count, turns brand-coloured only when it is above 0.
      listOf("오늘" to all.count { it.optString("date") == today },
             "내일" to all.count { it.optString("date") == tomorrow },
             "확정 전" to all.count { it.optString("status") == "req" }).forEachIndexed { i, (label, n) ->
        addView(Ui.vbox(this@ShopActivity).apply {
          background = Ui.round(Ui.c(this@ShopActivity, R.color.card), Ui.dp(this@ShopActivity, 18))
          setPadding(Ui.dp(this@ShopActivity, 14), Ui.dp(this@ShopActivity, 10), Ui.dp(this@ShopActivity, 14), Ui.dp(this@ShopActivity, 10))
          contentDescription = "$label ${n}건"
          addView(Ui.text(this@ShopActivity, label, 12f, Ui.c(this@ShopActivity, R.color.sub)))
          addView(Ui.text(this@ShopActivity, n.toString(), 22f,
            Ui.c(this@ShopActivity, if (i == 2 && n > 0) R.color.brand else R.color.ink), true))
        }, Ui.lp(0, -2, 1f).also { if (i > 0) it.marginStart = Ui.dp(this@ShopActivity, 8) })
      }
      box.addView(this, Ui.lp(-1, -2).apply { topMargin = Ui.dp(this@ShopActivity, 14) })
    }

    all.filter { it.optString("status") == "req" }.let { pendingRows ->
      if (pendingRows.isNotEmpty()) {
        val tray = Ui.vbox(this).apply {
          background = Ui.round(Ui.c(this@ShopActivity, R.color.card), Ui.dp(this@ShopActivity, 20))
          setPadding(Ui.dp(this@ShopActivity, 16), Ui.dp(this@ShopActivity, 12), Ui.dp(this@ShopActivity, 16), Ui.dp(this@ShopActivity, 8))
          addView(Ui.text(this@ShopActivity, "확정을 기다리는 예약", 13f, Ui.c(this@ShopActivity, R.color.brand), true))
        }
        // The tray lists at most the first five pending bookings in date-time order. The remaining
        // ones are still counted above.
        pendingRows.take(5).forEach { b ->
          tray.addView(Ui.hbox(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(0, Ui.dp(this@ShopActivity, 8), 0, Ui.dp(this@ShopActivity, 8))
            contentDescription = "확정 대기 ${who(b)}"
            setOnClickListener { detail(b) }
            addView(Ui.text(this@ShopActivity,
              b.optString("date").let { Shop.dayWord(it) } + " " + b.optString("time"),
              14f, Ui.c(this@ShopActivity, R.color.sub)),
              Ui.lp(-2, -2).apply { marginEnd = Ui.dp(this@ShopActivity, 10) })
            addView(Ui.text(this@ShopActivity,
              who(b) + b.optString("menu").takeIf { it.isNotBlank() }?.let { " · $it" }.orEmpty(),
              15f, Ui.c(this@ShopActivity, R.color.ink), true), Ui.lp(0, -2, 1f))
            addView(Ui.icon(this@ShopActivity, R.drawable.ic5_caret_right,
              Ui.c(this@ShopActivity, R.color.sub)),
              Ui.lp(Ui.dp(this@ShopActivity, 16), Ui.dp(this@ShopActivity, 16)))
          })
        }
        box.addView(tray, Ui.lp(-1, -2).apply { topMargin = Ui.dp(this@ShopActivity, 10) })
      }
    }

    // 일정 — 고른 주의 7일을 한 줄로.
    val days = (0..6).map { Shop.dayPlus(week * 7 + it) }
    // After the week changes, a day outside the shown seven days snaps to the first day of that
    // week. The arrows also clear day, so the chosen day becomes the first day in the new week.
    if (day !in days) day = days.first()

    // 일주일 넘기기 — 8주 뒤까지 볼 수 있다.
    Ui.hbox(this).apply {
      gravity = Gravity.CENTER_VERTICAL
      // week stays between 0 and 8 because each arrow is disabled at its edge, for example at week
      // 8 the next arrow has no listener.
      addView(arrow(R.drawable.ic5_arrow_left, "이전 주", week > 0) { week--; day = ""; paint() },
        Ui.lp(Ui.dp(this@ShopActivity, 36), Ui.dp(this@ShopActivity, 36)))
      addView(Ui.text(this@ShopActivity,
        days.first().let { Shop.dayWord(it).substringBefore("(") } + " – " +
          days.last().let { Shop.dayWord(it).substringBefore("(") },
        15f, Ui.c(this@ShopActivity, R.color.ink), true).apply { gravity = Gravity.CENTER },
        Ui.lp(0, -2, 1f))
      // The button to jump back to this week appears only away from week 0. It resets both week
      // and day to today.
      if (week != 0) addView(Ui.pill(context, "이번 주로", Ui.c(this@ShopActivity, R.color.soft),
        Ui.c(this@ShopActivity, R.color.ink)) { week = 0; day = today; paint() },
        Ui.lp(-2, Ui.dp(this@ShopActivity, 36)).apply { marginEnd = Ui.dp(this@ShopActivity, 8) })
      addView(arrow(R.drawable.ic5_arrow_right, "다음 주", week < 8) { week++; day = ""; paint() },
        Ui.lp(Ui.dp(this@ShopActivity, 36), Ui.dp(this@ShopActivity, 36)))
      box.addView(this, Ui.lp(-1, -2).apply { topMargin = Ui.dp(this@ShopActivity, 16) })
    }

    Ui.hbox(this).apply {
      days.forEach { d ->
        val n = all.count { it.optString("date") == d }
        // on marks the chosen day, whose chip is filled in brand colour with white text.
        val on = d == day
        // A weekday that cannot be read falls back to 0, so that day is treated as Sunday, both
        // for its name and for the closed-day test.
        val wn = Shop.weekday(d) ?: 0
        val off = (p.optString("closed").contains(WD[wn]))
        addView(Ui.vbox(this@ShopActivity).apply {
          gravity = Gravity.CENTER_HORIZONTAL
          setPadding(0, Ui.dp(this@ShopActivity, 8), 0, Ui.dp(this@ShopActivity, 8))
          background = Ui.round(Ui.c(this@ShopActivity, if (on) R.color.brand else R.color.card), Ui.dp(this@ShopActivity, 16))
          contentDescription = "${Shop.dayWord(d)} ${n}건"
          setOnClickListener { day = d; paint() }
          addView(Ui.text(context, if (d == today) "오늘" else WD[wn], 12f,
            if (on) 0xFFFFFFFF.toInt() else Ui.c(this@ShopActivity, if (wn == 0) R.color.brand else R.color.sub)).apply { gravity = Gravity.CENTER })
          // Shows the last two characters of the date without a leading zero, so a date ending in
          // "05" shows "5".
          addView(Ui.text(context, d.takeLast(2).trimStart('0'), 18f,
            if (on) 0xFFFFFFFF.toInt() else Ui.c(this@ShopActivity, if (off) R.color.sub else R.color.ink), true).apply { gravity = Gravity.CENTER })
          // A closed day shows "휴무" even when it has bookings, and an open day with no bookings
          // shows a dot.
          addView(Ui.text(context, if (off) "휴무" else if (n > 0) "$n" else "·", 11f,
            if (on) 0xFFFFFFFF.toInt() else Ui.c(this@ShopActivity, if (n > 0) R.color.brand else R.color.sub),
            n > 0).apply { gravity = Gravity.CENTER })
        }, Ui.lp(0, -2, 1f).also { if (d != days.first()) it.marginStart = Ui.dp(this@ShopActivity, 5) })
      }
      box.addView(this, Ui.lp(-1, -2).apply { topMargin = Ui.dp(this@ShopActivity, 10) })
    }

    // 고른 날의 예약 — 타임라인. 열려 있는 시간의 빈칸을 탭해 바로 적을 수 있다.
    val dayItems = all.filter { it.optString("date") == day }
    // Missing or unreadable opening and closing times fall back to 600 and 1200 minutes.
    val open = Shop.mins(p.optString("open", "10:00")) ?: 600
    // A closing time at or before the opening time is pushed to one hour after opening. With open
    // 22:00 and close 02:00 the grid becomes 22:00 to 23:00.
    val close = (Shop.mins(p.optString("close", "20:00")) ?: 1200).let { if (it <= open) open + 60 else it }
    val off = p.optString("closed").contains(WD[Shop.weekday(day) ?: 0])
    // The slot length is at least 30 minutes, so a stored 10 still gives 30-minute rows.
    val slot = p.optInt("slot", 60).coerceAtLeast(30)
    val timeline = !off && slot < 720   // 쉬는 날이거나 간격이 12시간 이상이면 목록으로 본다
    // 여는 시각부터 간격마다, 닫는 시각 전까지의 칸
    val hours = if (timeline) generateSequence(open) { it + slot }.takeWhile { it < close }.toList()
                else emptyList<Int>()
    // Counts rows that Shop.why accepts for one person with no menu. As an example, open 10:00 to
    // close 20:00 with 60-minute slots gives the ten rows 10:00 through 19:00, and each row that
    // why accepts adds one free slot.
    val freeSlots = hours.count { Shop.why(p, all, day, Shop.hm(it), "", 1, today, Shop.nowMin()) == null }

    Ui.hbox(this).apply {
      gravity = Gravity.CENTER_VERTICAL
      addView(Ui.text(this@ShopActivity,
        (if (day == today) "오늘 · " else if (day == tomorrow) "내일 · " else "") + Shop.dayWord(day),
        18f, Ui.c(this@ShopActivity, R.color.ink), true), Ui.lp(0, -2, 1f))
      addView(Ui.text(this@ShopActivity,
        if (off) "쉬는 날" else "예약 ${dayItems.size} · 빈 시간 $freeSlots",
        13f, Ui.c(this@ShopActivity, R.color.sub)).apply {
        contentDescription = "예약 ${dayItems.size}건"
      })
      box.addView(this, Ui.lp(-1, -2).apply { topMargin = Ui.dp(this@ShopActivity, 20) })
    }
    // Manual entry always starts on the chosen day with an empty time.
    box.addView(Ui.pill(this, "＋ 예약 직접 추가", Ui.c(this, R.color.soft), Ui.c(this, R.color.ink)) { addSheet(day, "") },
      Ui.lp(-1, Ui.dp(this, 44)).apply { topMargin = Ui.dp(this@ShopActivity, 10) })

    // On a closed day, or with slots of 12 hours or more, bookings are listed in order by their
    // time text and the function returns before the grid.
    if (!timeline) {
      if (dayItems.isEmpty())
        box.addView(Ui.text(this, if (off) "쉬는 날이에요" else "이 날은 예약이 없어요", 15f, Ui.c(this, R.color.sub))
          .apply { gravity = Gravity.CENTER }, Ui.lp(-1, -2).apply { topMargin = Ui.dp(this@ShopActivity, 36) })
      dayItems.forEach { b -> line(b.optString("time"), block(p, b)) }
      return
    }

    // 타임라인 — 열려 있는 시간마다 한 줄. 예약이 있으면 그 카드가 대신 선다.
    val placed = java.util.HashSet<String>()
    // Each booking whose start minute falls in [h, h+slot) goes into that row. A booking whose
    // time cannot be read gets -1 and matches no row.
    hours.forEach { h ->
      val items = dayItems.filter { (Shop.mins(it.optString("time")) ?: -1) in h until h + slot }
      // Ids of bookings already drawn are recorded so that the loop after the grid shows each
      // remaining booking once.
      items.forEach { placed.add(it.optString("id")) }
      // 시작 칸이 없어도, 앞 손님의 시간이 여기 와 있으면 "앞 예약 진행 중"으로 보인다 —
      // 비었다고 잘못 눌러 겹치게 만드는 실수를 막는다.
      val midService = items.isEmpty() && dayItems.any { b ->
        val s = Shop.mins(b.optString("time")) ?: return@any false
        s < h && s + Shop.duration(p, b.optString("menu")) > h
      }
      // Several bookings in one row stack up, and only the first shows the row time. For today, an
      // empty row is skipped once it has ended: at 13:10 with 60-minute slots, the 12:00 row
      // (ending at 780 minutes, before 790) is hidden and the 13:00 row is shown.
      if (items.isNotEmpty()) items.forEachIndexed { i, b ->
        line(if (i == 0) Shop.hm(h) else "", block(p, b))
      } else if (day != today || h + slot > Shop.nowMin()) {
        // 빈 줄 — 누르면 그 시간으로 예약을 적는다. 오늘 지난 칸은 그리지 않는다.
        line(Shop.hm(h), Ui.text(this, if (midService) "앞 예약 진행 중" else "＋",
          13f, Ui.c(this, R.color.line)).apply {
          gravity = Gravity.CENTER_VERTICAL
          setPadding(Ui.dp(context, 14), 0, 0, 0)
          // A row under a running booking gets a filled card background and no click. A free row
          // is transparent with a one-pixel-wide outline and opens manual entry at that time.
          background = Ui.round(if (midService) Ui.c(context, R.color.card) else 0, Ui.dp(context, 12)).also {
            if (!midService) it.setStroke(Ui.dp(context, 1), Ui.c(context, R.color.card))
          }
          if (!midService) {
            contentDescription = Shop.hm(h) + " 빈 시간"
            setOnClickListener { addSheet(day, Shop.hm(h)) }
          }
          minimumHeight = Ui.dp(context, 40)
        })
      }
    }
    // 칸에 안 들어간 예약 — 격자 밖의 시각이거나 시각을 읽을 수 없는 것도 빠짐없이 보인다.
    dayItems.filterNot { it.optString("id") in placed }.forEach { b ->
      line(b.optString("time"), block(p, b))
    }
  }

  /**
   * Adds one label and value line to a detail card and skips blank values, so menu, party size and
   * contact disappear when they are empty.
   */
  private fun row(box: LinearLayout, k: String, v: String) {
    if (v.isBlank()) return
    box.addView(Ui.hbox(this).apply {
      setPadding(0, Ui.dp(this@ShopActivity, 9), 0, Ui.dp(this@ShopActivity, 9))
      addView(Ui.text(this@ShopActivity, k, 14f, Ui.c(this@ShopActivity, R.color.sub)), Ui.lp(Ui.dp(this@ShopActivity, 72), -2))
      addView(Ui.text(this@ShopActivity, v, 15f, Ui.c(this@ShopActivity, R.color.ink), true), Ui.lp(0, -2, 1f))
    })
  }

  // 예약 한 건을 눌렀을 때 — 확정 · 대화 · 취소가 한 장에 모인다.
  private fun detail(b: JSONObject) {
    // Builds a bottom sheet for one booking. The profile is read again here rather than passed in,
    // so the shown duration uses the stored profile.
    val p = Shop.profile(this)
    val pending = b.optString("status") == "req"
    val sheet = BottomSheetDialog(this)
    val box = Ui.vbox(this).apply {
      setPadding(Ui.dp(this@ShopActivity, 20), Ui.dp(this@ShopActivity, 20), Ui.dp(this@ShopActivity, 20), Ui.dp(this@ShopActivity, 28))
      background = Ui.sheetBg(this@ShopActivity)
    }
    box.addView(Ui.hbox(this).apply {
      gravity = Gravity.CENTER_VERTICAL
      addView(Ui.text(this@ShopActivity, who(b), 22f, Ui.c(this@ShopActivity, R.color.ink), true), Ui.lp(0, -2, 1f))
      addView(Ui.text(this@ShopActivity, if (pending) "확정 전" else "확정", 12f, 0xFFFFFFFF.toInt(), true).apply {
        background = Ui.round(Ui.c(this@ShopActivity, if (pending) R.color.brand else R.color.ok), Ui.dp(this@ShopActivity, 12))
        setPadding(Ui.dp(this@ShopActivity, 10), Ui.dp(this@ShopActivity, 5), Ui.dp(this@ShopActivity, 10), Ui.dp(this@ShopActivity, 5))
      })
    })

    val d = b.optString("date")
    val e = b.optString("time")
    box.addView(Ui.vbox(this).apply {
      background = Ui.round(Ui.c(this@ShopActivity, R.color.card), Ui.dp(this@ShopActivity, 18))
      setPadding(Ui.dp(this@ShopActivity, 16), Ui.dp(this@ShopActivity, 6), Ui.dp(this@ShopActivity, 16), Ui.dp(this@ShopActivity, 6))
      row(this, "날짜", Shop.dayWord(d))
      row(this, "시간", e + "–" + Shop.hm((Shop.mins(e) ?: 0) + Shop.duration(p, b.optString("menu"))))
      row(this, "메뉴", b.optString("menu"))
      val people = b.optInt("people")
      row(this, "인원", if (people > 1) "${people}명" else "")
      val raw = b.optString("number")
      // The contact is masked to its first three and last four characters, for example
      // "01012345678" shows "010-••••-5678". Numbers shorter than eight characters are hidden
      // entirely.
      row(this, "연락처", if (raw.length >= 8) raw.take(3) + "-••••-" + raw.takeLast(4) else "")
      row(this, "받은 곳", source(b))
    }, Ui.lp(-1, -2).apply { topMargin = Ui.dp(this@ShopActivity, 14) })

    // 확정 대기일 때만 확정 버튼을 둔다.
    if (pending) box.addView(Ui.pill(this, "확정", Ui.c(this, R.color.brand), 0xFFFFFFFF.toInt()) { confirm(b); sheet.dismiss() },
      Ui.lp(-1, Ui.dp(this, 48)).apply { topMargin = Ui.dp(this@ShopActivity, 16) })
    // 아래 줄 — 적어 둔 대화가 있으면 보여 주고, 취소는 언제나 같은 자리에 둔다.
    box.addView(Ui.hbox(this).apply {
      // The conversation button appears only when Shop.talkOf has at least one entry for this
      // number. Cancel always takes the remaining width.
      if (Shop.talkOf(this@ShopActivity, b.optString("number")).length() > 0)
        addView(Ui.pill(this@ShopActivity, "대화 보기", Ui.c(this@ShopActivity, R.color.soft),
          Ui.c(this@ShopActivity, R.color.ink)) { talk(b); sheet.dismiss() },
          Ui.lp(0, Ui.dp(this@ShopActivity, 46), 1f).apply { marginEnd = Ui.dp(this@ShopActivity, 8) })
      addView(Ui.pill(this@ShopActivity, "예약 취소", Ui.c(this@ShopActivity, R.color.soft),
        Ui.c(this@ShopActivity, R.color.ink)) { cancel(b); sheet.dismiss() }, Ui.lp(0, Ui.dp(this@ShopActivity, 46), 1f))
    }, Ui.lp(-1, -2).apply { topMargin = Ui.dp(this@ShopActivity, 10) })

    // The sheet content is wrapped in a ScrollView so long details still scroll on small screens.
    sheet.setContentView(ScrollView(this).apply { addView(box) })
    sheet.show()
  }

  // 예약 확정 — 휴대폰 번호면 확정 문자를 같이 보낼 수 있다.
  fun confirm(b: JSONObject) {
    // Builds the confirmation text from the shop name (or "예약 안내" when blank), the day, the time,
    // the optional menu and Shop.place, then asks before changing the status.
    val p = Shop.profile(this)
    val name = p.optString("name").ifBlank { "예약 안내" }
    val line = "[$name] ${Shop.dayWord(b.optString("date"))} ${Shop.timeWord(b.optString("time"))}" +
      (b.optString("menu").takeIf { it.isNotBlank() }?.let { " $it" } ?: "") +
      " 예약이 확정되었습니다." +
      Shop.place(p).takeIf { it.isNotEmpty() }?.let { "\n$it" }.orEmpty()
    // Only when Shop.isMobile accepts the number is the message shown and the send button offered.
    // Otherwise the dialog shows Shop.line and offers a plain confirm.
    val sendable = Shop.isMobile(b.optString("number"))
    AlertDialog.Builder(this)
      .setTitle("예약을 확정할까요?")
      .setMessage(if (sendable) "손님에게 보낼 문자:\n$line" else Shop.line(b).toString())
      .setNeutralButton(if (sendable) "문자 없이 확정" else "확정") { _, _ ->
        Shop.setStatus(this, b.optString("id"), "ok"); paint()
      }
      .setNegativeButton("닫기", null)
      .apply {
        // The status is set to "ok" before the text is sent, and the sent text is also recorded
        // through Shop.say under "me" so it shows up in talk().
        if (sendable) setPositiveButton("확정하고 문자 보내기") { _, _ ->
          Shop.setStatus(this@ShopActivity, b.optString("id"), "ok")
          Sms.send(this@ShopActivity, b.optString("number"), line)
          Shop.say(this@ShopActivity, b.optString("number"), "me", line)
          paint()
        }
      }.show()
  }

  // 이 손님과 주고받은 최근 대화 12개.
  fun talk(b: JSONObject) {
    // Shows the conversation in a plain dialog. Entries whose "who" is "me" are labelled "나", all
    // others "손님", and call entries get a "전화" prefix.
    val n = b.optString("number")
    val all = Shop.talkOf(this, n)
    // The last twelve entries of the stored array are shown. "at" is read as epoch milliseconds and
    // printed in Korean locale.
    val text = (0 until all.length()).map { all.getJSONObject(it) }.takeLast(12).joinToString("\n\n") { t ->
      val me = t.optString("who") == "me"
      val kind = if (t.optString("kind") == "call") "전화 " else ""
      (if (me) "나" else "손님") + " · $kind" + SimpleDateFormat("M/d HH:mm", Locale.KOREA).format(Date(t.optLong("at"))) + "\n" + t.optString("text")
    }
    // The title uses the same fallback as who(): the name, or "손님" plus the last four characters
    // of the number.
    AlertDialog.Builder(this)
      .setTitle(b.optString("name").ifBlank { "손님 ${b.optString("number").takeLast(4)}" })
      .setMessage(text)
      .setPositiveButton("닫기", null)
      .show()
  }

  // 사장님이 직접 적어 넣는 예약 시트.
  private fun addSheet(date0: String, time0: String) {
    // Bottom sheet for entering a booking by hand. The date and menu choices live in local
    // variables that the chip rows rewrite and the save button reads.
    val p = Shop.profile(this)
    val sheet = BottomSheetDialog(this)
    val box = Ui.vbox(this).apply {
      setPadding(Ui.dp(this@ShopActivity, 20), Ui.dp(this@ShopActivity, 18), Ui.dp(this@ShopActivity, 20), Ui.dp(this@ShopActivity, 28))
      background = Ui.sheetBg(this@ShopActivity)
    }
    box.addView(Ui.text(this, "예약 직접 추가", 20f, Ui.c(this, R.color.ink), true))
    // Local helper that appends a labelled single-line input to the sheet and returns it. number
    // switches to the phone keypad type.
    fun input(label: String, value: String, hint: String, number: Boolean = false): EditText {
      box.addView(Ui.text(this, label, 12f, Ui.c(this, R.color.sub)), Ui.lp(-1, -2).apply { topMargin = Ui.dp(this@ShopActivity, 12) })
      return EditText(this).apply {
        setText(value); setHint(hint); typeface = Ui.regular(this@ShopActivity); textSize = 15f
        setTextColor(Ui.c(this@ShopActivity, R.color.ink))
        setHintTextColor(Ui.c(this@ShopActivity, R.color.sub)); setSingleLine()
        background = Ui.round(Ui.c(this@ShopActivity, R.color.soft), Ui.dp(this@ShopActivity, 12))
        setPadding(Ui.dp(this@ShopActivity, 12), Ui.dp(this@ShopActivity, 9), Ui.dp(this@ShopActivity, 12), Ui.dp(this@ShopActivity, 9))
        if (number) inputType = InputType.TYPE_CLASS_PHONE
      }.also { box.addView(it, Ui.lp(-1, -2).apply { topMargin = Ui.dp(this@ShopActivity, 4) }) }
    }
    val who = input("손님 이름", "", "예: 김민지")
    val phone = input("연락처 (선택)", "", "010-0000-0000", number = true)

    // 날짜는 오늘부터 일주일과, 처음 받은 날 가운데서 고른다.
    var date = date0.ifEmpty { Shop.dayPlus(1) }
    box.addView(Ui.text(this, "날짜", 12f, Ui.c(this, R.color.sub)), Ui.lp(-1, -2).apply { topMargin = Ui.dp(this@ShopActivity, 12) })
    // The date choices are the next seven days plus the starting date, de-duplicated and sorted,
    // so a chosen day outside this week is still offered and preselected.
    val days = (0..6).map { Shop.dayPlus(it) }
    val choices = (days + date).distinct().sorted()
    val dayList = Ui.vbox(this)
    fun drawDays() {
      dayList.removeAllViews()
      // A tapped label is mapped back to its date by finding the first choice with that label, and
      // then the chip row is redrawn to move the highlight.
      dayList.addView(wrap(choices.map { label(it) }, label(date)) { picked ->
        date = choices.first { label(it) == picked }
        drawDays()
      })
    }
    drawDays()
    box.addView(dayList, Ui.lp(-1, -2).apply { topMargin = Ui.dp(this@ShopActivity, 4) })
    val time = input("시각", time0, "예: 14:00")

    // 메뉴는 가게 정보에 적어 둔 메뉴에서 고른다.
    val menuNames = Shop.menu(p.optString("menu")).map { it.name }
    // The first menu item is preselected. With no menu, menu stays empty and no menu chips are
    // drawn.
    var menu = menuNames.firstOrNull() ?: ""
    if (menuNames.isNotEmpty()) {
      box.addView(Ui.text(this, "메뉴", 12f, Ui.c(this, R.color.sub)), Ui.lp(-1, -2).apply { topMargin = Ui.dp(this@ShopActivity, 12) })
      val menuList = Ui.vbox(this)
      box.addView(menuList, Ui.lp(-1, -2).apply { topMargin = Ui.dp(this@ShopActivity, 4) })
      fun drawItems() {
        menuList.removeAllViews()
        menuList.addView(wrap(menuNames, menu) { picked -> menu = picked; drawItems() })
      }
      drawItems()
    }
    // 인원이 필요한 가게만 인원을 받는다.
    val people = if (Shop.needsPeople(p)) input("인원", "2", "2", number = true) else null
    // Reads the inputs when the button is tapped, not when the sheet opens, so it uses the latest
    // date, menu and text.
    box.addView(Ui.pill(this, "장부에 적기", Ui.c(this, R.color.brand), 0xFFFFFFFF.toInt()) {
      val name = who.text.toString().trim()
      val t = time.text.toString().trim()
      // Party size defaults to 1 when the field is hidden or does not parse, for example "두 명"
      // gives 1.
      val n = people?.text?.toString()?.trim()?.toIntOrNull() ?: 1
      fun write() {
        // When Shop.put returns false, a toast reports a clash at that time and the sheet stays
        // open for correction.
        if (!Shop.put(this, name, phone.text.toString(), date, t, menu, "직접", n)) {
          Toast.makeText(this, "이미 그 시간에 예약이 있어요", Toast.LENGTH_SHORT).show(); return
        }
        sheet.dismiss(); paint()
        Toast.makeText(this, "장부에 적었어요", Toast.LENGTH_SHORT).show()
      }
      // 시각이 있으면 그 칸에 받을 수 있는지 먼저 본다. 시각이 비어 있으면 그냥 적는다.
      val reason = if (t.isNotEmpty()) Shop.why(p, Shop.list(Shop.bookings(this)), date, t, menu, n, Shop.today(), Shop.nowMin()) else null
      // A non-null reason from Shop.why, checked against all stored bookings, opens a warning that
      // still lets the owner write the booking anyway. An empty time skips the check.
      if (reason != null) {
        AlertDialog.Builder(this)
          .setMessage(reason)
          .setPositiveButton("그래도 적기") { _, _ -> write() }
          .setNegativeButton("닫기", null)
          .show()
      } else {
        write()
      }
    }, Ui.lp(-1, Ui.dp(this, 48)).apply { topMargin = Ui.dp(this@ShopActivity, 18) })
    sheet.setContentView(ScrollView(this).apply { addView(box) })
    sheet.show()
  }

  /**
   * Delegates to the companion's label so the sheet and the companion helpers label days the same
   * way.
   */
  private fun label(d: String) = addSheetLabel(d)

  // 받기 설정 칸이면 다른 화면에서 돌아올 때마다 다시 그린다.
  override fun onResume() { super.onResume(); if (resumedOnce && tab == 1) paint(); resumedOnce = true }
  // 77 — 받기 설정의 문자 권한 요청
  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) { super.onRequestPermissionsResult(requestCode, permissions, grantResults); if (requestCode == 77) paint() }

  /**
   * Draws the receive settings pane: master switch, SMS and phone switches, auto reply, permission
   * prompts, and a reply preview box.
   */
  private fun paintReceive(p: JSONObject) {
    val c = card()

    // 예약 모드 — 가게 모드의 주인 스위치.
    toggle(p, c, "예약 모드", "손님 전화·문자 예약을 받아 장부에 적어요", "on")

    // 문자 예약 받기 — 예약 모드가 꺼져 있을 때 누르면 둘 다 켠다.
    val shopOn = p.optBoolean("on")
    c.addView(Ui.hbox(this).apply {
      gravity = Gravity.CENTER_VERTICAL
      setPadding(0, Ui.dp(this@ShopActivity, 6), 0, Ui.dp(this@ShopActivity, 6))
      // SMS shows as on only when the master switch is on too. A missing "sms" key counts as on.
      val sms = shopOn && p.optBoolean("sms", true)
      addView(Ui.vbox(this@ShopActivity).apply {
        addView(Ui.text(this@ShopActivity, "문자 예약 받기", 16f, Ui.c(this@ShopActivity, R.color.ink), true))
        addView(Ui.text(this@ShopActivity, "손님 예약 문자를 읽어 예약을 적고 답장을 준비해요",
          12f, Ui.c(this@ShopActivity, R.color.sub)))
      }, Ui.lp(0, -2, 1f))
      addView(Ui.pill(this@ShopActivity, if (sms) "켜짐" else "꺼짐",
        Ui.c(this@ShopActivity, if (sms) R.color.brand else R.color.soft),
        if (sms) 0xFFFFFFFF.toInt() else Ui.c(this@ShopActivity, R.color.ink)) {
          // Runs save() first, so edits to the info pane are not dropped by the repaint; on this
          // pane fields is empty, so save() does nothing.
          save()
          val profile = Shop.profile(this@ShopActivity)
          // With the master switch off, this pill turns on both "on" and "sms" instead of toggling
          // "sms". With the master switch on, it flips "sms", reading a missing key as on.
          if (!profile.optBoolean("on")) profile.put("on", true).put("sms", true)
          else profile.put("sms", !profile.optBoolean("sms", true))
          Shop.saveProfile(this@ShopActivity, profile); paint()
        }, Ui.lp(-2, Ui.dp(this@ShopActivity, 40)))
    })

    // 전화 예약 받기 — AI 전화가 연결되어 있어야 켤 수 있다.
    val aiLinked = AiTel.configured(this)
    // The phone switch shows as on only when AiTel is configured, the master switch is on, and
    // "call" is not false.
    val tel = aiLinked && p.optBoolean("on") && p.optBoolean("call", true)
    c.addView(Ui.hbox(this).apply {
      gravity = Gravity.CENTER_VERTICAL
      setPadding(0, Ui.dp(this@ShopActivity, 6), 0, Ui.dp(this@ShopActivity, 6))
      addView(Ui.vbox(this@ShopActivity).apply {
        addView(Ui.text(this@ShopActivity, "전화 예약 받기", 16f, Ui.c(this@ShopActivity, R.color.ink), true))
        addView(Ui.text(this@ShopActivity,
          if (aiLinked) "못 받은 전화를 AI가 가게 이름으로 받아 예약을 적어요"
          else "AI 전화를 먼저 연결해야 해요",
          12f, Ui.c(this@ShopActivity, R.color.sub)))
      }, Ui.lp(0, -2, 1f))
      addView(Ui.pill(this@ShopActivity, if (!aiLinked) "연결하기" else if (tel) "켜짐" else "꺼짐",
        Ui.c(this@ShopActivity, if (tel) R.color.brand else R.color.soft),
        if (tel) 0xFFFFFFFF.toInt() else Ui.c(this@ShopActivity, R.color.ink)) {
          // When AiTel is not configured, the pill calls Tabs.switch with 0 and leaves without
          // touching the profile.
          if (!aiLinked) { Tabs.switch(this@ShopActivity, 0); return@pill }
          save()
          val profile = Shop.profile(this@ShopActivity)
          if (!profile.optBoolean("on")) profile.put("on", true).put("call", true)
          else profile.put("call", !profile.optBoolean("call", true))
          Shop.saveProfile(this@ShopActivity, profile)
          paint()
        }, Ui.lp(-2, Ui.dp(this@ShopActivity, 40)))
    })

    // 자동 응대 — 켜면 답장을 바로 보내고, 끄면 초안만 만든다.
    toggle(p, c, "자동 응대", "켜면 답장을 바로 보내요. 끄면 초안만", "auto")

    // 문자를 받으려면 기본 어시스턴트 지정과 문자 권한이 먼저, 그다음 채팅+(RCS)용 알림 접근.
    if (Shop.smsOn(this)) {
      // All three SMS permissions must be granted for SMS to count as ready.
      val smsIn = listOf(Manifest.permission.RECEIVE_SMS, Manifest.permission.SEND_SMS,
        Manifest.permission.READ_SMS).all { checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
      // The assistant check comes before permissions, so the prompt asks for one thing at a time,
      // in that order.
      val need = when {
        !Sms.allowed(this) -> "김치닷을 기본 디지털 어시스턴트로 지정해야 문자 예약을 받을 수 있어요"
        !smsIn -> "문자 권한을 허용해야 문자 예약을 받을 수 있어요"
        else -> null
      }
      if (need != null) c.addView(Ui.hbox(this).apply {
        gravity = Gravity.CENTER_VERTICAL
        setPadding(0, Ui.dp(this@ShopActivity, 6), 0, Ui.dp(this@ShopActivity, 6))
        addView(Ui.text(this@ShopActivity, "\u26a0 $need", 13f, Ui.c(this@ShopActivity, R.color.brand), true),
          Ui.lp(0, -2, 1f))
        addView(Ui.pill(this@ShopActivity, if (!Sms.allowed(this@ShopActivity)) "지정하기" else "허용하기",
          Ui.c(this@ShopActivity, R.color.brand), 0xFFFFFFFF.toInt()) {
            if (!Sms.allowed(this@ShopActivity)) {
              // The settings intent is wrapped in runCatching, so a device without that screen
              // does not crash the tap.
              runCatching { startActivity(Intent("android.settings.VOICE_INPUT_SETTINGS")) }
            } else {
              // Request code 77 matches onRequestPermissionsResult, which repaints the pane so the
              // prompt updates.
              requestPermissions(arrayOf(Manifest.permission.RECEIVE_SMS, Manifest.permission.SEND_SMS,
                Manifest.permission.READ_SMS), 77)
            }
          }, Ui.lp(-2, Ui.dp(this@ShopActivity, 40)))
      })
      // The notification-access prompt appears only after the earlier requirements are met.
      if (need == null && !Messengers.enabled(this))
        c.addView(Ui.hbox(this).apply {
          gravity = Gravity.CENTER_VERTICAL
          setPadding(0, Ui.dp(this@ShopActivity, 6), 0, Ui.dp(this@ShopActivity, 6))
          addView(Ui.text(this@ShopActivity, "\u26a0 채팅+(RCS)로 온 예약 문자도 받으려면 알림 접근을 켜 주세요. 지금은 일반 문자만 받아요",
            13f, Ui.c(this@ShopActivity, R.color.brand), true), Ui.lp(0, -2, 1f))
          addView(Ui.pill(this@ShopActivity, "켜기", Ui.c(this@ShopActivity, R.color.brand),
            0xFFFFFFFF.toInt()) { runCatching { Messengers.openSettings(this@ShopActivity) } },
            Ui.lp(-2, Ui.dp(this@ShopActivity, 40)))
        })
    }

    // 문자 시험 — 문장을 넣으면 어떤 답장이 나갈지 보여 준다. 실제로 보내지는 않는다.
    head("문자 시험 (보내지 않음)")
    val t = card()
    val input = EditText(this).apply {
      hint = "예: 내일 오후 2시 커트 예약 되나요?"
      typeface = Ui.regular(this@ShopActivity); textSize = 15f
      setTextColor(Ui.c(this@ShopActivity, R.color.ink))
      setHintTextColor(Ui.c(this@ShopActivity, R.color.sub))
      background = Ui.round(Ui.c(this@ShopActivity, R.color.soft), Ui.dp(this@ShopActivity, 12))
      setPadding(Ui.dp(this@ShopActivity, 12), Ui.dp(this@ShopActivity, 9), Ui.dp(this@ShopActivity, 12), Ui.dp(this@ShopActivity, 9))
      setSingleLine()
    }
    t.addView(input, Ui.lp(-1, -2))
    // The output text starts hidden. It and the input are handed to PaintReceiveSend, the click
    // handler of the preview pill.
    val out = Ui.text(this, "", 15f, Ui.c(this, R.color.ink)).apply { visibility = View.GONE; setLineSpacing(Ui.dp(this@ShopActivity, 3).toFloat(), 1f) }
    t.addView(Ui.pill(this, "답장 미리 보기", Ui.c(this, R.color.soft), Ui.c(this, R.color.ink), PaintReceiveSend(input, this, out)),
      Ui.lp(-1, Ui.dp(this, 44)).apply { topMargin = Ui.dp(this@ShopActivity, 8) })
    t.addView(out, Ui.lp(-1, -2).apply { topMargin = Ui.dp(this@ShopActivity, 10) })
  }

  /**
   * Draws one labelled switch row for a boolean profile key, with a missing key read as false. The
   * click is handled by PaintToggleClick with the key and its current value.
   */
  private fun toggle(p: JSONObject, c: LinearLayout, title: String, sub: String, key: String) {
    val on = p.optBoolean(key)
    c.addView(Ui.hbox(this).apply {
      gravity = Gravity.CENTER_VERTICAL
      setPadding(0, Ui.dp(this@ShopActivity, 6), 0, Ui.dp(this@ShopActivity, 6))
      addView(Ui.vbox(this@ShopActivity).apply {
        addView(Ui.text(this@ShopActivity, title, 16f, Ui.c(this@ShopActivity, R.color.ink), true))
        addView(Ui.text(this@ShopActivity, sub, 12f, Ui.c(this@ShopActivity, R.color.sub)))
      }, Ui.lp(0, -2, 1f))
      addView(Ui.pill(this@ShopActivity, if (on) "켜짐" else "꺼짐",
        Ui.c(this@ShopActivity, if (on) R.color.brand else R.color.soft),
        if (on) 0xFFFFFFFF.toInt() else Ui.c(this@ShopActivity, R.color.ink), PaintToggleClick(key, on, this@ShopActivity)),
        Ui.lp(-2, Ui.dp(this@ShopActivity, 40)))
    })
  }

  /**
   * Draws the shop info pane: business group and preset chips, then inputs for every profile text
   * field and a save button.
   */
  private fun paintInfo(p: JSONObject) {
    head("가게 정보")
    val c = card()

    // 업종 고르기 — 그룹을 먼저 고르고, 그 안의 세부 업종을 고른다.
    c.addView(Ui.text(this, "업종", 12f, Ui.c(this, R.color.sub)))
    val kind = p.optString("kind")
    // 고른 그룹이 없으면 지금 업종의 그룹, 그것도 없으면 첫 그룹을 보여 준다.
    val gs = group ?: Shop.groupOf(kind) ?: Shop.GROUPS.first()
    // Picking a group saves the inputs first and keeps the choice only in group, so it is lost
    // when the activity is recreated.
    c.addView(wrap(Shop.GROUPS, gs) { group = it; save(); paint() }, Ui.lp(-1, -2).apply { topMargin = Ui.dp(this@ShopActivity, 8) })
    c.addView(Ui.text(this, "세부 업종을 누르면 기본값이 채워져요", 12f, Ui.c(this, R.color.sub)), Ui.lp(-1, -2).apply { topMargin = Ui.dp(this@ShopActivity, 12) })
    c.addView(wrap(Shop.PRESETS.filter { it.group == gs }.map { it.kind }, kind) { k ->
      save()
      // k always comes from this group's preset list, so first finds a match.
      val pr = Shop.PRESETS.first { x -> x.kind == k }
      val prof = Shop.profile(this)
      // 지금 업종의 예시 메뉴 — 메뉴를 손으로 고쳤는지 가르는 기준이 된다
      val olds = Shop.PRESETS.firstOrNull { it.kind == prof.optString("kind") }?.menu.orEmpty()
      // A preset overwrites kind, slot and cap outright. Only the menu is protected, as the next
      // comment explains.
      prof.put("kind", pr.kind).put("slot", pr.slot).put("cap", pr.cap)
      // 메뉴는 비어 있거나 예시 그대로일 때만 새 업종의 예시로 바꾼다 — 손으로 적은 메뉴는 덮어쓰지 않는다.
      if (prof.optString("menu").isBlank() || prof.optString("menu").trim() == olds.trim()) prof.put("menu", pr.menu)
      Shop.saveProfile(this, prof); paint()
    }, Ui.lp(-1, -2).apply { topMargin = Ui.dp(this@ShopActivity, 8) })
    field(c, "name", "가게 이름", p.optString("name"), "예: 홍대 헤어")
    field(c, "addr", "주소", p.optString("addr"), "예: 서울 마포구 양화로 100, 2층", lines = 2)
    field(c, "way", "오는 방법 (역·출구·주차)", p.optString("way"), "예: 2호선 홍대입구역 9번 출구에서 걸어서 3분, 1층 편의점 건물", lines = 2)
    field(c, "open", "여는 시각", p.optString("open", "10:00"), "10:00")
    field(c, "close", "닫는 시각", p.optString("close", "20:00"), "20:00")
    field(c, "closed", "쉬는 요일", p.optString("closed"), "예: 일, 월")
    // slot and cap are shown as numbers, and save() clamps them when it writes them back.
    field(c, "slot", "예약 간격(분)", p.optInt("slot", 60).toString(), "60", number = true)
    field(c, "cap", "같은 시간에 받는 예약 수", p.optInt("cap", 1).toString(), "1", number = true)
    field(c, "menu", "메뉴·서비스 (한 줄에 하나: 이름 시간 가격)", p.optString("menu"), "커트 30분 20000원", lines = 3)
    field(c, "rules", "손님에게 알릴 것 (주차·예약금·취소 규정)", p.optString("rules"),
      "예: 건물 뒤 주차 2대, 노쇼 시 다음 예약 제한", lines = 2)
    // Saves, confirms with a toast, then repaints so the header and tab choice reflect the new
    // profile.
    c.addView(Ui.pill(this, "저장", Ui.c(this, R.color.brand), 0xFFFFFFFF.toInt()) {
      save(); Toast.makeText(this, "저장했어요", Toast.LENGTH_SHORT).show(); paint()
    }, Ui.lp(-1, Ui.dp(this, 48)).apply { topMargin = Ui.dp(this@ShopActivity, 14) })
  }

  // 고르는 칩을 화면 폭에 맞춰 여러 줄로 놓는다.
  private fun wrap(items: List<String>, selected: String, onPick: (String) -> Unit): LinearLayout {
    // Lays out chips in rows, starting a new row when the next chip would pass the width limit.
    val box = Ui.vbox(this)
    var row = Ui.hbox(this)
    var width = 0
    // The limit is the screen width minus 76 dp of page and card padding.
    val limit = resources.displayMetrics.widthPixels - Ui.dp(this, 76)
    items.forEach { name ->
      val on = name == selected
      val pill = Ui.pill(this, name,
        Ui.c(this, if (on) R.color.brand else R.color.soft),
        if (on) 0xFFFFFFFF.toInt() else Ui.c(this, R.color.ink)) { onPick(name) }
      // Each chip is measured with no size limit and counted with its 6 dp end margin.
      pill.measure(0, 0); val w = pill.measuredWidth + Ui.dp(this, 6)
      // A chip starts a new row only when the current row is not empty. With a limit of 900 and
      // chip widths 400, 400 and 200, the third chip moves to row two, and a chip wider than the
      // limit sits alone.
      if (width > 0 && width + w > limit) {
        box.addView(row, Ui.lp(-2, -2).apply { bottomMargin = Ui.dp(this@ShopActivity, 6) })
        row = Ui.hbox(this); width = 0
      }
      row.addView(pill, Ui.lp(-2, Ui.dp(this, 40)).apply { marginEnd = Ui.dp(this@ShopActivity, 6) }); width += w
    }
    box.addView(row); return box
  }

  /**
   * Copies the info pane's inputs into the stored profile. Text fields are trimmed, and keys
   * without an input keep their stored value.
   */
  fun save() {
    // On panes without inputs, it returns without reading or writing the profile.
    if (fields.isEmpty()) return
    val p = Shop.profile(this)
    listOf("name", "addr", "way", "open", "close", "closed", "menu", "rules").forEach {
      fields[it]?.let { f -> p.put(it, f.text.toString().trim()) }
    }
    // A missing or non-numeric slot becomes 60, then is clamped to 10 to 1440, so "5" becomes 10
    // and "2000" becomes 1440.
    p.put("slot", (fields["slot"]?.text.toString().toIntOrNull() ?: 60).coerceIn(10, 1440))
    // A missing or non-numeric cap becomes 1, then is clamped to 1 to 99, so "0" becomes 1 and
    // "150" becomes 99.
    p.put("cap", (fields["cap"]?.text.toString().toIntOrNull() ?: 1).coerceIn(1, 99))
    Shop.saveProfile(this, p)
  }

  // 예약 취소 — 손님에게 취소 문자를 같이 보낼 수 있다.
  fun cancel(b: JSONObject) {
    // Builds a fixed apology text with the shop name, day and time, then asks whether to cancel
    // with or without texting the guest.
    val p = Shop.profile(this)
    val name = p.optString("name").ifBlank { "예약 안내" }
    val line = "[$name] ${Shop.dayWord(b.optString("date"))} ${Shop.timeWord(b.optString("time"))}" +
      " 예약이 가게 사정으로 취소되었습니다. 죄송합니다. 다른 날짜를 원하시면 문자 주세요."
    AlertDialog.Builder(this)
      .setTitle("예약을 취소할까요?")
      .setMessage("손님에게 보낼 문자:\n$line")
      .setPositiveButton("취소하고 문자 보내기") { _, _ ->
        Shop.setStatus(this, b.optString("id"), "cancel")
        // The status is set to "cancel" before sending, and the text is recorded through Shop.say
        // so it shows up in talk().
        Sms.send(this, b.optString("number"), line)
        Shop.say(this, b.optString("number"), "me", line)
        paint()
      }
      .setNeutralButton("문자 없이 취소") { _, _ -> Shop.setStatus(this, b.optString("id"), "cancel"); paint() }
      .setNegativeButton("닫기", null).show()
  }

  companion object {
    /**
     * Today and tomorrow get the words "오늘" and "내일". Other dates keep the part of Shop.dayWord
     * after "월 ", so the month is dropped.
     */
    fun addSheetLabel(d: String): String = when (d) {
      Shop.today() -> "오늘"
      Shop.dayPlus(1) -> "내일"
      else -> Shop.dayWord(d).substringAfter("월 ")
    }

    // + 예약 시트의 날짜 칩을 다시 그린다 — 고른 날(date)을 강조한다.
    fun addSheetDrawDays(box: LinearLayout, a: ShopActivity, days: List<String>, date: Ref.ObjectRef<String>) {
      // Redraws the date chips into box, highlighting the label of date.element. Picking a chip is
      // handled by AddSheetDayPicked with the same shared reference.
      box.removeAllViews()
      box.addView(a.wrap(days.map { addSheetLabel(it) }, addSheetLabel(date.element), AddSheetDayPicked(date, days, box, a)))
    }

    // + 예약 시트의 메뉴 칩을 다시 그린다 — 고른 메뉴(item)를 강조한다.
    fun addSheetDrawItems(box: LinearLayout, a: ShopActivity, items: List<String>, item: Ref.ObjectRef<String>) {
      // Redraws the menu chips into box, highlighting item.element. Picking a chip is handled by
      // AddSheetItemPicked.
      box.removeAllViews()
      box.addView(a.wrap(items, item.element, AddSheetItemPicked(item, box, a, items)))
    }
  }
}
