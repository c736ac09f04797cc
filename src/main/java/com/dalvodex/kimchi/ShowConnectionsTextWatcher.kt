/*
 * Filters the connection rows live as the user types. A row stays visible when the trimmed query
 * appears, ignoring case, in the site's name, label or URL.
 */
package com.dalvodex.kimchi

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.TextView

class ShowConnectionsTextWatcher(
    private val rows: List<Pair<MainActivity.Site, View>>,
    private val empty: TextView,
    private val activity: MainActivity
) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
    override fun afterTextChanged(e: Editable?) {
        val q = e.toString().trim()
        // An empty query shows every row, since every string contains the empty string.
        rows.forEach { (s, v) -> v.visibility = if (listOf(s.name, activity.siteLabel(s), s.url).any { it.contains(q, true) }) View.VISIBLE else View.GONE }
        // The label only shows the first 48 characters of the query.
        empty.text = activity.getString(R.string.connection_request_name, q.take(48))
        // The empty-state view appears only for a non-empty query that leaves no row visible.
        empty.visibility = if (q.isNotEmpty() && rows.none { it.second.visibility == View.VISIBLE }) View.VISIBLE else View.GONE
    }

}
