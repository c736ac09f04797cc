package com.dalvodex.kimchi.cards

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.tr
import org.json.JSONObject
import java.net.URLEncoder

/** 지도 딥링크·검색·길안내. */
object MapLinks {
    /**
     * Form encoding, so spaces become "+" and non-ASCII text becomes UTF-8 percent escapes.
     */
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    /** 장소의 표시용 이름 (name 우선, 비어 있으면 title). */
    fun name(p: JSONObject): String = p.optString("name").ifBlank { p.optString("title") }

    /**
     * A coordinate of exactly 0.0 counts as missing, the same as an absent key, so both must be
     * nonzero before routes go straight to the destination.
     */
    private fun hasLL(p: JSONObject): Boolean = p.optDouble("lat", 0.0) != 0.0 && p.optDouble("lng", 0.0) != 0.0

    /** 검색어 (이름 + 주소 앞 네 단어). */
    fun query(p: JSONObject): String {
        // Keeps only the first four space-separated words, e.g. "서울 중구 세종대로 110 3층" gives "서울 중구
        // 세종대로 110". A missing address gives "", which the filter below drops.
        val addr = p.optString("address").split(" ").take(4).joinToString(" ")
        return listOf(name(p), addr).filter { it.isNotBlank() }.joinToString(" ").trim()
    }

    /** 검색어로 동작하는 네이버 지도 웹 URL. */
    fun naverMapWeb(query: String): String = "https://m.map.naver.com/search2/search.naver?query=${enc(query)}"
    fun naverMapWeb(p: JSONObject): String = naverMapWeb(query(p))

    /** 출발지 미상 길안내 폴백 — 챗봇에 가는 길을 묻는 문장. 주소가 있으면 함께 붙인다. */
    fun routeAsk(p: JSONObject): String {
        val addr = p.optString("address").trim()
        return "‘${name(p)}’까지 가는 길 알려줘" + if (addr.isNotEmpty()) " · 주소 $addr" else ""
    }

    /** 챗봇에 그 장소의 메뉴·가격·후기를 URL과 함께 묻는 문장. */
    fun moreAsk(p: JSONObject, url: String): String = "‘${name(p)}’ 메뉴·가격·후기를 자세히 알려줘 ($url)"

    /** 챗봇에 그 장소의 위치를 지도로 보여 달라는 문장. */
    fun mapAsk(p: JSONObject): String {
        val addr = p.optString("address").trim()
        return "‘${name(p)}’" + (if (addr.isNotEmpty()) "($addr)" else "") + " 위치를 지도로 보여줘"
    }

    /**
     * 지도앱별 길찾기 (라벨, 앱 딥링크, 웹 URL).
     * 좌표가 있으면 목적지 좌표로 직행, 없으면 이름+주소 검색 진입.
     */
    fun routes(ctx: Context, p: JSONObject): List<Triple<String, String, String>> {
        val nm = name(p); val q = query(p)
        val la = p.optDouble("lat", 0.0); val ln = p.optDouble("lng", 0.0)
        // Naver and T map take x as longitude and y as latitude, while Kakao's ep and link take
        // latitude first.
        return if (hasLL(p)) listOf(
            Triple(tr(ctx, R.string.c_ml_naver_transit), "nmap://route/public?dlat=$la&dlng=$ln&dname=${enc(nm)}&appname=com.dalvodex.kimchi", "https://m.map.naver.com/route.nhn?menu=route&ename=${enc(nm)}&ex=$ln&ey=$la&pathType=1"),
            Triple(tr(ctx, R.string.c_ml_naver_car), "nmap://route/car?dlat=$la&dlng=$ln&dname=${enc(nm)}&appname=com.dalvodex.kimchi", "https://m.map.naver.com/route.nhn?menu=route&ename=${enc(nm)}&ex=$ln&ey=$la&pathType=0"),
            Triple(tr(ctx, R.string.c_ml_kakao), "kakaomap://route?ep=$la,$ln&by=PUBLICTRANSIT", "https://map.kakao.com/link/to/${enc(nm)},$la,$ln"),
            Triple(tr(ctx, R.string.c_ml_tmap_car), "tmap://route?goalname=${enc(nm)}&goalx=$ln&goaly=$la", "https://map.kakao.com/link/to/${enc(nm)},$la,$ln")
        ) else listOf(
            Triple(tr(ctx, R.string.c_ml_naver), "nmap://search?query=${enc(q)}&appname=com.dalvodex.kimchi", naverMapWeb(q)),
            Triple(tr(ctx, R.string.c_ml_kakao), "kakaomap://search?q=${enc(q)}", "https://m.map.kakao.com/actions/searchView?q=${enc(q)}"),
            Triple(tr(ctx, R.string.c_ml_tmap), "tmap://search?name=${enc(q)}", naverMapWeb(q))
        )
    }

    /** 설치된 지도앱 중에서 고르는 길안내 대화상자. 첫 항목 "여기서"는 챗봇에 가는 길을 묻는다. */
    fun directions(h: CardHost, p: JSONObject) {
        // Only the app deep link in each triple is checked. If resolving throws, that app counts
        // as not installed.
        val live = routes(h.act, p).filter {
            runCatching {
                h.act.packageManager.resolveActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it.second)), 0) != null
            }.getOrDefault(false)
        }
        // 열 수 있는 지도앱이 하나도 없으면 챗봇에 묻는다.
        if (live.isEmpty()) return h.send(routeAsk(p))
        // Index 0 is the chatbot entry, so a picked app sits at live[i - 1].
        val labels = (listOf(tr(h.act, R.string.c_ml_here)) + live.map { it.first }).toTypedArray()
        AlertDialog.Builder(h.act)
            .setTitle(tr(h.act, R.string.c_ml_title, name(p).take(24)))
            .setItems(labels) { _, i ->
                if (i == 0) h.send(routeAsk(p)) else runCatching {
                    h.act.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(live[i - 1].second)))
                }.onFailure { h.send(routeAsk(p)) }  // 열기에 실패하면 챗봇에 묻는다
            }
            .setNegativeButton(tr(h.act, R.string.c_close), null)
            .show()
    }
}
