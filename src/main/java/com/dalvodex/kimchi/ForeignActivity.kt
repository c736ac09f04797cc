/*
 * Builds the overseas screen in code and rebuilds it on every resume. It shows a title, language
 * chips that wrap to the screen width, a brand-coloured card of localized ask shortcuts, and a
 * card of items from DoListData's foreign section. Tapping a chip stores the language through
 * Lang. Tapping either kind of row starts the main activity with a do_ask extra (plus do_skill for
 * list rows) and finishes this one. The root column box is created once in onCreate, and draw()
 * clears and refills it.
 */
package com.dalvodex.kimchi

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.appcompat.app.AppCompatActivity

/** 해외 화면 — 언어 선택, 한국어 대행 카드, 해외 할 일 목록. */
class ForeignActivity : AppCompatActivity() {

    /**
     * This is the content column inside the scroll view; draw() empties and refills it, so it must
     * be set in onCreate before onResume runs.
     */
    private lateinit var box: LinearLayout

    /**
     * Holds the localized card heading plus rows of (emoji, row title, text sent as do_ask).
     */
    private class Hero(val title: String, val items: List<Triple<String, String, String>>)

    // 언어 코드 → 표시 이름. 선택은 Lang에 저장된다.
    private val names = linkedMapOf("ko" to "한국어", "en" to "English", "zh-CN" to "简体中文", "zh-TW" to "繁體中文", "ja" to "日本語")

    /**
     * Keys match the codes in names; a code missing here falls back to the English entry in
     * draw().
     */
    private val HERO: Map<String, Hero> = mapOf(
        "ko" to Hero("한국어 전화·예약·문자,\n대신 해 드려요", listOf(
            Triple("📞", "한국어로 대신 전화하기", "가게나 병원에 한국어로 대신 전화해 줘. 어디에 무엇을 물을지 알려 줄게."),
            Triple("📅", "한국어로 예약 잡기", "식당·미용실·병원 예약을 한국어로 대신 잡아 줘."),
            Triple("💬", "한국어 문자 보내기", "한국어로 문자를 대신 써서 보내 줘."),
        )),
        "en" to Hero("I call, book and text\nin Korean for you", listOf(
            Triple("📞", "Call a shop or clinic in Korean", "Please call a place in Korean for me. I'll tell you where and what to ask."),
            Triple("📅", "Make a reservation in Korean", "Please make a reservation in Korean for me (restaurant, salon or clinic)."),
            Triple("💬", "Send a text in Korean", "Please write and send a text message in Korean for me."),
        )),
        "zh-CN" to Hero("韩语电话、预约、短信\n我来替你办", listOf(
            Triple("📞", "用韩语替我打电话", "请用韩语替我给店铺或医院打电话，我告诉你打给谁、问什么。"),
            Triple("📅", "用韩语替我预约", "请用韩语替我预约（餐厅、美发店或医院）。"),
            Triple("💬", "用韩语替我发短信", "请用韩语替我写并发送一条短信。"),
        )),
        "zh-TW" to Hero("韓語電話、預約、簡訊\n我來替你辦", listOf(
            Triple("📞", "用韓語替我打電話", "請用韓語替我打電話給店家或醫院，我告訴你打給誰、問什麼。"),
            Triple("📅", "用韓語替我預約", "請用韓語替我預約（餐廳、美髮店或醫院）。"),
            Triple("💬", "用韓語替我傳簡訊", "請用韓語替我寫並傳送一則簡訊。"),
        )),
        "ja" to Hero("韓国語の電話・予約・メッセージを\n代わりにします", listOf(
            Triple("📞", "韓国語で代わりに電話する", "お店や病院に韓国語で代わりに電話してください。どこに何を聞くか伝えます。"),
            Triple("📅", "韓国語で予約する", "レストラン・美容室・病院の予約を韓国語で代わりに取ってください。"),
            Triple("💬", "韓国語でメッセージを送る", "韓国語でメッセージを書いて代わりに送ってください。"),
        )),
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        box = Ui.vbox(this).apply {
            setPadding(Ui.dp(this@ForeignActivity, 18), Ui.dp(this@ForeignActivity, 18), Ui.dp(this@ForeignActivity, 18), Ui.dp(this@ForeignActivity, 30))
        }
        setContentView(Tabs.page(this, ScrollView(this).apply { addView(box) }, 2))
    }

    /**
     * Rebuilding on each resume reflects the current Lang code and DoListData section whenever the
     * screen comes back.
     */
    override fun onResume() {
        super.onResume()
        draw()
    }

    private fun draw() {
        // Clearing first keeps repeated draws from stacking duplicate views.
        box.removeAllViews()
        val code = Lang.code(this)
        // This may be null; the list card is then still added but stays empty.
        val section = DoListData.foreign(this, code)
        val ctx = this

        box.addView(Ui.text(ctx, getString(R.string.m_menu_foreign), 28f, Ui.c(ctx, R.color.ink), true))

        // 언어 선택 칩을 화면 폭에 맞춰 줄바꿈해 배치한다.
        val langRows = Ui.vbox(ctx)
        var row = Ui.hbox(ctx)
        var rowWidth = 0
        // The limit is the screen width less 40dp, which covers box's 18dp padding on each side.
        val rowLimit = resources.displayMetrics.widthPixels - Ui.dp(ctx, 40)
        names.entries.forEach { (c, n) ->
            val on = c == code
            val pill = Ui.pill(ctx, n, Ui.c(ctx, if (on) R.color.brand else R.color.soft), if (on) Color.WHITE else Ui.c(ctx, R.color.ink)) {
                // The chip for the current language does nothing when tapped.
                if (!on) Lang.set(this@ForeignActivity, c)
            }
            // Measuring unconstrained gives the pill's natural width before it is attached, which
            // the wrap test needs.
            pill.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
            val w = pill.measuredWidth + Ui.dp(ctx, 6)
            // Example: with rowLimit 1000px and w 318px (a 300px pill plus an 18px margin), three
            // pills fit (954). The fourth would reach 1272, so the row is flushed and that pill
            // starts a new one. The rowWidth > 0 test keeps a single over-wide pill on its own row
            // instead of adding an empty row first.
            if (rowWidth > 0 && rowWidth + w > rowLimit) {
                langRows.addView(row, Ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = Ui.dp(ctx, 6) })
                row = Ui.hbox(ctx)
                rowWidth = 0
            }
            row.addView(pill, Ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT, Ui.dp(ctx, 40)).apply { marginEnd = Ui.dp(ctx, 6) })
            rowWidth += w
        }
        // The last row is added here because the loop adds a row only when it overflows.
        langRows.addView(row)
        box.addView(langRows, Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = Ui.dp(ctx, 14) })

        // getValue would throw if "en" were missing, so the English entry must stay in HERO.
        val hero = HERO[code] ?: HERO.getValue("en")
        // 히어로 카드 — 각 행을 누르면 do_ask extra와 함께 메인 화면으로 간다.
        val heroCard = Ui.vbox(ctx).apply {
            background = Ui.round(Ui.c(ctx, R.color.brand), Ui.dp(ctx, 24))
            setPadding(Ui.dp(ctx, 20), Ui.dp(ctx, 20), Ui.dp(ctx, 20), Ui.dp(ctx, 12))
            addView(Ui.text(ctx, hero.title, 24f, Color.WHITE, true))
            hero.items.forEach { (emoji, title, ask) ->
                val item = Ui.hbox(ctx).apply {
                    gravity = Gravity.CENTER_VERTICAL
                    // Translucent black darkens each row against the brand card.
                    background = Ui.round(0x33000000, Ui.dp(ctx, 16))
                    setPadding(Ui.dp(ctx, 14), Ui.dp(ctx, 14), Ui.dp(ctx, 12), Ui.dp(ctx, 14))
                    contentDescription = title
                    setOnClickListener {
                        // FLAG_ACTIVITY_CLEAR_TOP | FLAG_ACTIVITY_SINGLE_TOP means an
                        // existing main activity is reused and anything above it is cleared before
                        // this screen finishes.
                        startActivity(Trusted.main(this@ForeignActivity).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtra("do_ask", ask))
                        finish()
                    }
                }
                item.addView(Ui.text(ctx, emoji, 22f, Color.WHITE), Ui.lp(Ui.dp(ctx, 40), ViewGroup.LayoutParams.WRAP_CONTENT))
                // Width 0 with weight 1 lets the title take the space left between the 40dp emoji
                // column and the 18dp caret.
                item.addView(Ui.text(ctx, title, 17f, Color.WHITE, true), Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                item.addView(Ui.icon(ctx, R.drawable.ic5_caret_right, Color.WHITE), Ui.lp(Ui.dp(ctx, 18), Ui.dp(ctx, 18)))
                addView(item, Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = Ui.dp(ctx, 10) })
            }
        }
        box.addView(heroCard, Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = Ui.dp(ctx, 16) })

        // DoListData의 해외 섹션 항목들.
        val card = Ui.vbox(ctx).apply {
            background = Ui.round(Ui.c(ctx, R.color.card), Ui.dp(ctx, 20))
            setPadding(Ui.dp(ctx, 14), Ui.dp(ctx, 6), Ui.dp(ctx, 14), Ui.dp(ctx, 6))
        }
        // List rows send the item's enAsk and key, and show its en label, whatever the selected
        // language code is.
        section?.items?.forEach { item ->
            val r = Ui.hbox(ctx).apply {
                gravity = Gravity.CENTER_VERTICAL
                setPadding(0, Ui.dp(ctx, 12), 0, Ui.dp(ctx, 12))
                contentDescription = item.en
                setOnClickListener {
                    startActivity(Trusted.main(this@ForeignActivity).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtra("do_ask", item.enAsk).putExtra("do_skill", item.key))
                    finish()
                }
            }
            r.addView(Ui.text(ctx, item.emoji, 22f, Ui.c(ctx, R.color.ink)), Ui.lp(Ui.dp(ctx, 40), ViewGroup.LayoutParams.WRAP_CONTENT))
            r.addView(Ui.text(ctx, item.en, 16f, Ui.c(ctx, R.color.ink), true), Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            r.addView(Ui.icon(ctx, R.drawable.ic5_caret_right, Ui.c(ctx, R.color.sub)), Ui.lp(Ui.dp(ctx, 18), Ui.dp(ctx, 18)))
            card.addView(r)
        }
        box.addView(card, Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = Ui.dp(ctx, 16) })
    }
}
