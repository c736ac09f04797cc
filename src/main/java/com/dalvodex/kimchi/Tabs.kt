/*
 * Builds the bottom navigation for each screen. bar() lays out a rounded pill of equal-width icon
 * buttons, and page() stacks a content view above that bar in an edge-to-edge root. Tapping a tab
 * starts the target activity, reordering an existing instance to the front, with no transition
 * animation. page() keeps the root's bottom padding in step with the system insets and the
 * on-screen keyboard, and hides the bar while the keyboard is up.
 */
package com.dalvodex.kimchi

import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Rect
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

/** 底部 Tab 栏：对话 / 清单 / 浏览器 / 预约 / 菜单。
 *  page() 把内容和 Tab 栏包在一起，键盘弹出时抬高内容并隐藏 Tab 栏。 */
object Tabs {
    /**
     * Each entry holds the (normal, selected) icon pair, the label used as contentDescription, and
     * the activity to open; sel is compared against its index here.
     */
    private val ITEMS: List<Triple<Pair<Int, Int>, Int, Class<out AppCompatActivity>>> = listOf(
        Triple(R.drawable.ic5_chat_circle to R.drawable.ic5_chat_circle_fill, R.string.m_tab_chat, MainActivity::class.java),
        Triple(R.drawable.ic5_compass to R.drawable.ic5_compass_fill, R.string.m_tab_dolist, DoListActivity::class.java),
        Triple(R.drawable.ic5_squares_four to R.drawable.ic5_squares_four, R.string.m_tab_menu, MenuActivity::class.java)
    )
    // 预约 tab 的 sel 值（在浏览器按钮右边）。
    const val BOOKING = 9
    // 菜单 tab 的 sel 值。
    const val MENU = 2

    /** 切到第 sel 个 Tab 的画面，和点该 Tab 一样。 */
    fun switch(a: Activity, sel: Int) {
        val cls = ITEMS[sel].third
        // Tapping the tab of the current activity does nothing.
        if (a.javaClass == cls) return
        a.startActivity(Intent(a, cls).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
        // Every activity except MainActivity finishes after navigating, so only
        // MainActivity stays underneath.
        a.overridePendingTransition(0, 0); if (a !is MainActivity) a.finish()
    }

    /** 构建图标式底部 Tab 栏；sel 为高亮项；browserOn 为浏览器按钮初始高亮，
     *  onBrowser 非 null 时点击浏览器按钮调用它并按返回值重绘高亮。 */
    fun bar(a: Activity, sel: Int, browserOn: Boolean = false, onBrowser: (() -> Boolean)? = null): View {
        val c = Ui.dp(a, 20)
        val wrap = LinearLayout(a).apply { setPadding(c, Ui.dp(a, 2), c, Ui.dp(a, 10)) }
        val pill = Ui.hbox(a).apply {
            background = Ui.round(Ui.c(a, R.color.card), Ui.dp(a, 32)); setPadding(Ui.dp(a, 6), Ui.dp(a, 6), Ui.dp(a, 6), Ui.dp(a, 6))
        }
        // The visible order is chat, do-list, browser, booking, then menu, because the browser and
        // booking buttons are inserted after index 1. BOOKING is 9 and never matches a list index,
        // so the list items all stay unselected on the booking screen.
        ITEMS.forEachIndexed { i, item ->
            val (icons, label, _) = item; val on = i == sel
            val it = FrameLayout(a).apply {
                if (on) background = Ui.round(Ui.c(a, R.color.soft), Ui.dp(a, 26))
                contentDescription = a.getString(label)
                setOnClickListener { switch(a, i) }
            }
            it.addView(Ui.icon(a, if (on) icons.second else icons.first,
                Ui.c(a, if (on) R.color.ink else R.color.sub)), FrameLayout.LayoutParams(Ui.dp(a, 26), Ui.dp(a, 26), Gravity.CENTER))
            pill.addView(it, Ui.lp(0, Ui.dp(a, 48), 1f))
            // 第 2 个 tab 之后插入浏览器按钮和预约 tab。
            if (i == 1) {
                val globe = Ui.icon(a, R.drawable.ic5_globe, Ui.c(a, R.color.sub))
                val b = FrameLayout(a)
                // Local function that repaints the browser button: brand tint with a rounded
                // background when on, sub tint and no background otherwise.
                fun paint(on: Boolean) {
                    globe.imageTintList = ColorStateList.valueOf(Ui.c(a, if (on) R.color.brand else R.color.sub))
                    b.background = if (on) Ui.round(Ui.c(a, R.color.soft), Ui.dp(a, 26)) else null   // 高亮时加圆底
                }
                paint(browserOn)
                // 让 MainActivity 之后可按浏览器状态重绘该按钮。
                (a as? MainActivity)?.setBrowserTabPaint(::paint)
                b.contentDescription = a.getString(R.string.m_tab_browser)
                b.setOnClickListener {
                    // With a callback, its Boolean result becomes the new highlight. Without one,
                    // it opens the main screen with open_browser set and finishes the current
                    // activity.
                    if (onBrowser != null) paint(onBrowser())
                    else { a.startActivity(Trusted.main(a).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT).putExtra("open_browser", true)); a.overridePendingTransition(0, 0); a.finish() }
                }
                b.addView(globe, FrameLayout.LayoutParams(Ui.dp(a, 26), Ui.dp(a, 26), Gravity.CENTER))   // 图标与其余 tab 同号（26dp）
                pill.addView(b, Ui.lp(0, Ui.dp(a, 48), 1f))
                // 预约 tab：已在预约屏则点击无操作；否则跳到 ShopActivity。
                val onBook = sel == BOOKING
                val cal = FrameLayout(a).apply {
                    if (onBook) background = Ui.round(Ui.c(a, R.color.soft), Ui.dp(a, 26))
                    contentDescription = a.getString(R.string.m_tab_booking)
                    setOnClickListener {
                        if (onBook) return@setOnClickListener
                        a.startActivity(Intent(a, ShopActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)); a.overridePendingTransition(0, 0); if (a !is MainActivity) a.finish()
                    }
                }
                // The booking icon is ink-coloured when selected, brand-coloured when Shop.on(a)
                // returns true, and sub-coloured otherwise.
                cal.addView(Ui.icon(a, if (onBook) R.drawable.ic5_calendar_fill else R.drawable.ic5_calendar_check,
                    Ui.c(a, when { onBook -> R.color.ink; Shop.on(a) -> R.color.brand; else -> R.color.sub })),
                    FrameLayout.LayoutParams(Ui.dp(a, 26), Ui.dp(a, 26), Gravity.CENTER))
                pill.addView(cal, Ui.lp(0, Ui.dp(a, 48), 1f))
            }
        }
        wrap.addView(pill, Ui.lp(-1, -2))
        return wrap
    }

    /** 包内容 + 底栏；键盘弹出时把整个内容一起抬高并隐藏底栏。 */
    fun page(a: Activity, content: View, sel: Int): View {
        // Edge-to-edge drawing means the root must pad itself from the insets delivered below.
        WindowCompat.setDecorFitsSystemWindows(a.window, false)
        val root = Ui.vbox(a).apply { setBackgroundColor(Ui.c(a, R.color.bg)) }
        // page() uses the default bar, so the browser button starts unhighlighted and opens the
        // main screen when tapped.
        val bar = bar(a, sel)
        root.addView(content, Ui.lp(-1, 0, 1f)); root.addView(bar, Ui.lp(-1, -2))
        var tabPad = 0
        fun fitHeight() {
            val vis = Rect().also { root.getWindowVisibleDisplayFrame(it) }
            val loc = IntArray(2); root.getLocationOnScreen(loc)
            // Skip the pass before the first layout, when the height or visible frame is not known
            // yet.
            if (root.height <= 0 || vis.bottom <= 0) return
            // This is how far the root's bottom extends past the visible frame. For example, with
            // the root at y=0 and height 2400 and vis.bottom 1500, rawKb is 900.
            val rawKb = (loc[1] + root.height - vis.bottom).coerceAtLeast(0)
            val screen = a.resources.displayMetrics.heightPixels.coerceAtLeast(root.rootView.height)
            // A keyboard counts as shown when more than 15% of the screen is hidden below the
            // visible frame; with a 2400px screen, 900 > 360.
            val keyboard = screen - vis.bottom > screen * 0.15f
            // An overlap above 70% of the root height is treated as implausible and replaced by
            // the system-bar inset. With a height of 2400, that means anything over 1680.
            val kb = if (rawKb > root.height * 0.70f) tabPad else rawKb
            if (root.paddingBottom != kb) root.setPadding(root.paddingLeft, root.paddingTop, root.paddingRight, kb)
            val vis2 = if (keyboard) View.GONE else View.VISIBLE
            if (bar.visibility != vis2) bar.visibility = vis2
        }
        ViewCompat.setOnApplyWindowInsetsListener(root) { v, ins ->
            val b = ins.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout())
            tabPad = b.bottom
            v.setPadding(b.left, b.top, b.right,
                if (v.paddingBottom == 0) b.bottom else v.paddingBottom)
            // Posted so that fitHeight measures after the new padding has been laid out.
            v.post { fitHeight() }
            WindowInsetsCompat.CONSUMED
        }
        // Re-runs on every layout pass, which is how keyboard show and hide are picked up.
        root.viewTreeObserver.addOnGlobalLayoutListener { fitHeight() }
        return root
    }
}
