package com.dalvodex.kimchi.tools.data

/**
 * Constant text, and as a singleton object every reference shares one instance.
 */
private object CardEffective : () -> String { override fun invoke() = "효능" }
