/*
 * Immutable message record whose id defaults to a fresh random UUID per instance.
 */
package com.dalvodex.kimchi

import java.util.UUID

data class WaitingAsk(
    val message: String,
    val solo: Boolean,
    val skill: String?,
    val title: String,
    val id: String = UUID.randomUUID().toString(),
)
