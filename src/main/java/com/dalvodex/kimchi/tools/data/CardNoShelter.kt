package com.dalvodex.kimchi.tools.data

/**
 * Constant text with no inputs, so the output never varies.
 */
private object CardNoShelter : () -> String { override fun invoke() = "지상에 있음" }
