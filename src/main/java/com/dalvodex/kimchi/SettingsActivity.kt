/*
 * Builds a settings screen entirely in code, with no layout file, and writes the choices to Prefs,
 * QuickReply and SharedPreferences only when the pinned save button is tapped. onCreate starts a
 * TextToSpeech engine and calls draw(), and draw() runs again once the engine reports success.
 * Each draw() builds a fresh view tree from the stored values and replaces the content view. The
 * save handler reads the field, checkbox and spinner references captured during that same draw()
 * call. Language, chat clearing and the linked screens act immediately when tapped, without going
 * through save.
 */
package com.dalvodex.kimchi

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.text.InputType
import android.view.View
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.dalvodex.kimchi.friends.CallListenService
import com.dalvodex.kimchi.pc.PcLinkActivity

/** 설정: 언어, 사용자·AI 에이전트 이름, 아침 브리핑, 음성 종류, AI, 결제 한도, 보안. */
class SettingsActivity : AppCompatActivity() {
    /**
     * Nullable because the engine is created in onCreate; the voice preview speaks through it, and
     * onDestroy shuts it down.
     */
    private var tts: TextToSpeech? = null
    private var demo = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        demo = false
        // 화면 캡처·녹화 방지.
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        // 음성 미리듣기용 TTS 엔진. 준비되면 화면을 다시 그린다.
        tts = TextToSpeech(this) { st -> if (st == TextToSpeech.SUCCESS) runOnUiThread { draw() } }
        draw()
    }

    override fun onDestroy() {
        tts?.shutdown()
        super.onDestroy()
    }

    // 텍스트 필드(이름·에이전트 이름 입력 공용).
    private fun field(hint: String, value: String, secret: Boolean = false): EditText {
        val f = EditText(this)
        f.hint = hint
        f.setText(value)
        f.typeface = Ui.regular(this)
        f.textSize = 16f
        f.setTextColor(Ui.c(this, R.color.ink))
        f.setHintTextColor(Ui.c(this, R.color.sub))
        f.background = Ui.round(Ui.c(this, R.color.card), Ui.dp(this, 14), Ui.c(this, R.color.line), Ui.dp(this, 1))
        f.setPadding(Ui.dp(this, 14), Ui.dp(this, 12), Ui.dp(this, 14), Ui.dp(this, 12))
        f.inputType = if (secret) InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            else InputType.TYPE_CLASS_TEXT
        return f
    }

    /**
     * Rebuilds the whole screen, so calling it again discards the previous view tree along with
     * any unsaved edits.
     */
    private fun draw() {
        val body = Ui.vbox(this).apply {
            setPadding(Ui.dp(context, 20), Ui.dp(context, 16), Ui.dp(context, 20), Ui.dp(context, 40))
            setBackgroundColor(Ui.c(context, R.color.bg))
        }
        // 상단 바: 뒤로 버튼 + 제목.
        val header = Ui.hbox(this)
        header.addView(Ui.iconBtn(this, R.drawable.ic5_arrow_left, tr(R.string.s_back)) { finish() },
            Ui.lp(Ui.dp(this, 44), Ui.dp(this, 44)).apply { marginEnd = Ui.dp(this@SettingsActivity, 10) })
        header.addView(Ui.text(this, tr(R.string.s_title), 22f, Ui.c(this, R.color.ink), true), Ui.lp(0, -2, 1f))
        body.addView(header)

        body.addView(Ui.text(this, getString(R.string.lang_title), 14f, Ui.c(this, R.color.sub), true), gapParams())
        val langRow = Ui.hbox(this)
        val chosen = Lang.chosen(this)
        // An empty tag stands for the system language and gets a localized label; other tags must
        // have an entry in Lang.NAMES or the !! throws. The pill for the current language is drawn
        // with inverted colours.
        Lang.TAGS.forEach { tag ->
            val label = if (tag.isEmpty()) getString(R.string.lang_system) else Lang.NAMES[tag]!!
            val on = tag == chosen
            val c = Ui.pill(this, label,
                Ui.c(this, if (on) R.color.ink else R.color.card),
                Ui.c(this, if (on) R.color.bg else R.color.ink)) {
                if (tag != Lang.chosen(this)) Lang.set(this, tag)   // 현재와 다른 언어일 때만 바꾼다
            }
            langRow.addView(c, Ui.lp(-2, -2).apply { marginEnd = Ui.dp(this@SettingsActivity, 8) })
        }
        body.addView(HorizontalScrollView(this).apply {
            isHorizontalScrollBarEnabled = false
            addView(langRow)
        }, gapParams())

        body.addView(Ui.text(this, tr(R.string.s_name), 14f, Ui.c(this, R.color.sub), true), gapParams())
        val nameField = field(tr(R.string.s_name_hint), Prefs.getUserName(this))
        body.addView(nameField, gapParams())

        body.addView(Ui.text(this, tr(R.string.s_agent_name), 14f, Ui.c(this, R.color.sub), true), gapParams())
        val agentField = field(tr(R.string.s_default_agent), Prefs.getAgentName(this))
        body.addView(agentField, gapParams())

        // 아침 브리핑 on/off.
        val briefOn = CheckBox(this).apply {
            text = tr(R.string.s_briefing)
            isChecked = Prefs.getBriefingOn(context)
            textSize = 16f
        }
        body.addView(briefOn, gapParams())

        // 호출어 감지 서비스는 꺼 둔다.
        if (WakeWordService.on(this)) WakeWordService.set(this, false)

        // 백그라운드 호출 듣기 토글(화면에는 붙이지 않는다).
        val listenOn = CheckBox(this).apply {
            text = tr(R.string.s_call_listen)
            isChecked = CallListenService.on(context)
            textSize = 15f
            setOnCheckedChangeListener { _, c -> CallListenService.set(this@SettingsActivity, c) }
        }
        body.addView(Ui.pill(this, tr(R.string.pc_title), Ui.c(this, R.color.card),
            Ui.c(this, R.color.ink)) { startActivity(Intent(this, PcLinkActivity::class.java)) }, gapParams())

        val hourSpinner = Spinner(this).apply {
            adapter = ArrayAdapter(this@SettingsActivity, android.R.layout.simple_spinner_dropdown_item,
                (5..11).map { tr(R.string.s_hour, it) })
            // Maps the stored hour to a position clamped to 0..6; for example, 8 becomes 3, while
            // 4 becomes 0 and 13 becomes 6, shown as the nearest valid hour.
            setSelection((Prefs.getBriefingHour(context) - 5).coerceIn(0, 6))
        }
        body.addView(hourSpinner, gapParams())

        // 음성 스타일 선택.
        body.addView(Ui.text(this, tr(R.string.s_voice), 14f, Ui.c(this, R.color.sub), true),
            gapParams().apply { topMargin = Ui.dp(this@SettingsActivity, 24) })
        val styleKeys = VoiceStyle.STYLES.keys.toList()
        val voiceSpinner = Spinner(this).apply {
            adapter = ArrayAdapter(this@SettingsActivity, android.R.layout.simple_spinner_dropdown_item,
                styleKeys.map { VoiceStyle.label(this@SettingsActivity, it) })
            // If the stored style key is not in STYLES, indexOf gives -1 and the first style is
            // selected.
            setSelection(styleKeys.indexOf(Prefs.getTtsStyle(context)).coerceAtLeast(0))
        }
        body.addView(voiceSpinner, gapParams())
        body.addView(Ui.pill(this, tr(R.string.s_listen), Ui.c(this, R.color.card),
            Ui.c(this, R.color.ink)) {
            // 고른 스타일을 잠시 적용해 미리 들려준 뒤 저장된 값으로 되돌린다.
            val prev = Prefs.getTtsStyle(this)
            val prevVoice = Prefs.getTtsVoice(this)
            // An empty voice is written alongside the chosen style, the same pair the save button
            // stores.
            Prefs.setTtsStyle(this, styleKeys[voiceSpinner.selectedItemPosition])
            Prefs.setTtsVoice(this, "")
            // The style is applied to the engine before the stored values are restored, so the
            // preview uses the chosen style even though nothing is persisted.
            VoiceStyle.apply(this, tts)
            tts?.speak(tr(R.string.s_preview_say, Prefs.getAgentName(this)), TextToSpeech.QUEUE_FLUSH, null, "preview")
            Prefs.setTtsStyle(this, prev); Prefs.setTtsVoice(this, prevVoice)
        }, gapParams())

        // AI 모델 설정 화면.
        body.addView(Ui.text(this, "AI", 14f, Ui.c(this, R.color.sub), true),
            gapParams().apply { topMargin = Ui.dp(this@SettingsActivity, 24) })
        body.addView(Ui.pill(this, tr(R.string.s_ai_open), Ui.c(this, R.color.card),
            Ui.c(this, R.color.ink)) {
            startActivity(Intent(this, AiModelActivity::class.java))
        }, gapParams())

        // AI 전화 설정: 키가 있으면 연결됨으로 표시.
        body.addView(Ui.text(this, "AI 전화", 14f, Ui.c(this, R.color.sub), true),
            gapParams().apply { topMargin = Ui.dp(this@SettingsActivity, 24) })
        // The label reflects only whether a key is stored at the moment draw() runs.
        body.addView(Ui.pill(this, if (AiTel.apiKey(this).isNotEmpty()) "AI 전화 설정 · 연결됨" else "AI 전화 설정 열기",
            Ui.c(this, R.color.card), Ui.c(this, R.color.ink)) {
            startActivity(Intent(this, AiTelActivity::class.java))
        }, gapParams())

        // 자동이체 지출 한도.
        body.addView(Ui.text(this, tr(R.string.s_pay_limit), 14f, Ui.c(this, R.color.sub), true),
            gapParams().apply { topMargin = Ui.dp(this@SettingsActivity, 24) })
        val limits = listOf(10_000, 30_000, 50_000, 100_000, 300_000)
        val payLimitSpinner = Spinner(this).apply {
            adapter = ArrayAdapter(this@SettingsActivity, android.R.layout.simple_spinner_dropdown_item,
                limits.map { tr(R.string.s_won, "%,d".format(Lang.locale(context), it)) })
            // A stored limit that is not one of the five choices falls back to position 1, which
            // is 30,000.
            setSelection(limits.indexOf(Prefs.getAutoPayLimit(context)).let { if (it < 0) 1 else it })
        }
        body.addView(payLimitSpinner, gapParams())

        // 빠른 답장 on/off.
        val quick = CheckBox(this).apply {
            text = tr(R.string.s_quick)
            isChecked = QuickReply.getQuickReplyOn(context)
            textSize = 15f
        }
        body.addView(quick, gapParams().apply { topMargin = Ui.dp(this@SettingsActivity, 24) })

        // 예전 버전이 저장해 둔 외부 API 키를 지운다.
        val sharedPrefs = getSharedPreferences("kimchi_prefs", Context.MODE_PRIVATE)
        // Keys are removed only when present, so opening the screen normally causes no write.
        if (sharedPrefs.contains("seoul_api_key") || sharedPrefs.contains("data_go_kr_key")) {
            sharedPrefs.edit().remove("seoul_api_key").remove("data_go_kr_key").apply()
        }
        for (key in listOf("tmdb_key", "kobis_key", "kmdb_key", "omdb_key")) {
            // Each of the four keys is overwritten with an empty value, and only when a value is
            // currently stored.
            if (SecureBox.get(this, key).isNotEmpty()) SecureBox.put(this, key, "")
        }
        // 스팸 확인·앱 잠금 체크박스는 화면에 붙이지 않는다.
        val spam = CheckBox(this).apply {
            text = tr(R.string.s_spam)
            // The flag reads as true when absent. Because the box is not shown, save writes back
            // whatever value was loaded here.
            isChecked = sharedPrefs.getBoolean("spam_check", true)
            textSize = 16f
        }
        body.addView(Ui.text(this, tr(R.string.s_security), 14f, Ui.c(this, R.color.sub), true),
            gapParams().apply { topMargin = Ui.dp(this@SettingsActivity, 24) })
        val lock = CheckBox(this).apply {
            text = tr(R.string.s_lock)
            isChecked = Prefs.getAppLock(context)
            textSize = 16f
        }
        body.addView(lock, gapParams())
        // The hardware info string is formatted into the protection note under the lock option.
        body.addView(Ui.text(this, tr(R.string.s_protect, SecureBox.hardwareInfo()),
            13f, Ui.c(this, R.color.sub)), gapParams())
        // 구글 자동완성을 쓰지 않으면 설정을 여는 버튼을 보인다.
        body.addView(Ui.text(this, getString(if (GoogleAutofill.isGoogle(this)) R.string.ga_ok else R.string.ga_sub),
            13f, Ui.c(this, R.color.sub)), gapParams())
        // Checked again here so the button appears only when Google autofill is not the active
        // service.
        if (!GoogleAutofill.isGoogle(this)) {
            body.addView(Ui.pill(this, getString(R.string.ga_btn), Ui.c(this, R.color.card),
                Ui.c(this, R.color.ink)) { GoogleAutofill.open(this) }, gapParams())
        }

        // Everything is persisted only here; leaving through the back button keeps the old values,
        // except the language, which is set immediately.
        val save = Ui.pill(this, tr(R.string.s_save), Ui.c(this, R.color.brand), Color.WHITE) {
            Prefs.setUserName(this, nameField.text.toString().trim())
            // A blank agent name is replaced by the localized default rather than being stored
            // empty.
            Prefs.setAgentName(this, agentField.text.toString().trim().ifEmpty { tr(R.string.s_default_agent) })
            Prefs.setBriefingOn(this, briefOn.isChecked)
            // Converts the spinner position back to an hour; for example, position 3 stores 8.
            Prefs.setBriefingHour(this, 5 + hourSpinner.selectedItemPosition)
            // Called after the briefing flag and hour have been stored.
            BriefingWorker.schedule(this)
            Prefs.setTtsStyle(this, styleKeys[voiceSpinner.selectedItemPosition]); Prefs.setTtsVoice(this, "")
            Prefs.setAppLock(this, lock.isChecked)
            // The position indexes the same limits list used to build the adapter, so the stored
            // value is always one of the five amounts.
            Prefs.setAutoPayLimit(this, limits[payLimitSpinner.selectedItemPosition])
            QuickReply.setQuickReplyOn(this, quick.isChecked)
            sharedPrefs.edit().putBoolean("spam_check", spam.isChecked).apply()
            Toast.makeText(this, tr(R.string.s_saved), Toast.LENGTH_SHORT).show()
            finish()
        }

        // 대화 기록 지우기(확인 후 비운다).
        body.addView(Ui.pill(this, tr(R.string.s_clear_chat), Ui.c(this, R.color.card),
            Ui.c(this, R.color.sub)) {
            AlertDialog.Builder(this)
                .setMessage(tr(R.string.s_clear_chat_q))
                .setPositiveButton(tr(R.string.s_delete)) { _, _ ->
                    Prefs.setChatJson(this, "[]")
                    Toast.makeText(this, tr(R.string.s_deleted), Toast.LENGTH_SHORT).show()
                }
                .setNegativeButton(tr(R.string.s_cancel), null)
                .show()
        }, gapParams().apply { topMargin = Ui.dp(this@SettingsActivity, 32) })

        // 본문은 스크롤, 저장 버튼은 아래에 고정.
        val scroll = ScrollView(this).apply { addView(body) }
        val root = Ui.vbox(this).apply { setBackgroundColor(Ui.c(this@SettingsActivity, R.color.bg)); fitsSystemWindows = true }
        // A zero height with weight 1 lets the scroll area take the space left over after the
        // divider and the save button.
        root.addView(scroll, Ui.lp(-1, 0, 1f))
        root.addView(View(this).apply { setBackgroundColor(Ui.c(this@SettingsActivity, R.color.line)) },
            Ui.lp(-1, Ui.dp(this, 1)))
        // The save button is added to root rather than body, so it stays fixed below the scrolling
        // content.
        root.addView(save, Ui.lp(-1, Ui.dp(this, 52)).apply {
            setMargins(Ui.dp(this@SettingsActivity, 20), Ui.dp(this@SettingsActivity, 10),
                Ui.dp(this@SettingsActivity, 20), Ui.dp(this@SettingsActivity, 12)) })
        // Replacing the content view discards the tree from any earlier draw(), including its
        // captured field references.
        setContentView(root)
    }

    /**
     * Full width, wrap-content height, 12dp top margin. A new object is returned on every call, so
     * callers can change topMargin without affecting other views.
     */
    private fun gapParams(): LinearLayout.LayoutParams =
        Ui.lp(-1, -2).apply { topMargin = Ui.dp(this@SettingsActivity, 12) }
}
