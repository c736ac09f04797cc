/*
 * Searches installed apps by name and opens the first match, or lists up to ten matches when
 * `find_only` is true. When nothing installed matches, it looks for a mini app of the same name
 * and puts its card into `env.cards` instead. Every returned string tells the agent what happened
 * and how to reply.
 */
package com.dalvodex.kimchi.tools.phone

import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.friends.MiniApps
import com.dalvodex.kimchi.phone.PhoneInfo
import com.dalvodex.kimchi.tools.AgentTool
import com.dalvodex.kimchi.tools.ToolEnv
import com.dalvodex.kimchi.tools.ToolKit
import com.dalvodex.kimchi.tools.ToolText
import org.json.JSONObject

class AppOpenTool : AgentTool {
    override val name = "app_open"

    override fun schema() = ToolKit.fn(
        name,
        "📲 폰에 깔린 앱을 이름으로 찾아 연다(예: 카카오톡, 토스, 카메라, 계산기). " +
            "find_only=true 면 열지 않고 비슷한 앱 목록만",
        JSONObject()
            .put("name", ToolKit.s("앱 이름"))
            .put("find_only", PhoneToolKit.b("목록만 볼 때 true")),
        listOf("name"),
    )

    override fun label(a: JSONObject) = "📲 " +
        ToolText.t(R.string.t_lb_104) + " · " + a.optString("name")

    override fun run(env: ToolEnv, a: JSONObject): String {
        val apps = PhoneInfo.findApps(env.ctx, a.optString("name"))
        if (apps.isEmpty()) {
            // 폰에 안 깔린 미니앱일 수 있다 — 내 미니앱으로 카드를 소개한다
            val key = a.optString("name").removeSuffix("앱").removeSuffix("미니").trim()
            MiniApps.byName(env.ctx, key)?.let {
                env.cards.put(MiniApps.card(it))
                // This `return` inside `let` leaves `run` early. The not-found message below is
                // reached only when no mini app matches either.
                return "폰에 깔린 앱은 아니고 내 미니앱 '${it.optString("name")}'임. " +
                    "여는 카드를 보여 줬음 — 한 줄로만 알릴 것"
            }
        }
        if (apps.isEmpty()) return "'${a.optString("name")}' 앱을 못 찾음(안 깔려 있을 수 있음). 플레이 스토어 링크를 안내"
        if (a.optBoolean("find_only")) {
            // Each match is shown as label(package) so the agent can tell apps with similar names
            // apart.
            return "찾은 앱: " + apps.take(10).joinToString(", ") { "${it.label}(${it.pkg})" }
        }
        val first = apps.first()
        // Only the first match is opened, and the result of `openApp` chooses between the success
        // and failure messages.
        return if (PhoneInfo.openApp(env.ctx, first.pkg)) "${first.label} 앱을 열었음"
        else "${first.label} 앱을 못 열었음"
    }
}
