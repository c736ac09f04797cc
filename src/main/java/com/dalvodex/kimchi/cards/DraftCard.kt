/*
 * Renders a JSON card object as an editable content draft: a heading picked by platform, an
 * optional target line, title, body and tag fields, a line counting photos and sources, then
 * either a closing status line or a row of action buttons. The object `a` is the shared state.
 * Button handlers write edits and a "done" value back into it through postText and put, then call
 * the host's save, refresh and send. A card whose "done" is non-empty renders with disabled fields
 * and a status line in place of buttons.
 */
package com.dalvodex.kimchi.cards

import android.graphics.Color
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.HorizontalScrollView
import com.dalvodex.kimchi.Browser
import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.Ui
import com.dalvodex.kimchi.tr
import org.json.JSONArray
import org.json.JSONObject

// type:"draft"
//
// 콘텐츠 초안 카드. 보고 고치고, 바로 올리거나 임시저장한다.
class DraftCard(private val h: CardHost) : CardRenderer {
    override val type = "draft"

    /**
     * Maps the platform string to its heading. Any other value, including the empty string
     * optString returns for a missing key, falls back to c_draft.
     */
    private fun head(platform: String): String {
        val act = h.act
        return tr(act,
            when (platform) {
                "blog" -> R.string.c_draft_blog
                "threads" -> R.string.c_draft_threads
                "instagram" -> R.string.c_draft_instagram
                "cafe" -> R.string.c_draft_cafe
                "comment" -> R.string.c_draft_comment
                "dm" -> R.string.c_draft_dm
                "notion" -> R.string.c_draft_notion
                else -> R.string.c_draft
            })
    }

    override fun render(a: JSONObject): View {
        val act = h.act
        // A missing platform becomes "", so it gets the generic heading and none of the title, tag
        // or save-draft branches below.
        val platform = a.optString("platform")
        val box = Ui.vbox(act).apply {
            background = Ui.round(Ui.c(act, R.color.card), Ui.dp(act, 20))
            elevation = 0f
            setPadding(Ui.dp(act, 16), Ui.dp(act, 14), Ui.dp(act, 16), Ui.dp(act, 14))
        }
        box.addView(Ui.text(act, head(platform), 16f, Ui.c(act, R.color.ink), bold = true))
        a.optString("target").takeIf { it.isNotBlank() }?.let {
            box.addView(
                Ui.text(act, tr(act, R.string.c_post_to, it), 13f, Ui.c(act, R.color.sub)),
                Ui.lp(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = Ui.dp(act, 2) }
            )
        }

        // Drives both the read-only state of every field and the early return below.
        val done = a.optString("done") // "" | "post" | "save" | "drop"

        fun makeEdit(value: String, hint: String, size: Float, maxLines: Int): EditText =
            EditText(act).apply {
                setText(value)
                this.hint = hint
                textSize = size
                typeface = Ui.regular(act)
                background = Ui.round(Ui.c(act, R.color.bg), Ui.dp(act, 10))
                setPadding(Ui.dp(act, 10), Ui.dp(act, 8), Ui.dp(act, 10), Ui.dp(act, 8))
                inputType =
                    InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                minLines = 1
                setMaxLines(maxLines)
                isEnabled = done.isEmpty() // 결과가 정해지면 읽기전용
            }

        // The title field is built for every platform but only added to the layout for these
        // three. postText still writes titleEdit back to "title" on other platforms, so the
        // untouched original title is stored again.
        val hasTitle = platform in listOf("blog", "cafe", "notion")
        val titleEdit =
            makeEdit(a.optString("title"), tr(act, R.string.c_hint_title), 15f, maxLines = 2)
        val bodyEdit = makeEdit(a.optString("body"), tr(act, R.string.c_hint_body), 14f, maxLines = 14)
        // A missing or non-array "tags" becomes an empty array, which yields an empty tag field.
        val tags = a.optJSONArray("tags") ?: JSONArray()
        val tagsEdit = makeEdit(
            (0 until tags.length()).joinToString(" ") {
                val t = tags.optString(it)
                if (t.startsWith("#")) t else "#$t"
            },
            tr(act, R.string.c_hint_tags), 13f, maxLines = 3
        )
        if (hasTitle) box.addView(
            titleEdit,
            Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { topMargin = Ui.dp(act, 8) })
        box.addView(
            bodyEdit,
            Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { topMargin = Ui.dp(act, 6) })
        // On other platforms the tag field is hidden, yet postText still re-splits its prefilled
        // text and saves those tags with '#' added.
        if (platform in listOf("blog", "cafe", "instagram")) box.addView(
            tagsEdit,
            Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { topMargin = Ui.dp(act, 6) })

        val meta = mutableListOf<String>()
        // optInt gives 0 when the key is missing, so no photo entry appears. With 3 photos and two
        // sources, both strings are joined by " · " on one line.
        val photos = a.optInt("photos")
        if (photos > 0) meta.add(tr(act, R.string.c_photos_n, photos))
        val srcs = a.optJSONArray("sources")
        if (srcs != null && srcs.length() > 0) meta.add(tr(act, R.string.c_sources_n, srcs.length()))
        if (meta.isNotEmpty()) box.addView(
            Ui.text(act, meta.joinToString(" · "), 13f, Ui.c(act, R.color.sub)),
            Ui.lp(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = Ui.dp(act, 6) }
        )

        // 결과가 정해졌으면 버튼 대신 한 줄로 닫는다.
        if (done.isNotEmpty()) {
            // Any done value other than "save" or "drop", including an unexpected one, shows the
            // posted message.
            val msg = when (done) {
                "save" -> R.string.c_done_save
                "drop" -> R.string.c_dropped
                else -> R.string.c_done_post
            }
            box.addView(
                Ui.text(act, tr(act, msg), 13f, Ui.c(act, R.color.ok), bold = true),
                Ui.lp(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = Ui.dp(act, 8) }
            )
            // Returning here skips postText and the whole button row, so a finished card offers no
            // actions.
            return box
        }

        /** 편집분을 카드에 반영하고, 보낼 본문으로 조립한다. */
        fun postText(): String {
            // Trimming first avoids empty pieces at the edges, and the filter drops the lone ""
            // that splitting an empty string gives. For example, "  #a   #b " becomes ["#a",
            // "#b"], and a blank field stores an empty array.
            val newTags = tagsEdit.text.toString().trim().split(Regex("\\s+")).filter { it.isNotBlank() }
            a.put("title", titleEdit.text.toString())
                .put("body", bodyEdit.text.toString())
                .put("tags", JSONArray(newTags))
            // Appends labelled parts in a fixed order: platform, target, url, photos, title (only
            // when the title field is shown), body, and tags (only when non-empty). "url" is read
            // here but never shown on the card.
            return buildString {
                append(tr(act, R.string.c_dc_platform, platform))
                a.optString("target").takeIf { it.isNotBlank() }?.let { append(tr(act, R.string.c_dc_target, it)) }
                a.optString("url").takeIf { it.isNotBlank() }?.let { append(tr(act, R.string.c_dc_url, it)) }
                val p = a.optInt("photos")
                if (p > 0) append(tr(act, R.string.c_dc_photos, p))
                if (hasTitle) append(tr(act, R.string.c_dc_title, titleEdit.text.toString()))
                append(tr(act, R.string.c_dc_body, bodyEdit.text.toString()))
                if (newTags.isNotEmpty()) append(tr(act, R.string.c_dc_tags, newTags.joinToString(" ")))
            }
        }

        // The same label serves as the button text and is passed into the c_ask_post message.
        val goLabel = tr(
            act,
            when (platform) {
                "notion" -> R.string.c_go_notion
                "dm" -> R.string.c_go_dm
                "comment" -> R.string.c_go_comment
                else -> R.string.c_go_post
            }
        )
        val row = Ui.hbox(act)
        row.addView(Ui.pill(act, goLabel, Ui.c(act, R.color.brand), Color.WHITE) {
            // postText runs before "done" is set, so the edits and the outcome go into the same
            // save.
            val text = postText()
            a.put("done", "post")
            h.save(); h.refresh()
            // notion·instagram·threads 는 4, 그 외는 3
            Browser.publishAllowed += if (platform == "notion" || platform == "instagram" || platform == "threads") 4 else 3
            h.send(tr(act, R.string.c_ask_post, goLabel, text))
        }.apply { textSize = 13f; minHeight = Ui.dp(act, 34) }, Ui.lp(-2, -2))

        // Only blog and cafe get the save-draft button, which adds 2 to the same counter the post
        // button raises.
        if (platform == "blog" || platform == "cafe") row.addView(
            Ui.pill(act, tr(act, R.string.c_save_draft), Ui.c(act, R.color.me), Ui.c(act, R.color.ink)) {
                val text = postText()
                a.put("done", "save")
                h.save(); h.refresh()
                Browser.publishAllowed += 2
                h.send(tr(act, R.string.c_ask_save, text))
            }.apply { textSize = 13f; minHeight = Ui.dp(act, 34) },
            Ui.lp(-2, -2).apply { marginStart = Ui.dp(act, 6) })

        // Rewrite stores the edits but leaves "done" empty and skips refresh, so the card stays
        // editable while the request is sent.
        row.addView(Ui.pill(act, tr(act, R.string.c_rewrite), Ui.c(act, R.color.bg), Ui.c(act, R.color.sub)) {
            val text = postText()
            h.save()
            h.send(tr(act, R.string.c_ask_rewrite, text))
        }.apply { textSize = 13f; minHeight = Ui.dp(act, 34) }, Ui.lp(-2, -2).apply { marginStart = Ui.dp(act, 6) })

        // Remove does not call postText, so unsaved field edits are not written into the card, and
        // nothing is sent.
        row.addView(Ui.pill(act, tr(act, R.string.c_remove), Ui.c(act, R.color.bg), Ui.c(act, R.color.sub)) {
            a.put("done", "drop")
            h.save(); h.refresh()
        }.apply { textSize = 13f; minHeight = Ui.dp(act, 34) }, Ui.lp(-2, -2).apply { marginStart = Ui.dp(act, 6) })

        // Puts the buttons in a horizontal scroller, so they can run past a narrow card instead of
        // being squeezed. The scrollbar is hidden.
        val scroll = HorizontalScrollView(act).apply { isHorizontalScrollBarEnabled = false; addView(row) }
        box.addView(
            scroll,
            Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { topMargin = Ui.dp(act, 10) })
        return box
    }
}
