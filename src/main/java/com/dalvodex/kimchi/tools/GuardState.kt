/*
 * Mutable per-turn prompt-injection guard state; each ToolEnv creates its own instance as its
 * guard field.
 */
package com.dalvodex.kimchi.tools

/**
 * 프롬프트 인젝션 가드의 턴별 상태.
 */
class GuardState {
    var privateRead = false
    var untrusted = false
    var userText = ""
    internal val grams = HashSet<String>()
    internal val digits = HashSet<String>()
    internal val seen = StringBuilder()
    internal val priv = StringBuilder()
}
