package com.dalvodex.kimchi.tools.data

/**
 * Fixed notice with no inputs, the same output each time.
 */
private object CardLhApply : () -> String { override fun invoke() = "신청은 LH청약플러스에서 직접" }
