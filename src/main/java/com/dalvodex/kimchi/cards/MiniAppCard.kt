/*
 * Renders a "miniapp" card as a horizontal row with an emoji tile and a name and description
 * column. When the catalogue entry for the card's id exists and isn't pending, it also adds an
 * open button and makes the whole card tappable; both launch MiniAppActivity with that id.
 */
package com.dalvodex.kimchi.cards

import android.graphics.Color
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import com.dalvodex.kimchi.MiniAppActivity
import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.Ui
import com.dalvodex.kimchi.friends.MiniApps
import com.dalvodex.kimchi.tr
import org.json.JSONObject

/** 미니앱 카드 [type:"miniapp", id, emoji, name, desc] — 카드 자체가 곧 버튼이다.
 *  id는 카탈로그에서 재조회해 실존하고 대기 중이 아닐 때만 활성 (아니면 받은 이름/이모지로 표시만 한다).
 *  탭 → 미니앱 실행 창 진입. */
class MiniAppCard(private val h: CardHost) : CardRenderer {
    override val type = "miniapp"
    override fun render(a: JSONObject): View {
        val act = h.act
        val id = a.optString("id")
        // real is null when byId finds no entry or the entry has pending set to true, and every
        // interactive part below depends on it.
        val real = MiniApps.byId(act, id)?.takeUnless { it.optBoolean("pending") }
        return Ui.hbox(act).apply {
            background = Ui.round(Ui.c(act, R.color.card), Ui.dp(act, 20),
                Ui.c(act, R.color.lineBrand), Ui.dp(act, 1))
            setPadding(Ui.dp(act, 12), Ui.dp(act, 10), Ui.dp(act, 10), Ui.dp(act, 10))
            // A blank or missing emoji falls back to the puzzle-piece glyph.
            addView(Ui.text(act, a.optString("emoji").ifBlank { "🧩" }, 22f).apply {
                gravity = Gravity.CENTER
                background = Ui.round(Ui.c(act, R.color.soft), Ui.dp(act, 12))
            }, Ui.lp(Ui.dp(act, 44), Ui.dp(act, 44)).apply { marginEnd = Ui.dp(act, 10) })
            addView(Ui.vbox(act).apply {
                // When real exists its name is used even if blank, because optString returns an
                // empty string rather than null, so the payload name is only the fallback for an
                // unresolved id.
                addView(Ui.text(act, real?.optString("name") ?: a.optString("name"), 15f,
                    Ui.c(act, R.color.ink), true).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END })
                // The description line is added only when non-blank, so the column may hold just
                // the name.
                a.optString("desc").takeIf { it.isNotBlank() }?.let {
                    addView(Ui.text(act, it, 12f, Ui.c(act, R.color.sub)).apply {
                        maxLines = 1; ellipsize = TextUtils.TruncateAt.END
                    })
                }
            }, Ui.lp(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            // 실존하는 미니앱일 때만 실행 필 버튼과 카드 탭을 활성화
            if (real != null) {
                addView(Ui.pill(act, tr(act, R.string.ma_open),
                    Ui.c(act, R.color.brand), Color.WHITE) { MiniAppActivity.open(act, id) }.apply {
                    textSize = 13f
                    minHeight = Ui.dp(act, 36)
                    setPadding(Ui.dp(act, 14), Ui.dp(act, 6), Ui.dp(act, 14), Ui.dp(act, 6))
                }, Ui.lp(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                    .apply { marginStart = Ui.dp(act, 8) })
            }
            // The card tap repeats the button's action under the same real check, so an inactive
            // card ignores taps.
            if (real != null) setOnClickListener { MiniAppActivity.open(act, id) }
        }
    }
}
