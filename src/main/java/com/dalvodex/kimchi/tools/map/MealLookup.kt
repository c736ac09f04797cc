package com.dalvodex.kimchi.tools.map

import com.dalvodex.kimchi.Msg

/** Deterministic parser for local meal requests. */
object MealLookup {

    /**
     * area stays empty when no neighborhood is known, as happens when the third path finds no
     * earlier local request.
     */
    data class Request(val cuisine: String, val area: String = "")

    val cuisines = listOf("한식", "일식", "중식", "양식", "분식")

    private val meal = Regex("배고|시켜\\s*먹|뭐\\s*먹|메뉴|가까운\\s*데|음식|맛집|식당|라멘|초밥")
    private val choice = Regex("(한식|일식|중식|양식|분식)(?:으로|로)?\\s*[ㄱㅋ.!~]*")
    private val local = Regex(
        "([가-힣0-9·]+(?:\\s+[가-힣0-9·]+){0,2}?)\\s+(한식|일식|중식|양식|분식)\\s*(?:맛집|식당)" +
            "(?:을|를)?(?:\\s*(?:추천해|찾아|보여)\\s*(?:줘|주세요))?[?!.~]*",
    )
    private val menu = Regex("(?:배고픈데\\s*)?(?:오늘\\s*)?(?:뭐\\s*)+(?:시켜\\s*)?먹을까[요?!.~]*")
    /**
     * Words that mark a phrase as a description rather than a place, so "근처 한식 맛집" yields no area
     * "근처".
     */
    private val areaWords = Regex("(?:추천|저렴|가성비|제일|좋은|맛있는|배달|주차|가까운|조용|아이|근처|주변|우리|여기)")
    private val areaReply = Regex("어느 동네에서 (한식|일식|중식|양식|분식) 식당을 찾을까요\\?")
    private val locality = Regex("[가-힣0-9·]{1,12}(?:\\s+[가-힣0-9·]{1,12}){0,2}")

    fun request(text: String, previous: List<Msg>): Request? {
        val lastMsg = previous.lastOrNull()?.takeIf { it.role == "assistant" }
        /**
         * This path applies only when the last message is the assistant's exact area question, and
         * it reuses the cuisine captured from that question.
         */
        areaReply.matchEntire(lastMsg?.text.orEmpty())?.let { match ->
            if (text.trim().matches(locality) && !areaWords.containsMatchIn(text) &&
                !choice.matches(text.trim()) &&
                !Regex("취소|그만|모르|됐어|싫어|말고|줘|주세요").containsMatchIn(text)
            ) return Request(match.groupValues[1], text.trim())
        }

        local.matchEntire(text.trim())?.let { match ->
            val area = match.groupValues[1]
            // For example, "강남역 일식 맛집 추천해줘" gives Request("일식", "강남역").
            if (!areaWords.containsMatchIn(area)) return Request(match.groupValues[2], area)
        }

        /**
         * The whole trimmed text must be a cuisine choice such as "중식으로!"; anything else returns
         * null here.
         */
        val picked = choice.matchEntire(text.trim())?.groupValues?.get(1) ?: return null
        val actionQuestion = lastMsg?.actions?.optJSONObject(0)?.optString("question")
        /**
         * The choice is accepted only if the last assistant message mentions food or its first
         * action asked "어떤 음식을 찾을까요?".
         */
        if (lastMsg == null || (!meal.containsMatchIn(lastMsg.text) && actionQuestion != "어떤 음식을 찾을까요?")) return null
        /**
         * Searches the last four messages, newest first, for a user line that was a local request,
         * and reuses its area.
         */
        val earlier = previous.takeLast(4).asReversed().filter { it.role == "user" }
            .firstNotNullOfOrNull {
                local.matchEntire(it.text.trim())?.groupValues?.get(1)?.takeIf { area -> !areaWords.containsMatchIn(area) }
            }
        return Request(picked, earlier.orEmpty())
    }

    /** Whether the text asks what to eat without naming a cuisine. */
    fun choosing(text: String) = menu.matches(text.trim())
}
