/*
 * Maps an index to the title of the reply's action there.
 */
package com.dalvodex.kimchi

class CardTitleLookup(private val reply: Reply, private val activity: MainActivity) : (Int) -> CharSequence {
  override fun invoke(i: Int): CharSequence =
    Actions.title(reply.actions.getJSONObject(i), activity)
}
