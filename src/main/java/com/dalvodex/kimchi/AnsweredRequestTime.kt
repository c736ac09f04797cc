/*
 * Maps a message to its requestTime, for use as a selector function.
 */
package com.dalvodex.kimchi

object AnsweredRequestTime : Function1<Msg, Long> {
    override fun invoke(it: Msg): Long = `it`.requestTime
}
