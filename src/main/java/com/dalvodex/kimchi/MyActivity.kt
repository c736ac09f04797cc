/*
 * Builds the "My" tab as a scrolling column of rounded cards, where each row shows an icon, a
 * label, an optional value and a caret, and runs its own action when tapped. onCreate creates the
 * empty container once and wraps it in the tab page. onResume calls draw, which clears the
 * container and rebuilds every card from current preferences, so changes made on other screens
 * show when the user returns. Row actions start another activity, show a dialog or system screen,
 * or send the main screen an extra and then finish this one. The update card appears only when
 * SelfUpdate.enabled is true; it receives status text from a background thread through say, which
 * hands the change to the UI thread.
 */
package com.dalvodex.kimchi

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.dalvodex.kimchi.friends.FriendsActivity

/**
 * 마이 탭 — AI 모델, 연결, 기능, 도움말, 업데이트를 카드 행으로 모아 보여준다.
 */
class MyActivity: AppCompatActivity() {

    /**
     * Assigned in onCreate and filled by label and draw, so draw may only run after onCreate,
     * which the onResume ordering ensures.
     */
    private lateinit var box: LinearLayout

    /** 메인 화면으로 돌아가 채팅 입력칸을 [text] 로 채우게 한다. */
    private fun openAsk(text: String) {
        // With CLEAR_TOP and SINGLE_TOP, an existing main activity is brought forward and handed
        // this intent instead of a new copy being stacked above this tab; the "do_ask" extra
        // carries the question text.
        startActivity(
            Trusted.main(this).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("do_ask", text),
        )
        // Finishing removes this tab, so pressing back from the main screen does not return here.
        finish()
    }

    /** 메인 화면으로 돌아가 [flag] 가 가리키는 화면을 열게 한다. */
    private fun main(flag: String) {
        // The extra's key is the flag itself with the value true, so the caller picks the screen
        // by key name, e.g. main("open_connections").
        startActivity(
            Trusted.main(this).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra(flag, true),
        )
        finish()
    }

    /** 피드백/오류 보고 — 앱이 아닌 OS의 메일 앱에 넘긴다. 메일 앱이 없으면 아무 일도 하지 않는다. */
    private fun mail(subject: String): Result<Unit> = runCatching {
        // When no app handles mailto, startActivity throws, and runCatching turns that into a
        // failed Result that callers ignore; the subject is prefixed with the app name in
        // brackets, e.g. "[App] Report".
        startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
            .putExtra(Intent.EXTRA_EMAIL, arrayOf("support@app.example"))
            .putExtra(Intent.EXTRA_SUBJECT, "[${getString(R.string.app_name)}] $subject"))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Padding in dp is 18 left and right, 14 at the top and 30 at the bottom.
        box = Ui.vbox(this).apply { setPadding(Ui.dp(this@MyActivity, 18), Ui.dp(this@MyActivity, 14), Ui.dp(this@MyActivity, 18), Ui.dp(this@MyActivity, 30)) }
        val root = ScrollView(this).apply { addView(box) }
        setContentView(Tabs.page(this, root, 2))
    }

    override fun onResume() {
        super.onResume()
        draw()  // 돌아오면 모델·토글 상태를 다시 그린다
    }

    // ═══ 행 구성 ═══

    /** 부드러운 카드 한 장 — row()들이 쌓이는 곳. */
    private fun card(): LinearLayout = Ui.vbox(this).apply {
        // Card colour with corners rounded by 20dp; the small vertical padding leaves row spacing
        // to each row's own 10dp padding.
        background = Ui.round(Ui.c(this@MyActivity, R.color.card), Ui.dp(this@MyActivity, 20))
        setPadding(Ui.dp(this@MyActivity, 14), Ui.dp(this@MyActivity, 4), Ui.dp(this@MyActivity, 12), Ui.dp(this@MyActivity, 4))
    }

    /** 카드 한 줄: [칩아이콘]  [라벨]     [값]  ›. */
    private fun row(
        card: LinearLayout,
        iconRes: Int,
        label: String,
        value: String = "",
        go: () -> Unit,
    ) {
        // The click listener sits on the whole line, so the icon, label, value and caret all count
        // as one tap target.
        val line = Ui.hbox(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(0, Ui.dp(this@MyActivity, 10), 0, Ui.dp(this@MyActivity, 10))
            setOnClickListener { go() }
        }
        line.addView(Ui.icon(this, iconRes, Ui.c(this, R.color.iconInk)).apply {
            background = Ui.round(Ui.c(this@MyActivity, R.color.soft), Ui.dp(this@MyActivity, 11))
            setPadding(Ui.dp(this@MyActivity, 8), Ui.dp(this@MyActivity, 8), Ui.dp(this@MyActivity, 8), Ui.dp(this@MyActivity, 8))
        }, Ui.lp(Ui.dp(this, 36), Ui.dp(this, 36)).apply { marginEnd = Ui.dp(this@MyActivity, 12) })
        line.addView(Ui.text(this, label, 16f, Ui.c(this, R.color.ink), true), Ui.lp(0, -2, 1f))
        // The default empty value adds no view, so such rows show only the label and the caret.
        if (value.isNotEmpty()) {
            line.addView(Ui.text(this, value, 14f, Ui.c(this, R.color.sub)),
                Ui.lp(-2, -2).apply { marginEnd = Ui.dp(this@MyActivity, 4) })
        }
        line.addView(Ui.icon(this, R.drawable.ic5_caret_right, Ui.c(this, R.color.sub)),
            Ui.lp(Ui.dp(this, 18), Ui.dp(this, 18)))
        card.addView(line, Ui.lp(-1, -2))
    }

    /**
     * Adds a section heading straight into box rather than into a card, with 20dp above it and 8dp
     * below.
     */
    private fun label(label: Int) {
        Ui.text(this, getString(label), 14f, Ui.c(this@MyActivity, R.color.sub), true).also {
            box.addView(it, Ui.lp(-1, -2).apply {
                topMargin = Ui.dp(this@MyActivity, 20); bottomMargin = Ui.dp(this@MyActivity, 8)
            })
        }
    }

    private fun draw() {
        // draw runs on every resume, so without this clear each return would append a second copy
        // of every card.
        box.removeAllViews()
        val ctx = this

        // ── 점 얼굴 + 에이전트 이름 ──
        box.addView(Ui.hbox(ctx).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(DotFace(ctx), Ui.lp(Ui.dp(ctx, 52), Ui.dp(ctx, 52)).apply { marginEnd = Ui.dp(ctx, 14) })
            // 이름이 비었거나, 한국어가 아닌데 기본 한국어 이름이면 앱 이름을 보여준다.
            val name = Prefs.getAgentName(ctx).let { saved ->
                if (saved.isBlank() || (saved in setOf("\uae40\uce58\ub2f7", "\uae40\uce58") && !Lang.isKo(ctx))) getString(R.string.app_name) else saved
            }
            addView(Ui.text(ctx, name, 24f, Ui.c(ctx, R.color.ink), true))
        }, Ui.lp(-1, -2).apply { bottomMargin = Ui.dp(ctx, 18) })

        // One shared lambda, passed as go to the all-settings row.
        val settings = { startActivity(Intent(ctx, SettingsActivity::class.java)) }

        // ── AI 모델: 현재 제공자 이름을 값으로 ──
        val ai = card()
        val current = AiProviders.current(ctx)
        // If no provider in ALL has the current id, the raw id itself becomes the shown value.
        val aiLabel = AiProviders.ALL.firstOrNull { it.id == current }?.label ?: current
        row(ai, R.drawable.ic5_robot, getString(R.string.m_my_ai), aiLabel) {
            startActivity(Intent(ctx, AiModelActivity::class.java))
        }
        box.addView(ai, Ui.lp(-1, -2))

        // ── 안전 안내 ──
        val safe = card()
        row(safe, R.drawable.ic5_shield_check, getString(R.string.m_my_safe)) {
            AlertDialog.Builder(ctx)
                .setTitle(getString(R.string.m_my_safe))
                .setMessage(getString(R.string.m_my_safe_long))
                .setPositiveButton(getString(R.string.m_ok), null)
                .show()
        }
        box.addView(safe, Ui.lp(-1, -2).apply { topMargin = Ui.dp(ctx, 10) })

        // ── 연결과 범위 ──
        val conn = card()
        // Counts the "connected" string set stored in "kimchi_prefs"; a missing set falls back to
        // the empty default and shows 0.
        val people = getSharedPreferences("kimchi_prefs", 0)
            .getStringSet("connected", emptySet())!!.size
        row(conn, R.drawable.ic5_link,
            getString(R.string.m_my_conn),
            getString(R.string.m_my_count, people),
        ) { main("open_connections") }
        row(conn, R.drawable.ic5_users, getString(R.string.m_my_scope)) { FriendsActivity.open(ctx) }
        box.addView(conn, Ui.lp(-1, -2).apply { topMargin = Ui.dp(ctx, 10) })

        // ── 기능 ──
        label(R.string.m_my_use)
        val use = card()
        // The value reads as connected only when AiTel.apiKey is non-empty; otherwise it stays
        // blank and row leaves it out.
        row(use, R.drawable.ic5_phone,
            getString(R.string.l_my_tel),
            if (AiTel.apiKey(ctx).isNotEmpty()) getString(R.string.l_connected) else "",
        ) { startActivity(Intent(ctx, AiTelActivity::class.java)) }
        // 알림 설정은 Android 시스템 화면으로 보낸다.
        row(use, R.drawable.ic5_bell, getString(R.string.m_my_notif)) {
            // runCatching means a device without this settings screen does nothing instead of
            // crashing.
            runCatching {
                startActivity(Intent("android.settings.APP_NOTIFICATION_SETTINGS")
                    .putExtra("android.provider.extra.APP_PACKAGE", packageName))
            }
        }
        row(use, R.drawable.ic5_squares_four, getString(R.string.m_my_widget)) {
            val manager = AppWidgetManager.getInstance(ctx)
            // A pin request goes out only when the launcher supports pinning; otherwise the tap
            // has no effect.
            if (manager.isRequestPinAppWidgetSupported) {
                manager.requestPinAppWidget(ComponentName(ctx, KimchiWidget::class.java), null, null)
            }
        }
        // A fixed leading prefix is removed from the shared string, and the rest is trimmed before
        // it is used as the label.
        row(use, R.drawable.ic5_heart, getString(R.string.m_menu_taste).removePrefix("\ud83d\udc9b").trim()) {
            startActivity(Intent(ctx, TasteActivity::class.java))
        }
        // go is named because the value argument keeps its default.
        row(use, R.drawable.ic5_gear_six, getString(R.string.m_my_all), go = settings)
        box.addView(use, Ui.lp(-1, -2))

        // ── 도움말 ──
        label(R.string.m_my_help_t)
        val help = card()
        row(help, R.drawable.ic5_info, getString(R.string.l_my_intro)) {
            startActivity(Intent(ctx, OnboardingActivity::class.java))
        }
        row(help, R.drawable.ic5_question, getString(R.string.m_my_help)) {
            openAsk(getString(R.string.m_my_help_ask))
        }
        row(help, R.drawable.ic5_flag, getString(R.string.m_my_report)) {
            mail(getString(R.string.m_my_report))
        }
        row(help, R.drawable.ic5_chat_text, getString(R.string.m_my_feedback)) {
            mail(getString(R.string.m_my_feedback))
        }
        row(help, R.drawable.ic5_globe, getString(R.string.m_my_sources)) { Sources.show(ctx) }
        row(help, R.drawable.ic5_file_text, getString(R.string.m_my_terms)) {
            // runCatching keeps a failed page open from crashing the tab.
            runCatching { Browser.openInternal(ctx, "https://app.example/privacy/") }
        }
        box.addView(help, Ui.lp(-1, -2))

        // Falls back to an empty version string if the package lookup throws.
        val version = runCatching { packageManager.getPackageInfo(packageName, 0).versionName }.getOrDefault("")

        // 업데이트 상태 글씨는 백그라운드 스레드에서도 오므로 UI 스레드에서 바꾼다.
        fun say(state: TextView, t: String) {
            runOnUiThread {
                // Status may arrive after the activity is gone, for example after recreate or
                // leaving the tab, in which case the update is dropped.
                if (!isDestroyed) {
                    state.text = t
                    // Blank text hides the status line, so an empty message collapses it.
                    state.visibility = if (t.isBlank()) View.GONE else View.VISIBLE
                }
            }
        }

        // ── 자체 업데이트 ──
        if (SelfUpdate.enabled) {
            val upd = card()
            val state = Ui.text(ctx, "", 13f, Ui.c(ctx, R.color.sub)).apply {
                visibility = View.GONE
                setPadding(Ui.dp(ctx, 16), Ui.dp(ctx, 4), Ui.dp(ctx, 16), Ui.dp(ctx, 10))
            }
            row(upd, R.drawable.ic5_arrow_clockwise, getString(R.string.up_row)) {
                // Order matters: the busy text shows first, then onState is hooked, then the
                // thread starts, so progress callbacks have a target before run begins; run's
                // return value becomes the final text.
                say(state, getString(R.string.up_busy))
                // onState is a single slot on SelfUpdate, so each tap replaces any earlier
                // listener with this screen's status view.
                SelfUpdate.onState = { t -> say(state, t) }
                Thread { say(state, SelfUpdate.run(applicationContext, true)) }.start()
            }
            row(upd, R.drawable.ic5_globe,
                getString(R.string.up_auto) + " \u00b7 " +
                    getString(if (SelfUpdate.auto(ctx)) R.string.s_on else R.string.s_off),
            ) {
                // recreate rebuilds the activity so the row's on or off suffix shows the new
                // setting.
                SelfUpdate.setAuto(ctx, !SelfUpdate.auto(ctx))
                recreate()
            }
            val sub = Ui.text(ctx, getString(R.string.up_auto_sub), 12f, Ui.c(ctx, R.color.sub)).apply {
                setPadding(Ui.dp(ctx, 16), 0, Ui.dp(ctx, 16), Ui.dp(ctx, 10))
            }
            // The hint and the status view are added after both rows, so they sit at the bottom of
            // the card with the status last.
            upd.addView(sub)
            upd.addView(state)
            box.addView(upd, Ui.lp(-1, -2).apply { topMargin = Ui.dp(ctx, 12) })
        }

        // ── 버전 ──
        box.addView(Ui.text(ctx, getString(R.string.m_my_ver, version), 13f, Ui.c(ctx, R.color.sub)).apply {
            gravity = Gravity.CENTER
        }, Ui.lp(-1, -2).apply { topMargin = Ui.dp(ctx, 20) })
    }
}
