package com.dalvodex.kimchi.tools.idol

/** 이름 인식 결과 — 그룹(idol) ∙ 멤버(member) ∙ 원문(raw). */
data class IdolHit(val idol: Idol?, val member: Member?, val raw: String) {
    val label get() = when {
        idol == null -> raw
        // A solo idol's member is ignored, so the label is just the name.
        member != null && !idol.solo -> "${member.ko}(${idol.ko})"
        else -> idol.ko
    }
    /**
     * Saved as the label, so list() can parse "member(group)" back into a hit.
     */
    val saveName get() = label
    /** 뉴스 검색어 — 그룹 멤버면 "그룹 멤버", 아니면 이름(없으면 원문). */
    val newsQuery get() = when {
        member != null && idol != null && !idol.solo -> "${idol.ko} ${member.ko}"
        else -> idol?.ko ?: raw
    }
    /** 음악 검색어 — 영문 이름, 없으면 원문. */
    val musicQuery get() = idol?.en ?: raw
}
