/*
 * Shows a bottom sheet for text or images shared in from other apps, and runs one chosen request
 * either right here or in the background. onCreate collects the shared text and stream URIs and
 * attaches any images. When an image was attached, it reads the newest attachment on a worker
 * thread before building the sheet. show builds the views, assigns out, and may press a button
 * automatically. press either hands the request to Share.later and closes, or runs Share.runOnce
 * on a thread and writes the answer into out, so press must only run after show.
 */
package com.dalvodex.kimchi

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.dalvodex.kimchi.phone.Attachments
import com.dalvodex.kimchi.phone.LocalRead
import com.dalvodex.kimchi.phone.MediaIo

/**
 * 다른 앱에서 텍스트/이미지를 공유하면 뜨는 시트. 바로 하지 않는 작업은 뒤로 맡기고
 * 끝나면 알림.
 *
 * 방금 공유된 이미지가 있으면 첨부로 붙이고, 사진 썸네일과 [Share.imageCard]로 만든
 * 카드를 보여줌.
 */
class ShareActivity : AppCompatActivity() {

    /**
     * Assigned only in show. It stays hidden until press makes it visible, then holds the progress
     * label and finally the answer.
     */
    private lateinit var out: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before the intent is read, so a share arriving before onboarding is dropped and the
        // hub opens instead.
        if (!Prefs.getOnboarded(this)) {                    // 온보딩이 우선 — 허브로
            startActivity(Trusted.main(this)); finish(); return
        }

        // Text is taken from EXTRA_TEXT, then EXTRA_PROCESS_TEXT, then "share_text", defaulting to
        // empty. It is trimmed, so a whitespace-only share counts as no text.
        val text = (intent.getCharSequenceExtra(Intent.EXTRA_TEXT)
            ?: intent.getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT)
            ?: intent.getStringExtra("share_text")
            ?: "").toString().trim()

        // 방금 공유된 '이미지' — 1장/여러 장 모두 첨부로.
        val shared = when (intent.action) {
            // SEND_MULTIPLE carries a list and any other action carries one URI. A missing extra
            // gives an empty list in both cases.
            Intent.ACTION_SEND_MULTIPLE ->
                intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM).orEmpty()
            else -> listOfNotNull(intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
        }
        // True only if URIs arrived and Share.attach reports at least one attached. For example,
        // two URIs with 0 attached gives false, so a share with no text then closes at the next
        // check.
        val hasImage = shared.isNotEmpty() && Share.attach(this, shared) > 0

        // Nothing usable, so close without showing any UI.
        if (text.isEmpty() && !hasImage) { finish(); return }

        if (hasImage) {
            // 이미지 읽기는 백그라운드로 — 끝나면 카드에 반영.
            Thread {
                // Reads the last entry of the attachment list. If the list is empty, ocr is null
                // and the plain text card with the image flag is used instead.
                val ocr = Attachments.list(this).lastOrNull()
                    ?.let { LocalRead.read(this, Uri.parse(it.uri), 6) }
                runOnUiThread {
                    // The user may have left while the read ran, so no views are built on a
                    // finishing activity.
                    if (isFinishing) return@runOnUiThread
                    val card = if (ocr != null) Share.imageCard(ocr.text, ocr.codes)
                    else Share.card(text, true)
                    show(card, true, text)
                }
            }.start()
        } else {
            show(Share.card(text, false), false, text)
        }
    }

    private fun show(card: Share.Card, hasImage: Boolean, textIn: String) {
        val root = Ui.vbox(this).apply {
            background = Ui.round(Ui.c(this@ShareActivity, R.color.sheet), Ui.dp(this@ShareActivity, 26))
            setPadding(Ui.dp(this@ShareActivity, 18), Ui.dp(this@ShareActivity, 18),
                Ui.dp(this@ShareActivity, 18), Ui.dp(this@ShareActivity, 16))
        }

        // 제목 — 이미지일 땐 사진 썸네일이 앞에
        root.addView(Ui.hbox(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            // The thumbnail is decoded on the UI thread from the same last attachment. runCatching
            // means a failed decode leaves an empty rounded tile rather than crashing.
            if (hasImage) {
                addView(ImageView(this@ShareActivity).apply {
                    scaleType = ImageView.ScaleType.CENTER_CROP; clipToOutline = true
                    background = Ui.round(Ui.c(this@ShareActivity, R.color.soft), Ui.dp(this@ShareActivity, 14))
                    runCatching {
                        Attachments.list(this@ShareActivity).lastOrNull()?.let {
                            setImageBitmap(MediaIo.loadBitmap(this@ShareActivity, Uri.parse(it.uri), 400))
                        }
                    }
                }, Ui.lp(Ui.dp(this@ShareActivity, 64), Ui.dp(this@ShareActivity, 64)))
            } else {
                addView(Ui.text(this@ShareActivity, card.emoji, 30f).apply {
                    gravity = Gravity.CENTER
                    background = Ui.round(Ui.c(this@ShareActivity, R.color.soft), Ui.dp(this@ShareActivity, 14))
                }, Ui.lp(Ui.dp(this@ShareActivity, 56), Ui.dp(this@ShareActivity, 56)))
            }
            // Width 0 with weight 1 lets the title take whatever space the tile leaves.
            addView(Ui.text(this@ShareActivity, card.title, 17f, Ui.c(this@ShareActivity, R.color.ink), true).apply {
                maxLines = 2; ellipsize = TextUtils.TruncateAt.END
            }, Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = Ui.dp(this@ShareActivity, 14) })
        })

        out = Ui.text(this, "", 15f, Ui.c(this, R.color.ink)).apply {
            visibility = View.GONE; setLineSpacing(Ui.dp(this@ShareActivity, 3).toFloat(), 1f)
            maxLines = 8; ellipsize = TextUtils.TruncateAt.END
        }
        root.addView(out, Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            topMargin = Ui.dp(this@ShareActivity, 14)
        })

        // 주력 버튼
        card.main?.let { m ->
            root.addView(Ui.pill(this, m.label, Ui.c(this, R.color.brand), Color.WHITE) { press(m) },
                Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 52)).apply { topMargin = Ui.dp(this@ShareActivity, 14) })
        }
        if (card.small.isNotEmpty()) {
            root.addView(Ui.hbox(this).apply {
                // Small buttons split the row evenly. The margin goes only between buttons, so the
                // first one sits flush with the edge.
                card.small.forEachIndexed { i, b ->
                    addView(Ui.pill(this@ShareActivity, b.label, Ui.c(this@ShareActivity, R.color.soft), Ui.c(this@ShareActivity, R.color.ink)) { press(b) },
                        Ui.lp(0, Ui.dp(this@ShareActivity, 44), 1f).apply {
                            if (i > 0) marginStart = Ui.dp(this@ShareActivity, 8)
                        })
                }
            }, Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                topMargin = Ui.dp(this@ShareActivity, 8)
            })
        }

        // 한 줄 메모/질문 — 이미지 공유엔 '추가 메모'로, 텍스트 공유엔 '질문'으로.
        val memo = android.widget.EditText(this).apply {
            hint = "한 줄로 맡기기"; typeface = Ui.regular(this@ShareActivity); textSize = 15f
            setSingleLine(); imeOptions = android.view.inputmethod.EditorInfo.IME_ACTION_SEND
            setTextColor(Ui.c(this@ShareActivity, R.color.ink)); setHintTextColor(Ui.c(this@ShareActivity, R.color.sub))
            background = Ui.round(Ui.c(this@ShareActivity, R.color.card), Ui.dp(this@ShareActivity, 22))
            setPadding(Ui.dp(this@ShareActivity, 16), Ui.dp(this@ShareActivity, 11), Ui.dp(this@ShareActivity, 16), Ui.dp(this@ShareActivity, 11))
            setOnEditorActionListener { v, id, _ ->
                val q = v.text.toString().trim()
                // Returning false for other actions or an empty field leaves them to the default
                // editor handling.
                if (id == android.view.inputmethod.EditorInfo.IME_ACTION_SEND && q.isNotEmpty()) {
                    // The label is the first 12 characters of the question. The ask is the
                    // question, a newline, and either a note about the attached capture or the
                    // original shared text. For example, "요약" with text "abc" gives "요약\nabc".
                    press(Share.Btn(q.take(12), q + "\n" + if (hasImage) "(방금 붙인 캡처를 보고)" else textIn)); true
                } else false
            }
        }
        root.addView(memo, Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            topMargin = Ui.dp(this@ShareActivity, 12)
        })

        setContentView(root)
        // Pins the window to the bottom at full width and content height, so it reads as a sheet.
        window.setGravity(Gravity.BOTTOM)
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        // 숏컷에서 들어왔으면 그 길로 바로, 아니면 카드의 자동 버튼.
        val sc = Share.quickPick(card, intent.getStringExtra(Intent.EXTRA_SHORTCUT_ID)) ?: card.auto
        // A shortcut match takes precedence over card.auto. If both are null, nothing is pressed
        // and the sheet waits for a tap. This must follow setContentView, because press writes to
        // out.
        sc?.let { press(it) }
    }

    private fun press(b: Share.Btn) {
        // Deferred request: hand it off, show a toast and close. out is never shown on this path.
        if (!b.now) {
            Share.later(applicationContext, b.label, b.ask)
            Toast.makeText(this, "맡았어요 · 끝나면 알려 드릴게요", Toast.LENGTH_SHORT).show()
            finish(); return
        }
        out.visibility = View.VISIBLE
        out.setTextColor(Ui.c(this, R.color.sub))
        out.text = "${b.label}…"
        val app = applicationContext
        Thread {
            // Any exception turns into an empty answer, which the fallback message below covers.
            val say = runCatching { Share.runOnce(app, b.ask).say }.getOrDefault("")
            runOnUiThread {
                if (isFinishing) return@runOnUiThread
                out.setTextColor(Ui.c(this, R.color.ink))
                // A blank answer shows the fallback text. "**" markers are stripped, so "**done**"
                // becomes "done".
                out.text = say.ifBlank { "읽지 못했어요" }.replace("**", "").trim()
            }
        }.start()
    }
}
