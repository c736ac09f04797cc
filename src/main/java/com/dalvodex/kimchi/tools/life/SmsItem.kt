package com.dalvodex.kimchi.tools.life

/** 문자 한 건: 수신 시각(ms), 발신 번호, 본문. */
data class SmsItem(val date: Long, val addr: String, val body: String)
