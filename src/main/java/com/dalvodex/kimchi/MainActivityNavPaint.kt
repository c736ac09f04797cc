/*
 * A single stateless instance, shared by every use, that does nothing when called.
 */
package com.dalvodex.kimchi

/**
 * No-op callback.
 */
internal object MainActivityNavPaint : () -> kotlin.Unit {
    override fun invoke() {}
}
