/*
 * Renders a "connect" card that lists the entries of "rows", each with an icon, a label and a
 * status text, under a header whose right-hand text opens the connections screen through
 * Browser.onConnections. Each row's linked state comes from GoogleWorkspace.named(name) when that
 * finds a workspace, and otherwise from the Browser.isConnected callback. A tap reads workspace
 * data through the host when the row has both a workspace and a "read" object. Otherwise it opens
 * the connections screen if the row is linked, or calls Browser.onConnect with the row's name and
 * url.
 */
package com.dalvodex.kimchi.cards

import android.view.Gravity
import android.view.View
import com.dalvodex.kimchi.Browser
import com.dalvodex.kimchi.GoogleWorkspace
import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.Ui
import com.dalvodex.kimchi.tr
import org.json.JSONArray
import org.json.JSONObject

class ConnectCard(private val h: CardHost) : CardRenderer {
    override val type = "connect"
    override fun render(a: JSONObject): View {
        val act = h.act
        val box = Ui.vbox(act); box.background = Ui.round(Ui.c(act, R.color.card), Ui.dp(act, 20))
        box.setPadding(Ui.dp(act, 6), Ui.dp(act, 6), Ui.dp(act, 6), Ui.dp(act, 6))
        val head = Ui.hbox(act).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(Ui.dp(act, 14), Ui.dp(act, 10), Ui.dp(act, 10), Ui.dp(act, 8))
        }
        head.addView(Ui.text(act, "🔌  ${tr(act, R.string.m_conn_title)}", 17f,
            Ui.c(act, R.color.ink), true), Ui.lp(0, -2, 1f))
        head.addView(Ui.text(act, tr(act, R.string.m_conn_more), 15f,
            Ui.c(act, R.color.sub)).apply {
            setPadding(Ui.dp(act, 10), Ui.dp(act, 6), Ui.dp(act, 4), Ui.dp(act, 6))
            setOnClickListener { Browser.onConnections?.invoke() }
        })
        box.addView(head, Ui.lp(-1, -2))
        val links = a.optJSONArray("rows") ?: JSONArray()
        for (i in 0 until links.length()) {
            // getJSONObject throws JSONException if an entry is not an object, unlike the opt
            // reads used for the fields.
            val item = links.getJSONObject(i)
            val name = item.optString("name")
            val url = item.optString("url")
            val read = item.optJSONObject("read")
            val workspace = GoogleWorkspace.named(name)
            // The elvis only applies when no workspace matched, so a workspace that reports
            // unlinked is never re-checked through isConnected; a null callback counts as not
            // connected.
            val on = workspace?.linked(act) ?: (Browser.isConnected?.invoke(name) == true)
            val row = Ui.hbox(act).apply {
                gravity = Gravity.CENTER_VERTICAL
                background = Ui.round(Ui.c(act, R.color.bg), Ui.dp(act, 16))
                setPadding(Ui.dp(act, 14), Ui.dp(act, 14), Ui.dp(act, 14), Ui.dp(act, 14))
                setOnClickListener {
                    // When "read" lacks keys, the query falls back to an empty string from
                    // optString and the day span to 7.
                    if (workspace != null && read != null) h.readWorkspace(
                        workspace,
                        read.optString("query"),
                        read.optInt("days", 7)
                    )
                    else if (on) Browser.onConnections?.invoke() else Browser.onConnect?.invoke(name, url)
                }
            }
            // The icon falls back to "🔗" and the label falls back to the name, so a row with only
            // "name" still shows both.
            row.addView(
                Ui.text(
                    act,
                    item.optString("icon", "🔗"),
                    22f
                ), Ui.lp(
                    Ui.dp(
                        act,
                        36
                    ), -2
                )
            )
            row.addView(
                Ui.text(act, item.optString("label", name), 17f, Ui.c(act, R.color.ink), true),
                Ui.lp(0, -2, 1f)
            )
            // The status text is workspace_show_results when the row is linked and has "read",
            // m_on when it is only linked, and m_conn_do when it is unlinked. It is coloured ok
            // when linked and brand otherwise.
            row.addView(
                Ui.text(
                    act, tr(
                        act,
                        if (on && read != null) R.string.workspace_show_results
                        else if (on) R.string.m_on else R.string.m_conn_do
                    ), 16f,
                    Ui.c(
                        act, if (on) R.color.ok else R.color.brand
                    ), true
                )
            )
            box.addView(row, Ui.lp(-1, -2).apply { topMargin = Ui.dp(act, 4) })
        }
        return box
    }
}
