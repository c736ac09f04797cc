package com.dalvodex.kimchi.tools.bus

/** 버스 터미널 하나: kind 는 [BusData.EXPRESS] 또는 [BusData.INTERCITY], code 는 그 예매 사이트의 터미널 코드. */
data class Terminal(val kind: String, val code: String, val name: String)
