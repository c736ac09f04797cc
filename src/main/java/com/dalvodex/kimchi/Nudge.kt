package com.dalvodex.kimchi

/** 넛지 후보: 종류, 중복 방지 키, 보낼 요청문, 이유 표시, 기본 점수. */
data class Nudge(val kind: String, val key: String, val ask: String, val why: String, val base: Double)
