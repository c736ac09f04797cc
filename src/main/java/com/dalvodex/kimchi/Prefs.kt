package com.dalvodex.kimchi

import android.content.Context
import android.content.SharedPreferences

object Prefs {
    private const val FILE = "kimchi_prefs"

    private fun p(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /**
     * getString can still return null, so the default is applied again.
     */
    private fun get(ctx: Context, k: String, d: String = ""): String =
        p(ctx).getString(k, d) ?: d

    private fun put(ctx: Context, k: String, v: String) =
        p(ctx).edit().putString(k, v).apply()

    // 비밀 값은 SecureBox에 보관합니다.
    // 예전 평문 슬롯에 남아 있으면 한 번 옮기고 원본은 지웁니다.
    private fun secret(ctx: Context, k: String): String {
        // A non-empty plaintext value is copied into SecureBox before being removed, so an
        // interruption between the two steps leaves a duplicate rather than losing the value. An
        // empty legacy string is not migrated.
        val legacy = p(ctx).getString(k, null)
        if (!legacy.isNullOrEmpty()) {
            SecureBox.put(ctx, k, legacy)
            p(ctx).edit().remove(k).apply()
        }
        return SecureBox.get(ctx, k)
    }

    /**
     * SecureBox is written first, then the plaintext slot is cleared. Otherwise the next secret()
     * read would migrate the stale plaintext over the new value.
     */
    private fun setSecret(ctx: Context, k: String, v: String) {
        SecureBox.put(ctx, k, v)
        p(ctx).edit().remove(k).apply()   // 평문 사본이 남지 않게
    }

    // ── 자동 모드 ──
    var Context.autoMode: Boolean
        get() = p(this).getBoolean("auto_mode", false)
        set(v) { p(this).edit().putBoolean("auto_mode", v).apply() }

    // ── 결제 허용 한도 ──
    var Context.autoPayLimit: Int
        get() = p(this).getInt("auto_pay_limit", 30000)
        set(v) { p(this).edit().putInt("auto_pay_limit", v).apply() }

    // ── MCP 주소 / 토큰 ──
    var Context.mcpUrl: String
        get() = get(this, "mcp_url")
        set(v) = put(this, "mcp_url", v)

    var Context.mcpToken: String
        get() = secret(this, "mcp_token")
        set(v) = setSecret(this, "mcp_token", v)

    var Context.appLock: Boolean
        get() = p(this).getBoolean("app_lock", true)   // 기본 켜짐
        set(v) { p(this).edit().putBoolean("app_lock", v).apply() }

    var Context.ttsVoice: String
        get() = get(this, "tts_voice")
        set(v) = put(this, "tts_voice", v)

    var Context.ttsStyle: String
        get() = get(this, "tts_style", "기본")
        set(v) = put(this, "tts_style", v)

    var Context.gptKey: String
        get() = secret(this, "gpt_key")
        set(v) = setSecret(this, "gpt_key", v)

    var Context.gptModel: String
        get() = get(this, "gpt_model", "gpt-6.1-terra")
        set(v) = put(this, "gpt_model", v)

    var Context.userName: String
        get() = get(this, "user_name")
        set(v) = put(this, "user_name", v)

    /**
     * An empty name, or the stored "김치" while the language is not Korean, falls back to the
     * localized default. Writing the default name back therefore does not fix it for other
     * languages.
     */
    var Context.agentName: String
        get() { val x = get(this, "agent_name"); return if (x.isEmpty() || (x == "김치" && !Lang.isKo(this))) tr(this, R.string.s_default_agent) else x }
        set(v) = put(this, "agent_name", v)

    var Context.onboarded: Boolean
        get() = p(this).getBoolean("onboarded", false)
        set(v) { p(this).edit().putBoolean("onboarded", v).apply() }

    // 브리핑 — 기본 켜짐, 8시
    var Context.briefingOn: Boolean
        get() = p(this).getBoolean("briefing_on", true)
        set(v) { p(this).edit().putBoolean("briefing_on", v).apply() }

    var Context.briefingHour: Int
        get() = p(this).getInt("briefing_hour", 8)
        set(v) { p(this).edit().putInt("briefing_hour", v).apply() }

    /**
     * These default to "[]" so callers can always parse a JSON array, even before the first save.
     */
    fun getChatJson(ctx: Context) = get(ctx, "chat", "[]")
    fun setChatJson(ctx: Context, v: String) = put(ctx, "chat", v)
    fun getMemoryJson(ctx: Context) = get(ctx, "memory", "[]")
    fun setMemoryJson(ctx: Context, v: String) = put(ctx, "memory", v)
    fun getTaskJson(ctx: Context) = get(ctx, "tasks", "[]")
    fun setTaskJson(ctx: Context, v: String) = put(ctx, "tasks", v)

    // OAuth 저장소 (토큰은 SecureBox에 보관)
    fun getOauthLoggedIn(ctx: Context) =
        getOauthAccessToken(ctx).isNotEmpty() && getOauthRefreshToken(ctx).isNotEmpty()
    fun getOauthAccessToken(ctx: Context) = secret(ctx, "oa_access")
    fun setOauthAccessToken(ctx: Context, v: String) = setSecret(ctx, "oa_access", v)
    fun getOauthRefreshToken(ctx: Context) = secret(ctx, "oa_refresh")
    fun setOauthRefreshToken(ctx: Context, v: String) = setSecret(ctx, "oa_refresh", v)
    fun getOauthIdToken(ctx: Context) = secret(ctx, "oa_id")
    fun setOauthIdToken(ctx: Context, v: String) = setSecret(ctx, "oa_id", v)
    fun getOauthClientId(ctx: Context) = get(ctx, "oa_client")
    fun setOauthClientId(ctx: Context, v: String) = put(ctx, "oa_client", v)
    fun getOauthHostId(ctx: Context) = get(ctx, "oa_host")
    fun setOauthHostId(ctx: Context, v: String) = put(ctx, "oa_host", v)
    fun getOauthEmail(ctx: Context) = get(ctx, "oa_email")
    fun setOauthEmail(ctx: Context, v: String) = put(ctx, "oa_email", v)
    fun getOauthExpiresAt(ctx: Context) = p(ctx).getLong("oa_exp", 0L)
    fun setOauthExpiresAt(ctx: Context, v: Long) = p(ctx).edit().putLong("oa_exp", v).apply()
    fun clearOAuth(ctx: Context) {
        // Secure slots are blanked with "" rather than removed. The plaintext keys are also
        // dropped so secret() has no legacy copy to migrate back in. After this, getOauthLoggedIn
        // is false.
        listOf("oa_access", "oa_refresh", "oa_id").forEach { SecureBox.put(ctx, it, "") }
        p(ctx).edit().remove("oa_access").remove("oa_refresh").remove("oa_id")
            .remove("oa_client").remove("oa_exp").remove("oa_email").apply()
    }
}
