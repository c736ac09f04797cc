package com.dalvodex.kimchi.tools.ledger

/** 카드 승인·결제 문자 하나. */
data class Pay(val card: String, val amount: Long, val merchant: String, val kind: String,
               val time: String, val category: String)
