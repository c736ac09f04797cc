/*
 * Turns a minute count into display text by delegating to Shop.hm.
 */
package com.dalvodex.kimchi

private object FullSlotClock : (Int) -> String {
    override fun invoke(it: Int) = Shop.hm(it)
}
