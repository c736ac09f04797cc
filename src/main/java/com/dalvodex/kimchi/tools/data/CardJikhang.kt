package com.dalvodex.kimchi.tools.data

/**
 * Constant label without inputs, so it is identical on every call.
 */
private object CardJikhang : () -> String { override fun invoke() = "직항" }
