/*
 * Opens the "recent" file listing, with the query both in the title and as the third argument.
 */
package com.dalvodex.kimchi.phone

internal class RecentSearch(private val panel: PhonePanel) : (String) -> Unit { override fun invoke(q: String) = panel.files("recent", "🔎 $q", q) }
