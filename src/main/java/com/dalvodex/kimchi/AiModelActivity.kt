/*
 * Builds a settings screen, entirely in code, for picking which AI provider is active and storing
 * that provider's key and model. draw() rebuilds the whole view tree from stored state each time:
 * for OpenAI it offers OAuth login or a key plus a model list, with a pinned save button that
 * writes both and closes the screen. For any other provider it offers a key field, a key helper
 * where supported, and a model spinner whose picks are stored at once and marked manual. Model
 * lists are fetched on background threads and merged back on the UI thread. Every action that
 * changes stored state ends by calling draw() again or by finishing the screen.
 */
package com.dalvodex.kimchi

import android.content.ClipboardManager
import android.graphics.Color
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

/**
 * AI 연결·모델 화면. 각 AI 의 API 키와 모델을 한곳에서 관리하고,
 * OpenAI 만 OAuth(구독 로그인) 옵션을 함께 둔다.
 */
class AiModelActivity : AppCompatActivity() {

    /**
     * Holds the OAuth completion time this screen has already drawn. It starts at creation time,
     * so only a login that finishes after the screen opens makes onResume redraw.
     */
    private var oauthSeenAt = System.currentTimeMillis()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 키 입력칸이 스크린샷·최근 앱 미리보기에 비치지 않게 한다.
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        // The first build of the screen; every later change rebuilds it through this same method.
        draw()
    }

    // 일관된 스타일의 입력칸. secret 이면 비밀번호처럼 가린다.
    private fun field(hint: String, value: String, secret: Boolean = false): EditText =
        EditText(this).apply {
            this.hint = hint
            setText(value)
            typeface = Ui.regular(this@AiModelActivity)
            textSize = 16f
            setTextColor(Ui.c(this@AiModelActivity, R.color.ink))
            setHintTextColor(Ui.c(this@AiModelActivity, R.color.sub))
            background = Ui.round(Ui.c(this@AiModelActivity, R.color.card), Ui.dp(this@AiModelActivity, 14))
            setPadding(Ui.dp(this@AiModelActivity, 14), Ui.dp(this@AiModelActivity, 12),
                Ui.dp(this@AiModelActivity, 14), Ui.dp(this@AiModelActivity, 12))
            // The password variation masks what is typed; non-secret fields are plain single-line
            // text.
            inputType = if (secret) InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            else InputType.TYPE_CLASS_TEXT
        }

    override fun onResume() {
        super.onResume()
        // OAuth 로그인이 새로 끝났을 때만 다시 그린다. 그리기 예외는 runCatching 으로 삼킨다.
        if (OAuthManager.doneAt > oauthSeenAt) {
            oauthSeenAt = OAuthManager.doneAt
            runCatching { draw() }
        }
    }

    /**
     * Replaces the whole content view on every call, so the UI always reflects what Prefs and
     * AiProviders hold at that moment. Any text typed but not yet saved is lost on a redraw.
     */
    fun draw() {
        val content = Ui.vbox(this).apply {
            setPadding(Ui.dp(this@AiModelActivity, 20), Ui.dp(this@AiModelActivity, 12),
                Ui.dp(this@AiModelActivity, 20), Ui.dp(this@AiModelActivity, 30))
        }
        // 항목 사이 위쪽 12dp 간격.
        fun gap(): LinearLayout.LayoutParams = Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            topMargin = Ui.dp(this@AiModelActivity, 12)
        }

        // ── 상단 헤더: ‹ 뒤로가기 + 제목 ──
        content.addView(Ui.hbox(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(Ui.iconBtn(this@AiModelActivity, R.drawable.ic5_arrow_left, tr(R.string.s_back)) { finish() },
                Ui.lp(Ui.dp(this@AiModelActivity, 44), Ui.dp(this@AiModelActivity, 44)).apply { marginEnd = Ui.dp(this@AiModelActivity, 10) })
            addView(Ui.text(this@AiModelActivity, "AI 연결·모델", 22f, Ui.c(this@AiModelActivity, R.color.ink), true), Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        })
        content.addView(Ui.text(this, "쓸 AI 를 고르고 내 계정이나 키로 연결해요. 쓴 만큼 그 회사에 직접 내요.",
            14f, Ui.c(this, R.color.sub)), gap())

        // ── AI 서비스 (로고) ──
        content.addView(Ui.text(this, tr(R.string.s_ai), 14f, Ui.c(this, R.color.sub), true),
            gap().apply { topMargin = Ui.dp(this@AiModelActivity, 4) })
        // 선택된 카드는 soft 배경 + brand 테두리.
        content.addView(Ui.hbox(this).apply {
            // One card per provider, each with equal weight in the row; the card matching the
            // stored current id gets the selected styling.
            for (p in AiProviders.ALL) {
                val sel = AiProviders.current(this@AiModelActivity) == p.id
                addView(Ui.vbox(this@AiModelActivity).apply {
                    gravity = Gravity.CENTER
                    setPadding(Ui.dp(this@AiModelActivity, 6), Ui.dp(this@AiModelActivity, 10), Ui.dp(this@AiModelActivity, 6), Ui.dp(this@AiModelActivity, 8))
                    background = Ui.round(Ui.c(this@AiModelActivity, if (sel) R.color.soft else R.color.card),
                        Ui.dp(this@AiModelActivity, 16),
                        stroke = if (sel) Ui.c(this@AiModelActivity, R.color.brand) else Ui.c(this@AiModelActivity, R.color.line),
                        strokePx = if (sel) Ui.dp(this@AiModelActivity, 2) else Ui.dp(this@AiModelActivity, 1))
                    // 누르면 현재 AI 로 저장하고 다시 그린다.
                    setOnClickListener { AiProviders.setCurrent(this@AiModelActivity, p.id); draw() }
                    addView(ImageView(this@AiModelActivity).apply {
                        setImageResource(p.logo); scaleType = ImageView.ScaleType.FIT_CENTER
                    }, Ui.lp(Ui.dp(this@AiModelActivity, 34), Ui.dp(this@AiModelActivity, 34)))
                    addView(Ui.text(this@AiModelActivity, p.label, 13f, Ui.c(this@AiModelActivity, R.color.ink), sel).apply { gravity = Gravity.CENTER; setPadding(0, Ui.dp(this@AiModelActivity, 4), 0, 0) })
                }, Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { marginEnd = Ui.dp(this@AiModelActivity, 6) })
            }
        }, gap())

        // Stays null unless the OpenAI branch assigns it, and that decides whether the pinned
        // bottom save button exists at all.
        var save: (() -> Unit)? = null

        if (AiProviders.current(this) == "openai") {
            // ── 연결 방식: OAuth 버튼 + API 키 칸 ──
            content.addView(Ui.text(this, "ChatGPT 연결", 14f, Ui.c(this, R.color.sub), true),
                gap().apply { topMargin = Ui.dp(this@AiModelActivity, 20) })
            if (Prefs.getOauthLoggedIn(this)) {
                // Because demo is false, this shows the stored OAuth email, or the generic
                // connected label when no email is stored.
                val who = if (demo) tr(R.string.s_connected) else Prefs.getOauthEmail(this).ifEmpty { tr(R.string.s_connected) }
                content.addView(Ui.text(this, "✔ $who", 16f, Ui.c(this, R.color.ok), true), gap())
                content.addView(Ui.pill(this, tr(R.string.s_logout), Ui.c(this, R.color.card), Ui.c(this, R.color.sub)) {
                    OAuthManager.logout(this); draw() }, gap())
            } else {
                content.addView(Ui.pill(this, tr(R.string.s_chatgpt_login), Ui.c(this, R.color.brand), Color.WHITE) {
                    // The callback's first argument is ignored, so the message toast appears for
                    // success and failure alike. It is posted to the UI thread before the toast
                    // and the redraw.
                    OAuthManager.login(this) { _, msg -> runOnUiThread {
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show(); draw() } }
                }, gap())
            }

            // The field always starts empty and the hint shows only the last four characters of
            // the stored key. Leaving it blank keeps the old key, because save writes only
            // non-empty input.
            val keyField = field(
                if (Prefs.getGptKey(this).isNotEmpty()) tr(R.string.s_key_saved, Prefs.getGptKey(this).takeLast(4))
                else tr(R.string.s_key_or), "", secret = true)
            content.addView(keyField, gap())
            if (Prefs.getGptKey(this).isNotEmpty()) {
                content.addView(Ui.pill(this, tr(R.string.s_key_clear), Ui.c(this, R.color.card), Ui.c(this, R.color.sub)) {
                    Prefs.setGptKey(this, ""); draw() }, gap())
            }

            // ── 모델 선택 ──
            content.addView(Ui.text(this, tr(R.string.s_model), 14f, Ui.c(this, R.color.sub), true), gap())
            // The saved model goes first and distinct() drops repeats. For example, saved "x" with
            // defaults ["x","y"] gives ["x","y"]. The list is mutable because the adapter is bound
            // to this same list and the fetch below refills it in place.
            val items = (listOf(Prefs.getGptModel(this)) + ModelList.DEFAULTS).distinct().toMutableList()
            val ad = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, items)
            val spin = Spinner(this).apply {
                adapter = ad
                background = Ui.round(Ui.c(this@AiModelActivity, R.color.card), Ui.dp(this@AiModelActivity, 14),
                    stroke = Ui.c(this@AiModelActivity, R.color.line), strokePx = Ui.dp(this@AiModelActivity, 1))
                setPadding(Ui.dp(this@AiModelActivity, 6), Ui.dp(this@AiModelActivity, 6), Ui.dp(this@AiModelActivity, 6), Ui.dp(this@AiModelActivity, 6))
            }
            content.addView(spin, gap().apply { height = Ui.dp(this@AiModelActivity, 52) })
            // Fetches the model list off the UI thread and applies it back on the UI thread. The
            // isFinishing check skips the update once the screen is closing.
            Thread {
                val models = ModelList.fetch(this)
                runOnUiThread {
                    if (isFinishing) return@runOnUiThread
                    // Prefers the user's current spinner pick over the stored model, so a choice
                    // made while the fetch ran is not lost.
                    val current = spin.selectedItem as? String ?: Prefs.getGptModel(this)
                    items.clear()
                    // Keeps current first, then the defaults, then the fetched models in
                    // descending order. distinct() keeps the first occurrence, so current stays at
                    // index 0.
                    items.addAll((listOf(current) + ModelList.DEFAULTS + models.sortedDescending()).distinct())
                    ad.notifyDataSetChanged()
                    spin.setSelection(items.indexOf(current).coerceAtLeast(0))
                }
            }.start()

            // Runs only from the pinned save button. It writes the key only if one was typed. A
            // null or empty spinner selection stores a fixed fallback model name.
            save = {
                keyField.text.toString().trim().takeIf { it.isNotEmpty() }?.let { Prefs.setGptKey(this, it) }
                (spin.selectedItem as? String)?.takeIf { it.isNotEmpty() }?.let { Prefs.setGptModel(this, it) } ?: Prefs.setGptModel(this, "gpt-6.1-terra")
            }
        }

        // ── 선택한 AI 의 API 키 + 모델 (OpenAI 제외) ──
        val p = AiProviders.ALL.first { it.id == AiProviders.current(this) }
        // Every provider other than OpenAI gets a per-provider key field and model spinner. Here a
        // key is saved through its own button, not the pinned save.
        if (p.id != "openai") {
            // '<AI> API 키' — 무슨 AI 의 키를 넣는지 칸 자체가 말한다.
            val keyField = field(
                if (AiProviders.key(this, p.id).isNotEmpty()) tr(R.string.s_pkey_saved, p.label, AiProviders.key(this, p.id).takeLast(4))
                else tr(R.string.s_pkey, p.label, p.keyHint),
                "", secret = true)
            content.addView(keyField, gap())

            // 엑사원은 자동 설정 화면으로 보낸다.
            if (p.id == "exaone") {
                // Starts the setup screen for this provider and closes this one; reopening this
                // screen builds it again from stored state.
                content.addView(Ui.pill(this, tr(R.string.ex_auto_btn), Ui.c(this, R.color.brand), Color.WHITE) {
                    startActivity(ExaoneSetup.startIntent(this)); finish()
                }, gap())
            }

            // 키 받기 도우미 — 안내에 따라 자동 진행하거나, 클립보드에 복사한 키를 붙여넣는다.
            if (AiKeyAssist.supports(p.id)) {
                content.addView(Ui.text(this, tr(R.string.ak_steps, p.label), 13f, Ui.c(this, R.color.sub)), gap())
                // Hands off to the key helper flow and closes this screen.
                content.addView(Ui.pill(this, tr(R.string.ak_btn), Ui.c(this, R.color.brand), Color.WHITE) {
                    AiKeyAssist.begin(this, p.id); finish()
                }, gap())
                content.addView(Ui.pill(this, tr(R.string.ak_paste), Ui.c(this, R.color.card), Ui.c(this, R.color.ink)) {
                    // A null result means the clipboard gave no usable key for this provider, so
                    // only a hint toast is shown.
                    val key = AiKeyAssist.fromClipboard(this, p.id)
                    if (key == null) {
                        Toast.makeText(this, tr(R.string.ak_paste_none, p.label), Toast.LENGTH_LONG).show()
                    } else AiKeyAssist.connect(this, p.id, key) { ok, model ->
                        // 성공이면 클립보드에 남은 키를 지운다 — 그대로 두면 다른 앱이 읽을 수 있다.
                        if (ok) (getSystemService(ClipboardManager::class.java))?.let { AiKeyAssist.clearClip(it) }
                        // Shows the model that was connected on success, then redraws so the key
                        // hint shows the new key's last four characters.
                        Toast.makeText(this,
                            if (ok) tr(R.string.ak_done, p.label, model) else tr(R.string.ak_fail, p.label),
                            Toast.LENGTH_LONG).show()
                        draw()
                    }
                }, gap())
            }

            content.addView(Ui.text(this, tr(R.string.s_pmodel, p.label), 13f, Ui.c(this, R.color.sub), true), gap())
            // Same ordering rule as the OpenAI list: the stored model comes first, then that
            // provider's defaults without duplicates.
            val items = (listOf(AiProviders.model(this, p.id)) + AiProviders.defaults(p.id)).distinct().toMutableList()
            val ad = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, items)
            // 드롭박스를 내가 직접 고쳤는지 — 아니면 setSelection 만으로 onItemSelected 가 발화한다.
            // 그대로 두면 열자마자 현재 모델이 manual 로 박혀 최신 자동추적이 꺼진다.
            var userPicked = false
            val spin = Spinner(this).apply {
                adapter = ad
                background = Ui.round(Ui.c(this@AiModelActivity, R.color.card), Ui.dp(this@AiModelActivity, 14),
                    stroke = Ui.c(this@AiModelActivity, R.color.line), strokePx = Ui.dp(this@AiModelActivity, 1))
                setPadding(Ui.dp(this@AiModelActivity, 6), Ui.dp(this@AiModelActivity, 6), Ui.dp(this@AiModelActivity, 6), Ui.dp(this@AiModelActivity, 6))
                onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(parent: AdapterView<*>?, v: View?, pos: Int, id: Long) {
                        // Once the first callback has been swallowed, each later pick stores the
                        // model and sets manual. The save button then leaves the model alone.
                        if (!userPicked) { userPicked = true; return }
                        AiProviders.setModel(this@AiModelActivity, p.id, items[pos])
                        AiProviders.setManual(this@AiModelActivity, p.id, true)
                        Toast.makeText(this@AiModelActivity, tr(R.string.s_model_toast, items[pos]), Toast.LENGTH_SHORT).show()
                    }
                    override fun onNothingSelected(parent: AdapterView<*>?) {}
                }
            }
            content.addView(spin, gap().apply { height = Ui.dp(this@AiModelActivity, 52) })
            // 키가 있으면 제공사에서 모델 목록을 받아온다. 비어 있으면 내장 목록을 유지한다.
            if (AiProviders.key(this, p.id).isNotEmpty()) Thread {
                // Fetching and sorting run on the worker thread; only the list swap happens on the
                // UI thread.
                val live = AiProviders.sortedModels(p.id, AiProviders.models(this, p.id))
                runOnUiThread {
                    // An empty fetch result keeps the built-in list as it is.
                    if (isFinishing || live.isEmpty()) return@runOnUiThread
                    val cur = AiProviders.model(this, p.id)
                    items.clear()
                    // For example, live ["b","a"], defaults ["a","c"] and cur "c" give
                    // ["b","a","c"], so idx becomes 2. If the spinner was on position 0, the flag
                    // resets and the programmatic move is ignored.
                    items.addAll((live + AiProviders.defaults(p.id) + cur).distinct())
                    ad.notifyDataSetChanged()
                    // Reset only when the selection moves, so the setSelection below is swallowed
                    // like the first selection and does not mark the model as manual.
                    val idx = items.indexOf(cur).coerceAtLeast(0)
                    // When idx already equals the shown position, the flag is left as it is, so a
                    // later real pick still counts as a user choice.
                    if (idx != spin.selectedItemPosition) userPicked = false
                    spin.setSelection(idx)
                }
            }.start()

            // 저장 — 키를 저장하고, 자동추적(manual 아님)이면 제공사 목록에서 최신 모델로 맞춘다. manual 이면 고른 모델을 그대로 둔다.
            val saveBtnRow = Ui.hbox(this).apply {
                addView(Ui.pill(this@AiModelActivity, tr(R.string.s_key_model_save), Ui.c(this@AiModelActivity, R.color.ink), Ui.c(this@AiModelActivity, R.color.bg)) {
                    // Saves the key only when something was typed; an empty field keeps the stored
                    // key.
                    keyField.text.toString().trim().takeIf { it.isNotEmpty() }?.let { AiProviders.setKey(this@AiModelActivity, p.id, it) }
                    val manual = AiProviders.isManual(this@AiModelActivity, p.id)
                    // The model list is read on a worker thread. The newest model is chosen only
                    // when the provider is not in manual mode; in manual mode best is null and the
                    // stored model stays.
                    Thread { val live = AiProviders.models(this@AiModelActivity, p.id); val best = if (!manual) AiProviders.latest(p.id, live) else null
                        best?.let { AiProviders.setModel(this@AiModelActivity, p.id, it) }
                        // An empty list is reported as a failed key check. Otherwise the toast
                        // names whatever model is stored now, which is the latest one if it was
                        // just updated, and draw() then rebuilds the screen.
                        runOnUiThread { Toast.makeText(this@AiModelActivity, if (live.isEmpty()) tr(R.string.s_key_check_fail) else tr(R.string.s_key_check_ok, AiProviders.model(this@AiModelActivity, p.id)), Toast.LENGTH_LONG).show(); draw() } }.start()
                }, Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { marginEnd = Ui.dp(this@AiModelActivity, 6) })
                addView(Ui.pill(this@AiModelActivity, tr(R.string.s_key_where), Ui.c(this@AiModelActivity, R.color.card), Ui.c(this@AiModelActivity, R.color.ink)) {
                    // Opens the provider's key page in the app's own browser.
                    Browser.openInternal(this@AiModelActivity, p.keyUrl) }, Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            }
            content.addView(saveBtnRow, gap())
            content.addView(Ui.text(this, tr(R.string.s_ai_note), 12f, Ui.c(this, R.color.sub)), gap())
        }

        val page = Ui.vbox(this).apply {
            setBackgroundColor(Ui.c(this@AiModelActivity, R.color.bg)); fitsSystemWindows = true
        }
        // Height 0 with weight 1 lets the scroll area fill all the space above the pinned save
        // button.
        page.addView(ScrollView(this).apply { addView(content) },
            Ui.lp(-1, 0, 1f))
        // 하단 고정 저장 버튼 — 저장 후 화면을 닫는다.
        save?.let { doSave ->
            val act = { doSave(); Toast.makeText(this, tr(R.string.s_saved), Toast.LENGTH_SHORT).show(); finish() }
            // Saving, confirming with a toast and closing happen in that order from one tap.
            page.addView(Ui.pill(this, tr(R.string.s_save), Ui.c(this, R.color.brand), Color.WHITE) { act() },
                Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 52)).apply {
                    setMargins(Ui.dp(this@AiModelActivity, 20), Ui.dp(this@AiModelActivity, 10),
                        Ui.dp(this@AiModelActivity, 20), Ui.dp(this@AiModelActivity, 12))
                })
        }
        // Swapping the content view drops the previous tree, including spinners that a background
        // fetch may still update.
        setContentView(page)
    }

    private val demo get() = false
}
