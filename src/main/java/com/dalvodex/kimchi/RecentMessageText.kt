/*
 * Returns a Msg's text, as a reusable function object.
 */
package com.dalvodex.kimchi

object RecentMessageText : (Msg) -> String {
    override fun invoke(it: Msg): String {
        return it.text
    }
}
