package com.dalvodex.kimchi.tools.data

/**
 * Fixed text, including its parenthesised part, returned as is.
 */
private object CardDrugInfo : () -> String { override fun invoke() = "의약품 정보(e약은요)" }
