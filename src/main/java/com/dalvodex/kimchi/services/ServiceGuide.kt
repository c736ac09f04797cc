package com.dalvodex.kimchi.services

/** 서비스 인터페이스 — 이름 + 프롬프트 가이드. */
interface ServiceGuide {
    /**
     * A constant Korean label in each object.
     */
    val title: String   // 서비스 이름
    /**
     * Prompt text, outer whitespace trimmed.
     */
    val guide: String   // 이 서비스 관련 도구 사용법
}
