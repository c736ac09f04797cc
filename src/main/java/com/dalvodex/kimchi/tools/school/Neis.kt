/*
 * Parses NEIS Open API JSON replies into school, meal and school-calendar records. Every parser
 * starts with rows(), which takes the row list from the second element of the service array. A
 * missing key, a wrong shape or malformed text therefore gives an empty list instead of an
 * exception, and error() reads the result message separately. Dates in YYYYMMDD form become
 * YYYY-MM-DD, and dish text is split and then cleaned by cleanDish.
 */
package com.dalvodex.kimchi.tools.school

import org.json.JSONArray
import org.json.JSONObject

/** NEIS Open API 응답(학교·급식·학사일정)을 org.json 으로 파싱한다. */
object Neis {
    const val BASE = "https://open.neis.go.kr/hub/"

    data class School(val office: String, val code: String, val name: String,
                      val kind: String, val addr: String)
    data class Meal(val date: String, val type: String, val dishes: List<String>, val kcal: String)
    data class Event(val date: String, val name: String)

    /** NEIS 응답은 {"<svc>": [{head}, {"row":[...]}]} 형태 — row 만 안전하게 뽑는다. */
    private fun rows(json: String, svc: String): JSONArray {
        return runCatching {
            JSONObject(json).optJSONArray(svc)?.optJSONObject(1)?.optJSONArray("row") ?: JSONArray()
        }.getOrNull() ?: JSONArray()
    }

    /** {"RESULT":{"MESSAGE":...}} 의 메시지를 돌려준다(없거나 비었으면 null). */
    fun error(json: String): String? = runCatching {
        JSONObject(json).optJSONObject("RESULT")?.optString("MESSAGE")?.takeIf { it.isNotBlank() }
    }.getOrNull()

    fun schools(json: String): List<School> = rows(json, "schoolInfo").let { a ->
        (0 until a.length()).map { a.getJSONObject(it) }.map {
            School(it.optString("ATPT_OFCDC_SC_CODE"), it.optString("SD_SCHUL_CODE"),
                it.optString("SCHUL_NM"), it.optString("SCHUL_KND_SC_NM"),
                it.optString("ORG_RDNMA"))
        }
    }

    /** 급식 행 → 식단. DDISH_NM 은 <br/> 로 나누고 괄호 숫자 "(5.6)" 등은 제거한다. */
    fun meals(json: String): List<Meal> = rows(json, "mealServiceDietInfo").let { a ->
        (0 until a.length()).map { a.getJSONObject(it) }.map {
            val ymd = it.optString("MLSV_YMD")
            Meal(
                date = if (ymd.length == 8) "${ymd.substring(0, 4)}-${ymd.substring(4, 6)}-${ymd.substring(6)}" else ymd,
                type = it.optString("MMEAL_SC_NM"),
                dishes = it.optString("DDISH_NM").split(Regex("<br\\s*/?>"))
                    .map { d -> cleanDish(d) }.filter { d -> d.isNotEmpty() },
                kcal = it.optString("CAL_INFO"),
            )
        }
    }

    /**
     * For example, "rice (5.6)*" loses the numeric parenthetical and the asterisk, and collapsing
     * spaces and trimming then leave "rice"; parentheses that contain letters are kept.
     */
    fun cleanDish(s: String): String = s
        .replace(Regex("\\([0-9.\\s]+\\)"), "")   // 괄호 숫자 (5.6) 제거
        .replace(Regex("[*#~]+"), "")
        .replace(Regex("\\s+"), " ").trim()

    /** 학사일정 행 → (일자, 행사명). 빈 행사명과 토요휴업일은 걸러내고 중복을 없앤다. */
    fun events(json: String): List<Event> = rows(json, "SchoolSchedule").let { a ->
        (0 until a.length()).map { a.getJSONObject(it) }.map {
            val ymd = it.optString("AA_YMD")
            Event(
                if (ymd.length == 8) "${ymd.substring(0, 4)}-${ymd.substring(4, 6)}-${ymd.substring(6)}" else ymd,
                it.optString("EVENT_NM").trim(),
            )
        }.filter { it.name.isNotEmpty() && it.name != "토요휴업일" }.distinct()
    }
}
