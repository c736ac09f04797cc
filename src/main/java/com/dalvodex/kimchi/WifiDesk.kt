/*
 * Turns short Korean or English Wi-Fi requests into one of three actions and carries them out
 * through the system Wi-Fi service. parse screens and classifies the text into an Ask, and run
 * hands that Ask to nearby, switch or connect. Each of these first reports a step label through
 * onStep, then returns a Reply built by reply, often with a choices card. Many choice options are
 * phrased as requests that parse recognises again. Scanning asks for location permission through
 * Perms.ensure and sleeps the calling thread for 2.5 seconds.
 */
package com.dalvodex.kimchi

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSuggestion
import android.os.Build
import android.provider.Settings

import com.dalvodex.kimchi.phone.PhoneHub

import org.json.JSONArray
import org.json.JSONObject

/**
 * 와이파이 요청을 알아듣고 처리한다: 주변 와이파이 목록 보기 / 켜고 끄기
 * / 연결 확인 창 띄우기.
 */
object WifiDesk {

    // ── 로컬 파서 ─────────────────────────────────────────────────────
    private val wifi = Regex("와이파이|wi-?fi|무선\\s*인터넷|무선랜", RegexOption.IGNORE_CASE)
    private val list = Regex("목록|리스트|뭐\\s*있|뭐가\\s*있|찾아|검색|보여|잡히")
    /**
     * parse tests off before on, so text matching both, such as "끄고 켜", becomes Switch(false).
     */
    private val off = Regex("꺼|끄|off", RegexOption.IGNORE_CASE)
    private val on = Regex("켜|on", RegexOption.IGNORE_CASE)
    private val join = Regex("연결|접속|붙어|잡아")
    /**
     * Questions about passwords, speed, failures, reasons or routers make parse return null,
     * leaving them to other handlers.
     */
    private val other = Regex("비밀번호\\s*(?:뭐|알려|찾)|속도|느려|안\\s*돼|왜|방법|어떻게|공유기")
    /**
     * Captures 8 to 63 characters with no space or comma after a password keyword; for "비번은
     * abcd1234로" it captures "abcd1234로".
     */
    private val pass = Regex("(?:비밀번호|비번|암호|패스워드)\\s*(?:는|은|:)?\\s*([^\\s,]{8,63})")

    sealed class Ask {
        object Nearby : Ask()
        data class Switch(val on: Boolean) : Ask()
        data class Join(val name: String, val password: String) : Ask()
    }

    /**
     * Returns null for text over 80 characters, without a Wi-Fi keyword, or matching other. A join
     * word takes priority, then list, off and on in that order.
     */
    fun parse(text: String): Ask? {
        val t = text.trim()
        if (t.length > 80 || !wifi.containsMatchIn(t) || other.containsMatchIn(t)) return null
        if (join.containsMatchIn(t)) {
            // Strips a trailing particle from the captured password: "abcd1234로" becomes
            // "abcd1234". With no keyword match the password is empty.
            val p = pass.find(t)?.groupValues?.get(1).orEmpty().removeSuffix("으로").removeSuffix("로")
            // The name comes from 1 to 32 quoted characters, or else from the text before the
            // first Wi-Fi keyword, minus a trailing "의". For example, "집 와이파이에 연결해줘" gives "집". An
            // empty name falls back to Nearby.
            val name = Regex("[‘'\"“]([^’'\"”]{1,32})[’'\"”]").find(t)?.groupValues?.get(1)
                ?: t.substringBefore(wifi.find(t)!!.value).trim().removeSuffix("의").trim()
            return if (name.isEmpty()) Ask.Nearby else Ask.Join(name, p)
        }
        return when {
            list.containsMatchIn(t) -> Ask.Nearby
            off.containsMatchIn(t) -> Ask.Switch(false)
            on.containsMatchIn(t) -> Ask.Switch(true)
            else -> null
        }
    }

    // ── 실행 ──────────────────────────────────────────────────────────
    private data class Net(val name: String, val level: Int, val locked: Boolean)

    private fun mgr(ctx: Context) =
        ctx.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

    /**
     * 목록 보기 — WiFi 스캔은 위치 권한이 필요하다.
     * 스캔을 한 번 요청하고 잠깐 기다린 뒤 결과를 SSID별로 묶어 신호 세기 순으로 정렬한다.
     */
    private fun scan(ctx: Context): List<Net>? {
        // Returns null when permission is not granted, which nearby reports as a missing
        // permission.
        if (!Perms.ensure(ctx, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), "📍 지금 위치")) return null
        val w = mgr(ctx)
        runCatching { @Suppress("DEPRECATION") w.startScan() }
        Thread.sleep(2500) // 스캔 결과가 갱신되길 잠깐 기다린다
        @Suppress("DEPRECATION")
        val raw = runCatching { w.scanResults }.getOrNull() ?: return null
        // Groups access points by SSID and keeps the strongest level per name. A name counts as
        // locked if any of its entries advertises WPA, WEP, SAE or EAP. Blank SSIDs are dropped.
        return raw.filter { !it.SSID.isNullOrBlank() }
            .groupBy { it.SSID }
            .map { (ssid, rs) -> Net(ssid, rs.maxOf { it.level }, rs.any { it.capabilities.orEmpty().contains(Regex("WPA|WEP|SAE|EAP")) }) }
            .sortedByDescending { it.level }
    }

    private fun current(ctx: Context): String {
        val s = runCatching {
            @Suppress("DEPRECATION")
            mgr(ctx).connectionInfo?.ssid.orEmpty().trim('"')
        }.getOrDefault("")
        // Maps the platform's "<unknown ssid>" and any failure to an empty string, so name
        // comparisons see no connection.
        return if (s == "<unknown ssid>") "" else s
    }

    private fun reply(say: String, step: String, vararg cards: JSONObject): Reply =
        Reply(say, JSONArray().apply { cards.forEach { put(it) } }, listOf(step))

    private fun choices(q: String, opts: List<String>) =
        JSONObject().put("type", "choices").put("question", q)
            .put("options", JSONArray(opts)).put("recommend", -1)

    fun run(ctx: Context, ask: Ask, onStep: (String) -> Unit): Reply = when (ask) {
        is Ask.Nearby -> nearby(ctx, onStep)
        is Ask.Switch -> switch(ctx, ask.on, onStep)
        is Ask.Join -> connect(ctx, ask, onStep)
    }

    private fun nearby(ctx: Context, onStep: (String) -> Unit): Reply {
        onStep("주변 와이파이 찾기")
        val w = mgr(ctx)
        if (!w.isWifiEnabled) return reply("와이파이가 꺼져 있어서 주변을 찾을 수 없어요. 켜 드릴까요?", "주변 와이파이 찾기",
            choices("와이파이를 켤까요?", listOf("와이파이 켜줘", "괜찮아")))
        val nets = scan(ctx) ?: return reply(
            "위치 권한이 없으면 안드로이드가 주변 와이파이 이름을 알려 주지 않아요. 권한 창에서 허용해 주시면 바로 찾아 드릴게요.",
            "주변 와이파이 찾기")
        if (nets.isEmpty()) return reply("주변에서 와이파이를 찾지 못했어요. 폰의 위치가 꺼져 있으면 목록이 비어요.", "주변 와이파이 찾기")
        val cur = current(ctx)
        // Only the strongest eight are listed, but the message counts every network found.
        val lines = nets.take(8).joinToString("\n") {
            // Signal levels are grouped by thresholds: -50 dBm is 강함, -60 is 보통, -75 is 약함.
            val sig = if (it.level >= -55) "강함" else if (it.level >= -70) "보통" else "약함"
            "${if (it.name == cur) "✅" else if (it.locked) "🔒" else "🔓"} ${it.name} · $sig${if (it.name == cur) " · 연결됨" else ""}"
        }
        // 지금 연결된 곳은 빼고 최대 네 곳을 연결 후보로 제안한다.
        val options = nets.filter { it.name != cur }.take(4)
            .map { "‘${it.name}’ 와이파이에 연결해줘" }.plus("괜찮아")
        // Each option parses back to Join with the quoted name and an empty password, so tapping
        // one leads to connect.
        return reply(
            "주변 와이파이 ${nets.size}개를 찾았어요.${if (cur.isNotEmpty()) " 지금은 ‘$cur’에 연결돼 있어요." else ""}\n$lines\n어디에 연결해 드릴까요?",
            "주변 와이파이 찾기", choices("어디에 연결할까요?", options))
    }

    private fun switch(ctx: Context, on: Boolean, onStep: (String) -> Unit): Reply {
        val step = "와이파이 ${if (on) "켜기" else "끄기"}"
        onStep(step)
        val w = mgr(ctx)
        // If Wi-Fi is already in the requested state, nothing is changed. Only the "already on"
        // case offers a scan.
        if (w.isWifiEnabled == on) {
            val say = "와이파이는 이미 ${if (on) "켜져" else "꺼져"} 있어요." +
                if (on) " 주변 와이파이를 보여 드릴까요?" else ""
            return if (on) reply(say, step, choices("주변 와이파이를 볼까요?", listOf("와이파이 목록 보여줘", "괜찮아")))
            else reply(say, step)
        }
        // setWifiEnabled is tried only below Android 10. A false result or an exception falls
        // through to the panel.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
            runCatching { @Suppress("DEPRECATION") w.setWifiEnabled(on) }.getOrDefault(false))
            return reply("와이파이를 ${if (on) "켰어요" else "껐어요"}.", step)
        // 앱이 직접 켜고 끌 수 없으면 와이파이 패널을 대신 연다.
        return if (PhoneHub.start(ctx, Intent(Settings.Panel.ACTION_WIFI)))
            reply("안드로이드가 앱이 와이파이를 직접 ${if (on) "켜는" else "끄는"} 걸 막아 둬서, 바로 누를 수 있는 와이파이 창을 띄웠어요. 스위치만 한 번 눌러 주세요.", step)
        else reply("이 폰에서는 와이파이를 제가 직접 ${if (on) "켤" else "끌"} 수 없어요.", step)
    }

    private fun connect(ctx: Context, ask: Ask.Join, onStep: (String) -> Unit): Reply {
        val step = "‘${ask.name}’ 와이파이 연결"
        onStep(step)
        // This check compares names exactly, while the scan match below ignores case.
        if (current(ctx) == ask.name) return reply("이미 ‘${ask.name}’에 연결돼 있어요.", step)
        // 네트워크 추가 확인 창은 안드로이드 11부터 쓸 수 있다.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return reply(
                "이 폰의 안드로이드 버전에서는 와이파이 연결을 제가 대신 할 수 없어요.",
                step)
        }
        val nets = scan(ctx)
        // A null scan leaves hit null, so the network is treated as not nearby. When a network is
        // found, its scanned spelling is used, so "home" becomes "Home".
        val hit = nets?.firstOrNull { it.name.equals(ask.name, true) }
        val name = hit?.name ?: ask.name
        // 주변에 안 보이거나 잠긴 와이파이는 비밀번호 없이 연결할 수 없어 알려 달라고 안내한다.
        if ((hit == null || hit.locked) && ask.password.isEmpty())
            return reply(
                "‘$name’${if (hit == null) "은 지금 주변에서 안 보여요. 그래도 연결하려면" else "은 비밀번호가 있는 와이파이예요."} 비밀번호를 이렇게 알려 주세요: “$name 와이파이 비번 ○○○○로 연결해줘”",
                step)
        // An empty password builds an open-network suggestion; otherwise a WPA2 passphrase is set.
        // The builder can throw on an invalid SSID or passphrase, and runCatching turns that into
        // the retry message.
        val suggestion = runCatching { WifiNetworkSuggestion.Builder().setSsid(name).apply {
            if (ask.password.isNotEmpty()) setWpa2Passphrase(ask.password)
        }.build() }.getOrNull() ?: return reply(
            "‘$name’ 와이파이 이름이나 비밀번호를 알아듣지 못했어요. 비밀번호를 이렇게 알려 주세요: “$name 와이파이 비번 ○○○○로 연결해줘”",
            step)
        // Passes a one-item suggestion list to the system add-network screen. ok is false when
        // PhoneHub.start cannot launch it.
        val ok = PhoneHub.start(ctx, Intent(Settings.ACTION_WIFI_ADD_NETWORKS)
            .putParcelableArrayListExtra(Settings.EXTRA_WIFI_NETWORK_LIST, arrayListOf(suggestion)))
        return if (ok) reply("‘$name’ 와이파이를 폰에 저장하는 확인 창을 띄웠어요. ‘저장’만 누르면 바로 연결돼요.", step)
            else reply("‘$name’ 연결 창을 띄우지 못했어요.", step)
    }
}
