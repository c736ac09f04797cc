package com.dalvodex.kimchi.tools.data

import android.content.Context
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.TimeUnit
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * 김치 데이터 서버 클라이언트: `kind` 하나를 서명한 GET 으로 묻고 {rows, note, …} JSON 을 받는다.
 * 서버 주소는 설정 값 `data_base_url`(kimchi_prefs), 없으면 [DEFAULT].
 */
object KimchiData {
    const val DEFAULT = "https://api.example"
    const val PREF = "data_base_url"

    @Volatile private var app: Context? = null

    private val http = OkHttpClient.Builder().callTimeout(20, TimeUnit.SECONDS).build()

    /** 앱 Context 를 묶어 둔다(앱 하나라 몇 번 불러도 같은 Context). */
    fun bind(ctx: Context) {
        app = ctx.applicationContext
    }

    private fun sp(ctx: Context) = ctx.getSharedPreferences("kimchi_prefs", Context.MODE_PRIVATE)

    /** 서버 주소(끝 / 없음). 설정 값이 있으면 그 주소. */
    fun base(): String = app?.let { sp(it).getString(PREF, null) }?.takeIf { it.isNotBlank() }?.trimEnd('/') ?: DEFAULT

    /** 이 설치의 ID — 처음 부를 때 만든다. */
    private fun installId(): String {
        val ctx = app ?: return ""
        return sp(ctx).getString("data_install_id", null) ?: UUID.randomUUID().toString().also {
            sp(ctx).edit().putString("data_install_id", it).apply()
        }
    }

    /** 서버 요청 서명 헤더: 설치 ID, 시각(ms), HMAC-SHA256(설치 ID, "시각\n경로+쿼리"). */
    fun authHeaders(pathAndQuery: String): Map<String, String> {
        val id = installId()
        val ts = System.currentTimeMillis().toString()
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(id.ifEmpty { "-" }.toByteArray(), "HmacSHA256"))
        val sig = mac.doFinal("$ts\n$pathAndQuery".toByteArray()).joinToString("") { "%02x".format(it) }
        return mapOf("x-kimchi-id" to id, "x-kimchi-ts" to ts, "x-kimchi-sig" to sig)
    }

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8").replace("+", "%20")

    /** 서버에 [kind] 를 묻는다. 빈 값 인자는 빼고 보낸다. 실패하면 HTTP 코드나 "키 없음"을 담아 던진다. */
    fun get(kind: String, params: Map<String, String>): JSONObject {
        val q = params.filterValues { it.isNotBlank() }.entries.joinToString("&") { "${enc(it.key)}=${enc(it.value)}" }
        val path = "/v1/data/${enc(kind)}" + if (q.isEmpty()) "" else "?$q"
        val req = Request.Builder().url(base() + path).header("Accept", "application/json")
            .also { b -> authHeaders(path).forEach { (k, v) -> b.header(k, v) } }.build()
        http.newCall(req).execute().use { r ->
            val body = r.body?.string().orEmpty()
            if (r.code == 401 || r.code == 403) throw IllegalStateException("키 없음(${r.code})")
            if (!r.isSuccessful) throw IllegalStateException("HTTP ${r.code} ${body.take(80)}")
            return JSONObject(body)
        }
    }
}
