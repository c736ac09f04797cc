/*
 * Finds out by reflection how many attached photos Browser currently holds. It tries a list of
 * candidate member names, first through a getter and then through the field itself. status turns
 * that count into one of three guidance messages.
 */
package com.dalvodex.kimchi.tools.content

import com.dalvodex.kimchi.Browser

// Browser 가 쥐고 있는 첨부 사진(📎)을 찾아 장 수와 안내 문구를 알려 준다.
object Attachments {
    // Browser 에 첨부 사진이 담기는 변수 이름 후보(차례로 찾아본다)
    private val NAMES = listOf("pendingFiles", "attachedFiles", "pendingUris")

    /** 지금 쥐고 있는 첨부 사진 장 수. 못 찾으면 null. */
    fun count(): Int? {
        // Names are tried in order, and the first one that yields a non-null value decides the
        // count.
        for (name in NAMES) {
            // Any reflection failure, such as a missing field or denied access, becomes null, and
            // the loop moves on to the next name.
            val v = runCatching {
                // 게터를 먼저 찾고, 없거나 null 이면 필드를 직접 읽는다
                val getter = "get" + name.replaceFirstChar { it.uppercase() }
                // For pendingFiles this looks up a public zero-argument getPendingFiles and
                // invokes it on the Browser object.
                Browser::class.java.methods.firstOrNull { it.name == getter && it.parameterCount == 0 }
                    ?.invoke(Browser)
                    ?: Browser::class.java.getDeclaredField(name)
                        .apply { isAccessible = true }.get(Browser)
            }.getOrNull() ?: continue
            // A collection or array reports its size, and any other non-null value counts as one
            // photo.
            return when (v) {
                is Collection<*> -> v.size
                is Array<*> -> v.size
                else -> 1
            }
        }
        // Reaching this point means no candidate name produced a value.
        return null
    }

    fun status(): String {
        val n = count()
        return when {
            n == null ->
                "이 김치에는 아직 첨부 사진을 웹페이지에 넣는 기능이 없음. 사용자에게 화면(🌐)의 사진 버튼을 직접 눌러 사진을 골라 달라고 할 것"
            n == 0 -> "첨부한 사진이 없음. 사진을 넣으려면 사용자에게 📎 로 사진을 먼저 붙여 달라고 할 것"
            else -> "첨부 사진 ${n}장 준비됨"
        }
    }
}
