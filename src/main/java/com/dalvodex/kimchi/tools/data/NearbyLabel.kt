package com.dalvodex.kimchi.tools.data

/**
 * Constant label with no inputs, the same on every call.
 */
private object NearbyLabel : () -> String { override fun invoke() = "근처" }
