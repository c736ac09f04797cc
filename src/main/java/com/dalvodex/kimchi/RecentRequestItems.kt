/*
 * Exposes a section's items as a lazy Sequence, so chained steps run on demand.
 */
package com.dalvodex.kimchi

import kotlin.sequences.Sequence

object RecentRequestItems : (DoListData.Section) -> Sequence<DoListData.Item> {
    override fun invoke(it: DoListData.Section): Sequence<DoListData.Item> {
        return it.items.asSequence()
    }
}
