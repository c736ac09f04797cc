/*
 * Keeps the app's settings in one private SharedPreferences file, and routes token-like values
 * (MCP token, GPT key, OAuth tokens) through SecureBox instead. Plain values use get/put or typed
 * getters, each with its own default. Secret getters first move any value still left in the
 * plaintext file into SecureBox, delete that copy, then read from SecureBox. Every write uses
 * apply(), so later reads in the same process see the new value at once while the disk write
 * finishes in the background. Chat, memory and task lists are stored as whole JSON strings.
 */
package com.dalvodex.kimchi

import android.content.Context
import android.content.SharedPreferences

object Prefs {
    private const val FILE = "kimchi_prefs"

    /**
     * Every accessor in this object opens this same file by name, so all keys share one namespace.
     */
    private fun p(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /**
     * Callers never receive null: a missing key, or a stored null, yields d, which is an empty
     * string unless the caller passes another default.
     */
    private fun get(ctx: Context, k: String, d: String = ""): String =
        p(ctx).getString(k, d) ?: d

    private fun put(ctx: Context, k: String, v: String) =
        p(ctx).edit().putString(k, v).apply()

    // 비밀 값은 SecureBox에 보관합니다.
    // 예전 평문 슬롯에 남아 있으면 한 번 옮기고 원본은 지웁니다.
    private fun secret(ctx: Context, k: String): String {
        // Migration step: if the plaintext file still holds "gpt_key" = "abc", the value is copied
        // into SecureBox and removed here, so the next call finds null and goes straight to
        // SecureBox. An empty plaintext value is neither moved nor removed.
        val legacy = p(ctx).getString(k, null)
        if (!legacy.isNullOrEmpty()) {
            SecureBox.put(ctx, k, legacy)
            // The value is removed only after SecureBox.put, so it is already in SecureBox by the
            // time the plaintext copy is gone.
            p(ctx).edit().remove(k).apply()
        }
        return SecureBox.get(ctx, k)
    }

    private fun setSecret(ctx: Context, k: String, v: String) {
        SecureBox.put(ctx, k, v)
        p(ctx).edit().remove(k).apply()   // 평문 사본이 남지 않게
    }

    // ── 자동 모드 ──
    fun getAutoMode(ctx: Context): Boolean = p(ctx).getBoolean("auto_mode", false)
    fun setAutoMode(ctx: Context, v: Boolean) { p(ctx).edit().putBoolean("auto_mode", v).apply() }

    // ── 결제 허용 한도 ──
    fun getAutoPayLimit(ctx: Context): Int = p(ctx).getInt("auto_pay_limit", 30000)
    fun setAutoPayLimit(ctx: Context, v: Int) { p(ctx).edit().putInt("auto_pay_limit", v).apply() }

    // ── MCP 주소 / 토큰 ──
    fun getMcpUrl(ctx: Context): String = get(ctx, "mcp_url")
    fun setMcpUrl(ctx: Context, v: String) = put(ctx, "mcp_url", v)

    fun getMcpToken(ctx: Context): String = secret(ctx, "mcp_token")
    fun setMcpToken(ctx: Context, v: String) = setSecret(ctx, "mcp_token", v)

    fun getAppLock(ctx: Context): Boolean = p(ctx).getBoolean("app_lock", true)   // 기본 켜짐
    fun setAppLock(ctx: Context, v: Boolean) { p(ctx).edit().putBoolean("app_lock", v).apply() }

    fun getTtsVoice(ctx: Context): String = get(ctx, "tts_voice")
    fun setTtsVoice(ctx: Context, v: String) = put(ctx, "tts_voice", v)

    /**
     * Returns "기본" until a style is saved.
     */
    fun getTtsStyle(ctx: Context): String = get(ctx, "tts_style", "기본")
    fun setTtsStyle(ctx: Context, v: String) = put(ctx, "tts_style", v)

    fun getGptKey(ctx: Context): String = secret(ctx, "gpt_key")
    fun setGptKey(ctx: Context, v: String) = setSecret(ctx, "gpt_key", v)

    /**
     * Returns "gpt-6.1-terra" until a model is saved.
     */
    fun getGptModel(ctx: Context): String = get(ctx, "gpt_model", "gpt-6.1-terra")
    fun setGptModel(ctx: Context, v: String) = put(ctx, "gpt_model", v)

    fun getUserName(ctx: Context): String = get(ctx, "user_name")
    fun setUserName(ctx: Context, v: String) = put(ctx, "user_name", v)

    /**
     * Falls back to the localized R.string.s_default_agent in two cases: no name is stored, or the
     * stored name is "김치" while Lang.isKo returns false. For example, a stored "김치" on such a
     * device returns the localized default, but a stored "Mina" is returned unchanged.
     */
    fun getAgentName(ctx: Context): String { val x = get(ctx, "agent_name"); return if (x.isEmpty() || (x == "김치" && !Lang.isKo(ctx))) tr(ctx, R.string.s_default_agent) else x }
    fun setAgentName(ctx: Context, v: String) = put(ctx, "agent_name", v)

    fun getOnboarded(ctx: Context): Boolean = p(ctx).getBoolean("onboarded", false)
    fun setOnboarded(ctx: Context, v: Boolean) { p(ctx).edit().putBoolean("onboarded", v).apply() }

    // 브리핑 — 기본 켜짐, 8시
    fun getBriefingOn(ctx: Context): Boolean = p(ctx).getBoolean("briefing_on", true)
    fun setBriefingOn(ctx: Context, v: Boolean) { p(ctx).edit().putBoolean("briefing_on", v).apply() }

    fun getBriefingHour(ctx: Context): Int = p(ctx).getInt("briefing_hour", 8)
    fun setBriefingHour(ctx: Context, v: Int) { p(ctx).edit().putInt("briefing_hour", v).apply() }

    /**
     * Each of these three lists defaults to "[]", so a parser always gets a valid empty JSON array
     * before the first save.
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
    /**
     * Every token getter goes through secret(), so a read can also carry out the one-time
     * migration. The logged-in check needs both the access token and the refresh token to be
     * non-empty.
     */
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
    /**
     * Returns 0L when no expiry was stored.
     */
    fun getOauthExpiresAt(ctx: Context) = p(ctx).getLong("oa_exp", 0L)
    fun setOauthExpiresAt(ctx: Context, v: Long) = p(ctx).edit().putLong("oa_exp", v).apply()
    fun clearOAuth(ctx: Context) {
        // Tokens in SecureBox are overwritten with "" rather than deleted. An empty access token
        // is enough to make getOauthLoggedIn false.
        listOf("oa_access", "oa_refresh", "oa_id").forEach { SecureBox.put(ctx, it, "") }
        p(ctx).edit().remove("oa_access").remove("oa_refresh").remove("oa_id")
            .remove("oa_client").remove("oa_exp").remove("oa_email").apply()
    }
}
