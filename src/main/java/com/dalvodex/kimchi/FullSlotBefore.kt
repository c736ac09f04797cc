/*
 * Bounds minute values strictly below close, so close itself is excluded.
 */
package com.dalvodex.kimchi

private class FullSlotBefore(private val close: Int) : (Int) -> Boolean {
    override fun invoke(it: Int) = it < close
}
