/*
 * Singleton function object that returns a Msg's text as a CharSequence, passable wherever a (Msg)
 * -> CharSequence lambda is expected.
 */
package com.dalvodex.kimchi

internal object MsgText : (Msg) -> CharSequence { override fun invoke(x: Msg): CharSequence = x.text }
