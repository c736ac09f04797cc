/*
 * Keeps only assistant messages with a positive requestTime, for use as a filter predicate.
 */
package com.dalvodex.kimchi

object AnsweredFilter : Function1<Msg, Boolean> {
    override fun invoke(it: Msg): Boolean = `it`.role == "assistant" && `it`.requestTime > 0
}
