package com.dalvodex.kimchi

import android.content.Context
import android.content.SharedPreferences
import androidx.annotation.DrawableRes
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * 연결할 수 있는 AI 회사들 — 지금 고른 AI, 회사별 키(SecureBox)·모델·주소.
 * OpenAI 키는 Prefs.gptKey, 모델은 Prefs.gptModel 을 그대로 쓴다.
 * 회사마다 주소는 설정 값(openai 는 llm_base_url, 나머지는 "<id>_base_url")으로 바꿀 수 있다.
 */
object AiProviders {

    data class Provider(
        val id: String,
        val label: String,
        @DrawableRes val logo: Int,
        val keyHint: String,
        val keyUrl: String,
    )

    val ALL: List<Provider> = listOf(
        Provider("openai", "ChatGPT", R.drawable.ai_openai, "sk-…", "https://platform.openai.com/api-keys"),
        Provider("gemini", "Gemini", R.drawable.ai_gemini, "AIza…", "https://aistudio.google.com/app/apikey"),
        Provider("claude", "Claude", R.drawable.ai_claude, "sk-ant-…", "https://console.anthropic.com/settings/keys"),
        Provider("deepseek", "DeepSeek", R.drawable.ai_deepseek, "sk-…", "https://platform.deepseek.com/api_keys"),
        Provider("exaone", "EXAONE", R.drawable.ai_exaone, "…", ExaoneSetup.KEY_URL),
    )

    /** 회사별 기본 주소. openai 만 Responses API, 나머지는 OpenAI 호환 chat/completions 로 부른다. */
    private val BASE = mapOf(
        "openai" to "https://api.openai.com/v1",
        "gemini" to "https://generativelanguage.googleapis.com/v1beta",
        "claude" to "https://api.anthropic.com/v1",
        "deepseek" to "https://api.deepseek.com",
        "exaone" to "https://api.exaone.ai/v1",
    )

    private fun sp(ctx: Context): SharedPreferences = ctx.getSharedPreferences("kimchi_prefs", Context.MODE_PRIVATE)

    private val http = OkHttpClient.Builder().callTimeout(15, TimeUnit.SECONDS).build()

    /** 회사 API 주소(끝 / 없음). 설정 값이 있으면 그 주소. */
    fun base(ctx: Context, id: String): String {
        val k = if (id == "openai") "llm_base_url" else "${id}_base_url"
        return (sp(ctx).getString(k, null)?.takeIf { it.isNotBlank() } ?: BASE[id] ?: BASE.getValue("openai")).trimEnd('/')
    }

    fun current(ctx: Context): String =
        sp(ctx).getString("ai_provider", "openai")?.takeIf { id -> ALL.any { it.id == id } } ?: "openai"

    fun setCurrent(ctx: Context, id: String) { sp(ctx).edit().putString("ai_provider", id).apply() }

    fun key(ctx: Context, id: String): String =
        if (id == "openai") Prefs.getGptKey(ctx) else SecureBox.get(ctx, "ai_key_$id")

    fun setKey(ctx: Context, id: String, k: String) {
        if (id == "openai") Prefs.setGptKey(ctx, k) else SecureBox.put(ctx, "ai_key_$id", k)
    }

    fun model(ctx: Context, id: String): String =
        if (id == "openai") Prefs.getGptModel(ctx)
        else sp(ctx).getString("ai_model_$id", null)?.takeIf { it.isNotEmpty() } ?: defaults(id).first()

    fun setModel(ctx: Context, id: String, m: String) {
        if (id == "openai") Prefs.setGptModel(ctx, m) else sp(ctx).edit().putString("ai_model_$id", m).apply()
    }

    /** 목록을 받기 전에 보여 줄 내장 모델. */
    fun defaults(id: String): List<String> = when (id) {
        "gemini" -> listOf("gemini-2.5-flash", "gemini-2.5-pro")
        "claude" -> listOf("claude-sonnet-4-5", "claude-opus-4-1", "claude-haiku-4-5")
        "deepseek" -> listOf("deepseek-chat", "deepseek-reasoner")
        "exaone" -> listOf("exaone-4.0-32b")
        else -> ModelList.DEFAULTS
    }

    /** 회사가 이 키로 쓸 수 있다고 알려 주는 대화 모델. 빈 목록 = 키가 틀렸거나 연결 실패. */
    fun models(ctx: Context, id: String): List<String> =
        if (id == "openai") ModelList.fetch(ctx) else fetch(ctx, id, key(ctx, id))

    /** 키가 통하는지 — 모델 목록을 하나라도 받으면 통한다. */
    fun check(ctx: Context, id: String, key: String): Boolean = fetch(ctx, id, key).isNotEmpty()

    private fun fetch(ctx: Context, id: String, key: String): List<String> {
        if (key.isEmpty()) return emptyList()
        val b = Request.Builder()
        when (id) {
            "gemini" -> b.url("${base(ctx, id)}/models?pageSize=200&key=$key")
            "claude" -> b.url("${base(ctx, id)}/models").addHeader("x-api-key", key).addHeader("anthropic-version", "2023-06-01")
            else -> b.url("${base(ctx, id)}/models").addHeader("Authorization", "Bearer $key")
        }
        return runCatching {
            http.newCall(b.get().build()).execute().use { r ->
                if (!r.isSuccessful) return emptyList()
                val root = JSONObject(r.body?.string().orEmpty())
                val arr = root.optJSONArray("data") ?: root.optJSONArray("models") ?: return emptyList()
                (0 until arr.length()).mapNotNull { i ->
                    val m = arr.getJSONObject(i)
                    // 제미나이는 "models/" 가 붙은 name 에 generateContent 를 지원하는 것만.
                    val methods = m.optJSONArray("supportedGenerationMethods")
                    if (methods != null && (0 until methods.length()).none { methods.optString(it) == "generateContent" }) null
                    else m.optString("id", m.optString("name")).removePrefix("models/").takeIf { it.isNotEmpty() }
                }.filter { !it.contains(Regex("embed|whisper|tts|dall|image|audio|realtime|moderation|transcribe|aqa")) }
            }
        }.getOrDefault(emptyList())
    }

    /** 버전 숫자가 큰 것부터, 같으면 이름순. 하이픈으로 쓴 버전(claude-sonnet-4-5)은 4.5, 날짜(-20250514)는 버전이 아니다. */
    fun sortedModels(id: String, list: List<String>): List<String> {
        fun ver(m: String) = Regex("(\\d+)(?:[.-](\\d{1,2})(?!\\w))?").find(m)
            ?.let { "${it.groupValues[1]}.${it.groupValues[2].ifEmpty { "0" }}".toDoubleOrNull() } ?: 0.0
        return list.distinct().sortedWith(compareByDescending<String> { ver(it) }.thenBy { it })
    }

    /** 목록에서 가장 새 모델. 제공사 내장 모델과 같은 계열(gemini, claude, gpt …)이 있으면 그중에서, 미리보기·실험판은 정식판이 없을 때만. 빈 목록이면 null. */
    fun latest(id: String, list: List<String>): String? {
        val family = defaults(id).first().substringBefore('-')
        val s = sortedModels(id, list).let { all -> all.filter { it.startsWith(family) }.ifEmpty { all } }
        return s.firstOrNull { !it.contains(Regex("preview|exp|beta")) } ?: s.firstOrNull()
    }

    /** 사용자가 모델을 직접 골랐는지 — 아니면 저장할 때 최신 모델로 맞춘다. */
    fun isManual(ctx: Context, id: String): Boolean = sp(ctx).getBoolean("ai_manual_$id", false)

    fun setManual(ctx: Context, id: String, b: Boolean) { sp(ctx).edit().putBoolean("ai_manual_$id", b).apply() }

    /** 지금 고른 AI 의 이름. */
    fun label(ctx: Context): String = current(ctx).let { id -> ALL.firstOrNull { it.id == id }?.label ?: id }

    /** 지금 고른 AI 를 쓸 수 있나 — openai 는 로그인이나 키, 나머지는 키. */
    fun connected(ctx: Context): Boolean {
        val p = current(ctx)
        return if (p == "openai") Prefs.getOauthLoggedIn(ctx) || Prefs.getGptKey(ctx).isNotEmpty()
        else key(ctx, p).isNotEmpty()
    }
}
