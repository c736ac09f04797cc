/*
 * Builds a product-list card from a JSON object. It draws a title, tappable rows for unresolved
 * links, one row per item, and a footer naming stores whose products weren't confirmed. render
 * creates a vertical box and hands it to draw, which reads orderChoice, chosen, openProduct and
 * marketPurchase to pick each row's highlight, dimming and buttons. Taps write chosen or
 * orderChoice back into that same JSON object, then save and redraw through the host, so the JSON
 * holds the card's state. placeOrder is the only path that sets orderChoice, and it redraws into
 * the existing box instead of building a new one.
 */
package com.dalvodex.kimchi.cards

import android.graphics.Color
import android.graphics.Paint
import android.text.TextUtils
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import com.dalvodex.kimchi.ImageLoad
import com.dalvodex.kimchi.MarketPurchase
import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.ShopPrefs
import com.dalvodex.kimchi.Taste
import com.dalvodex.kimchi.Ui
import com.dalvodex.kimchi.tr
import org.json.JSONObject

/** Keeps product rendering, order guards, and pick interactions together. */
class ProductsCard(internal val h: CardHost) : CardRenderer {
    /**
     * Key that identifies this renderer as the handler for "products" cards.
     */
    override val type = "products"

    /**
     * Formats with grouping separators before filling the c_won string, e.g. 12900 becomes
     * "12,900".
     */
    private fun won(n: Int) = h.act.tr(R.string.c_won, "%,d".format(n))

    /**
     * draw fills the box directly, so placeOrder can later clear and refill the same box without a
     * new render call.
     */
    override fun render(a: JSONObject): View {
        val box = Ui.vbox(h.act)
        draw(a, box)
        return box
    }

    private fun draw(a: JSONObject, box: LinearLayout) {
        val act = h.act
        // orderChoice and chosen are 1-based item numbers, and 0 means nothing is ordered or
        // picked yet.
        val orderChoice = a.optInt("orderChoice")
        // When either flag is set, rows offer ordering directly instead of the pick, view and
        // watch buttons.
        val hasOpenProduct = a.optBoolean("openProduct") || a.optBoolean("marketPurchase")
        val chosen = a.optInt("chosen", 0)
// 제목이 비어 있으면 기본 문구를 써요.
val title = a.optString("title").ifEmpty { act.tr(R.string.c_pick) }
box.addView(
        Ui.text(act, "🛒 $title", 16f, Ui.c(act, R.color.ink), true),
        Ui.lp(-1, -2).apply { bottomMargin = Ui.dp(act, 6) })
        // Links that couldn't be matched to a product each get a plain text row that asks the host
        // to read the page.
        val unavailableLinks = a.optJSONArray("unavailableLinks")
        unavailableLinks?.let { unavailable ->
            for (i in 0 until unavailable.length()) {
                val p = unavailable.getJSONObject(i)
                val row = Ui.text(
                    act,
                    "${p.optString("title")} · 상품 미확인 · 검색 결과 보기",
                    12f,
                    Ui.c(act, R.color.sub),
                    false
                )
                row.setPadding(0, Ui.dp(act, 4), 0, Ui.dp(act, 4))
                row.setOnClickListener {
                    // The url is read only when the row is tapped, not while drawing.
                    h.send(CardAsk.read(p, p.getString("url")))
                }
                box.addView(row)
            }
        }
        val items = a.optJSONArray("items")
        if (items != null) for (i in 0 until items.length()) {
            val p = items.getJSONObject(i)
            // Captures this row's 1-based number so every order button and row tap orders the same
            // item.
            fun orderThis() = placeOrder(a, box, i + 1, p)
            val comparisonOnly = p.optBoolean("comparisonOnly")
// 선택된 상품은 테두리를 강조해요
val isPick = (if (orderChoice != 0) orderChoice else chosen) == i + 1
val row = Ui.hbox(act).apply {
        gravity = android.view.Gravity.TOP
        background =
                Ui.round(Ui.c(act, R.color.card), Ui.dp(act, 18), Ui.c(act, if (isPick) R.color.brand else R.color.line), Ui.dp(act, if (isPick) 2 else 1))
        elevation = 0f
        setPadding(Ui.dp(act, 10), Ui.dp(act, 10), Ui.dp(act, 12), Ui.dp(act, 10))
        // 이미 고른 상품이 있으면 나머지 상품은 흐리게 보여줘요.
        alpha = if ((orderChoice == 0 && chosen == 0) || isPick) 1.0f else 0.55f
     }
     // 92dp square image, with the item's number overlaid in a 24dp badge inset 4dp from the
     // top-left corner.
     row.addView(FrameLayout(act).also { imageFrame ->
             imageFrame.addView(
                     ImageView(act).apply {
                          scaleType = ImageView.ScaleType.CENTER_CROP
                          // 이미지가 카드 모서리를 비집고 나오지 않도록 실제로 잘라낸다.
                          background = Ui.round(Ui.c(act, R.color.soft), Ui.dp(act, 12))
                          clipToOutline = true
                          ImageLoad.into(this, p.optString("image"))
                      }, FrameLayout.LayoutParams(Ui.dp(act, 92), Ui.dp(act, 92)))
             imageFrame.addView(
                     Ui.text(act, (i + 1).toString(), 13f, Color.WHITE, true).apply {
                         gravity = android.view.Gravity.CENTER
                         background = Ui.round(Ui.c(act, R.color.brand), Ui.dp(act, 12))
                     },
                     FrameLayout.LayoutParams(Ui.dp(act, 24), Ui.dp(act, 24)).apply {
                         setMargins(Ui.dp(act, 4), Ui.dp(act, 4), 0, 0)
                     })
         }, Ui.lp(Ui.dp(act, 92), Ui.dp(act, 92)).apply { marginEnd = Ui.dp(act, 10) })
val info = Ui.vbox(act)
val source = p.optString("source")
// The source appears as a bracketed prefix only when it is non-empty.
val srcTag = if (source.isNotEmpty()) "[$source] " else ""
val nameLine = Ui.text(act, srcTag + p.optString("title"), 14f, Ui.c(act, R.color.ink))
nameLine.maxLines = 2;
nameLine.ellipsize = TextUtils.TruncateAt.END
info.addView(nameLine)
val priceRow = Ui.hbox(act).apply { gravity = android.view.Gravity.BOTTOM }
// A blank discount becomes null, so that case and the literal "0" both skip the discount label.
val disc = p.optString("discount").let {
    if (it.isBlank()) null else it
}
if (disc != null && disc != "0") {
        // Strips any trailing percent sign and spaces before adding exactly one, so "15" and " 15%
        // " both show "15%".
        priceRow.addView(Ui.text(act, disc.trim().trimEnd('%').trim() + "%", 16f, Ui.c(act, R.color.brand), true),
                Ui.lp(-2, -2).apply { marginEnd = Ui.dp(act, 6) })
             }
// A missing or zero price shows the c_price_check text instead, and comparison-only items prefix
// the price with a lowest-price word.
priceRow.addView(
        Ui.text(act, "${if (comparisonOnly) "최저 " else ""}${
                if (p.optInt("price") > 0) won(p.optInt("price")) else act.tr(R.string.c_price_check)
        }", 18f, Ui.c(act, R.color.ink), true))
     // The struck-through original price appears only when it is strictly higher than the current
     // price.
     if (p.optInt("original") > p.optInt("price")) {
        priceRow.addView(
                Ui.text(act, won(p.optInt("original")), 12f, Ui.c(act, R.color.sub), false).apply {
                    paintFlags = paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                }, Ui.lp(-2, -2).apply { marginStart = Ui.dp(act, 6) })
     }
info.addView(priceRow, Ui.lp(-1, -2).apply { topMargin = Ui.dp(act, 2) })
        val badgeRow = Ui.hbox(act)
        p.optJSONArray("badges")?.let { badges ->
            for (j in 0 until minOf(3, badges.length())) {
                val text = badges.optString(j)
                val wow = text.contains("로켓")
                badgeRow.addView(
                        Ui.text(act, text, 11f, if (wow) 0xFF1E6BFF.toInt() else Ui.c(act, R.color.ok), true).apply {
                            background =
                                    Ui.round(if (wow) 0xFFE8F0FF.toInt() else Ui.c(act, R.color.leafSoft), Ui.dp(act, 8))
                            setPadding(Ui.dp(act, 6), Ui.dp(act, 2), Ui.dp(act, 6), Ui.dp(act, 2))
                        },
                        Ui.lp(-2, -2).apply { marginEnd = Ui.dp(act, 4) })
                 }
             }
             // The badge row is attached only when it has at least one badge, so no empty margin
             // is left.
             if (badgeRow.childCount > 0) info.addView(badgeRow, Ui.lp(-1, -2).apply { topMargin = Ui.dp(act, 4) })
        // 별점·리뷰·배송을 한 줄 메타로 보여줘요
val meta = listOf(p.optString("rating").takeIf {
        it.isNotBlank()
    }?.let { "★ $it" }, p.optString("reviews").takeIf {
        it.isNotBlank()
    }?.let { act.tr(R.string.c_reviews_n, it.toIntOrNull()?.let { n -> "%,d".format(n) } ?: it) },
        p.optString("arrive").takeIf { it.isNotBlank() }).filterNotNull()
if (meta.isNotEmpty()) info.addView(Ui.text(act, meta.joinToString(" · "), 12f, Ui.c(act, R.color.sub), false),
        Ui.lp(-1, -2).apply { topMargin = Ui.dp(act, 3) })
// An optional free-text note goes under the meta line.
val note =
        p.optString("note").takeIf { it.isNotBlank() }; if (note != null) info.addView(
        Ui.text(act, note, 12f, Ui.c(act, R.color.sub), false),
        Ui.lp(-1, -2).apply {
    topMargin = Ui.dp(act, 3)
})
// 비교 전용 상품은 판매처·배송비 보기만 보여줘요.
if (comparisonOnly) info.addView(Ui.pill(act, "판매처·배송비 보기", Ui.c(act, R.color.soft), Ui.c(act, R.color.ink)) { h.send(CardAsk.sellers(p, p.optString("url"))) }, Ui.lp(-2, -2).apply { topMargin = Ui.dp(act, 6) })
// 아직 주문 안 끝났을 때만 선택 버튼을 그려요. 주문 끝나면 고른 상품에 '주문서 요청됨'만 남겨요.
else if (orderChoice != 0) { if (isPick) info.addView(Ui.text(act, "주문서 요청됨", 13f, Ui.c(act,
        R.color.ok), true), Ui.lp(-2, -2).apply { topMargin = Ui.dp(act, 6) }) }
else if (hasOpenProduct) info.addView(
        Ui.pill(act, "이 상품 주문하기", Ui.c(act, R.color.brand), Color.WHITE) { orderThis() },
        Ui.lp(-2, -2).apply { topMargin = Ui.dp(act, 6) })
else {
        // This branch is reached only when the item isn't comparison-only, no order exists and no
        // open product is set. Unpicked cards get pick, view and watch buttons, and after a pick
        // only the chosen row shows the picked label.
        if (chosen == 0) {
                info.addView(
                        Ui.hbox(act).apply {
                            addView(
                                      Ui.pill(act, act.tr(R.string.c_this_one), Ui.c(act, R.color.brand), Color.WHITE) {
                                        // Stores the pick, saves and refreshes before the taste
                                        // updates and the message, so the buttons disappear on the
                                        // next draw.
                                        a.put("chosen", i + 1); h.save(); h.refresh()
                                        // 사용자가 고른 상품을 취향 기억에 쌓아요.
                                        val ctx = act; // 학습 키: URL을 우선, 없으면 출처 이름으로 대체해요.
                                        var key = p.optString("url"); if (key.isEmpty()) key = p.optString("source")
                                        ShopPrefs.bump(ctx, key, 1); Taste.fromProduct(ctx, p)
                                        h.send(
                                                act.tr(R.string.c_ask_this_one, i + 1, p.optString("title"), p.optString("url")))
                                     }.apply { textSize = 13f; minHeight = Ui.dp(act, 36);
                                         setPadding(Ui.dp(act, 14), Ui.dp(act, 6), Ui.dp(act, 14), Ui.dp(act, 6)) },
                                      Ui.lp(-2, -2))
                            addView(Ui.pill(act, act.tr(R.string.c_view), Ui.c(act, R.color.bg), Ui.c(act,
                                    R.color.ink)) { h.send(CardAsk.product(p, MarketPurchase.productUrl(p.optString("url")))) }.apply {
                                textSize = 13f; minHeight = Ui.dp(act, 36);
                                setPadding(Ui.dp(act, 14), Ui.dp(act, 6), Ui.dp(act, 14), Ui.dp(act, 6))
                            }, Ui.lp(-2, -2).apply {
                                marginStart = Ui.dp(act, 6)
                            })
                            // 🔔 가격 감시 대화상자를 열어요.
                            addView(
                                    Ui.pill(act, "🔔", Ui.c(act, R.color.bg), Ui.c(act, R.color.ink)) { h.watchDialog(p) }.apply {
                                        textSize = 13f; minHeight = Ui.dp(act, 36);
                                        setPadding(Ui.dp(act, 12), Ui.dp(act, 6), Ui.dp(act, 12), Ui.dp(act, 6))
                                    }, Ui.lp(-2, -2).apply { marginStart = Ui.dp(act, 6) })
                         }, Ui.lp(-1, -2).apply { topMargin = Ui.dp(act, 6) })
                // 주문 가능한 상품에만 주문 버튼을 보여줘요.
                if (p.optBoolean("orderable")) info.addView(
                        Ui.pill(act, "이 상품 주문하기", Ui.c(act, R.color.brand), Color.WHITE) { orderThis() },
                        Ui.lp(-2, -2).apply { topMargin = Ui.dp(act, 6) })
             }
             else if (isPick) info.addView(
                     Ui.text(act, act.tr(R.string.c_picked), 13f, Ui.c(act, R.color.ok), true),
                     Ui.lp(-1, -2).apply { topMargin = Ui.dp(act, 6) })
        }
        // Width 0 with weight 1 lets the text column take whatever space the fixed 92dp image
        // leaves.
        row.addView(info, Ui.lp(0, -2, 1f))
     // 카드를 누르면 상품 자세히를 요청하거나, 주문 가능한 카드면 주문을 시작해요.
     if (!hasOpenProduct || comparisonOnly) {
        // Rows without an open product, and comparison-only rows, open product details when
        // tapped.
        row.setOnClickListener { h.send(CardAsk.product(p, MarketPurchase.productUrl(p.optString("url")))) }
     }
     else if (orderChoice == 0) row.setOnClickListener { orderThis() }
             box.addView(row, Ui.lp(-1, -2).apply { topMargin = Ui.dp(act, 8) })
     }
     // 상품을 확인하지 못한 스토어 이름을 한 줄로 알려요.
     val unavailable = a.optJSONArray("unavailable")
     // The store footer is shown only when items exist and no per-link rows were drawn, so the two
     // notices never appear together.
     if (items != null && unavailableLinks == null && unavailable != null && unavailable.length() > 0) {
        // Keeps each name up to its first "(", so "A(err)" and "B" join as "A·B".
        val names = (0 until unavailable.length()).joinToString("·") { unavailable.optString(it).substringBefore("(") }
        box.addView(Ui.text(act, "구매 가능한 상품 미확인 · $names", 12f, Ui.c(act, R.color.sub), false))
     }
     }

     /** 주문을 준비한 뒤 선택 번호를 저장하고 카드를 다시 그린다. */
     private fun placeOrder(a: JSONObject, box: LinearLayout, no: Int, item: JSONObject) {
        // 이미 주문할 상품을 고른 뒤에는 다시 준비하지 않는다.
        if (a.optInt("orderChoice") != 0) return
        // The callback records the 1-based number, saves, then clears and redraws the box. The
        // guard above stops a second preparation once orderChoice is set.
        h.prepareProductOrder(item) { a.put("orderChoice", no); h.save(); box.removeAllViews(); draw(a, box) }
     }
}
