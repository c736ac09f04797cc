package com.dalvodex.kimchi.tools.medical

import org.json.JSONArray
import org.json.JSONObject
import java.net.URLEncoder

/** 의료 장소 검색어 합성 + 영업중 판정 + 예약 검색 주소 부여. */
object Medical {
    /**
     * Checked before the open signals, so text such as "영업중 · 브레이크타임" counts as closed.
     */
    private val closed = Regex("마감|휴무|휴업|휴진|준비\\s*중|휴게|영업\\s*(종료|전)|진료\\s*(종료|전)|브레이크", RegexOption.IGNORE_CASE)

    /** 지역 + 종류 결합. night + 약국 = 심야약국. */
    fun query(area: String, kind: String, `when`: String): String {
        var k = kind.trim().ifEmpty { "병원" }
        // Order matters. With night, 약국 wins over 소아, so "소아 약국" becomes 심야약국. 응급 is only reached
        // when no night rule matched.
        if (`when` == "night" && k.contains("약국")) k = "심야약국"
        else if (`when` == "night" && (k.contains("소아") || k.contains("어린이"))) k = "달빛어린이병원"
        else if (`when` == "night" && k.contains("병원")) k = "야간진료 병원"
        else if (k.contains("응급")) k = "응급실"
        // With a blank area the leading space is trimmed, e.g. ("", "") gives "병원".
        return "${area.trim()} $k".trim()
    }

    /** 영업중 판정: 종료/휴업 신호가 있으면 아님, 영업중 신호가 있으면 맞음.
     *  open 이 비어 있으면 hours 가 24시간일 때만 맞음. */
    fun isOpen(open: String, hours: String = ""): Boolean {
        if (closed.containsMatchIn(open)) return false
        if (Regex("영업\\s*중|진료\\s*중|24시간").containsMatchIn(open)) return true
        // Any non-blank open text without a known signal counts as not open, whatever the hours
        // say.
        return open.isBlank() && hours.trim() in setOf("24시간", "24시간 영업", "24시간 진료")
    }

    /** 쿼리가 약국·병원 조회 + 현재성("지금")이고, 예약·전화 같은 후속 요청은 아닌지. */
    fun currentLookup(text: String): Boolean {
        val clinic = Regex("약국|병원|소아과|의원|치과|클리닉|pharmac(y|ies)|clinic|hospital|藥局|藥房|药店|药房|医院|醫院|兒科|儿科|薬局|小児科|病院", RegexOption.IGNORE_CASE).containsMatchIn(text)
        val current = Regex("지금|현재|이 시간|문 ?연|open now|currently open|現在|现在|今開|今も", RegexOption.IGNORE_CASE).containsMatchIn(text)
        val needsCall = Regex("예약|전화해|전화해서|보내|문자로|내일|다음 주|tomorrow|book an|call (the|a)|明日|明天|預約|预约|予約", RegexOption.IGNORE_CASE)
        val followUp = needsCall.containsMatchIn(text)
        return clinic && current && !followUp
    }

    /** 장소 JSON → 닫힌 곳 제외 + 예약 검색 주소 부여된 결과. 조용한 빈 결과 방지: 파싱 실패는 error 로 드러낸다. */
    fun filter(placesJson: String, openOnly: Boolean): JSONObject {
        val input = try { JSONObject(placesJson) } catch (e: Throwable) {
            // The parse failure comes back as count 0 plus the first 200 characters of the raw
            // text.
            return JSONObject().put("count", 0).put("error", placesJson.take(200))   // 파싱 못 한 원문 앞부분을 그대로 드러냄
        }
        val arr = input.optJSONArray("places") ?: JSONArray()
        val out = JSONArray()
        for (i in 0 until arr.length()) {
            val p = arr.getJSONObject(i)
            // Each kept place object is changed in place by adding booking_search.
            if (openOnly && !isOpen(p.optString("open"), p.optString("hours"))) continue
            // 장소마다 "이름 예약" 으로 찾는 네이버 검색 주소를 붙인다.
            p.put("booking_search",
                "https://m.search.naver.com/search.naver?query=" +
                    URLEncoder.encode("${p.optString("name")} 예약", "UTF-8"))
            out.put(p)
        }
        // total_seen counts every place before the open filter, so count ≤ total_seen.
        return JSONObject().put("count", out.length()).put("total_seen", arr.length()).put("places", out)
    }
}
