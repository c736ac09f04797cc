package com.dalvodex.kimchi.tools.data

/**
 * Constant text with no JSON or numeric input involved.
 */
private object CardSise : () -> String { override fun invoke() = "시세" }
