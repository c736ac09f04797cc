/*
 * Handles the agent tool named "skill" by routing its "action" argument to Skills, Friends and
 * MiniApps helpers, and returns a text reply meant for the model. schema tells the model which
 * arguments exist, label builds a short display line for a call, and run carries out the action.
 * Several actions push cards into env.cards rather than acting directly, and their replies tell
 * the model not to repeat the card's content in words. Any Throwable raised inside run is turned
 * into an error string instead of propagating.
 */
package com.dalvodex.kimchi.tools.friends

import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.friends.Friends
import com.dalvodex.kimchi.friends.MiniApps
import com.dalvodex.kimchi.friends.Skills
import com.dalvodex.kimchi.tools.AgentTool
import com.dalvodex.kimchi.tools.ToolEnv
import com.dalvodex.kimchi.tools.ToolKit
import com.dalvodex.kimchi.tools.ToolText
import org.json.JSONArray
import org.json.JSONObject

/**
 * [SkillTool] — 작은 "스킬"(재사용 절차 카드)을 제안·저장·공유·설치하고,
 * 미니앱을 만들고·열고·공유·지우는 도구.
 */
class SkillTool : AgentTool {
    override val name = "skill"
    /**
     * Only "action" is required. The enum lists the sixteen actions that run's when handles, and
     * every other property is optional and read with opt* defaults.
     */
    override fun schema() = ToolKit.fn(name,
        "🧩 스킬: suggest(name, desc, steps, emoji, ask: 방금 잘 끝낸 일을 스킬로 굳히자는 저장 카드를 낸다 — 말로 묻지 않는다. 사용자가 카드에서 눌러야 저장됨), " +
        "save(name, desc, steps: 방금 잘 끝낸 일의 방법을 단계로 저장 — 사용자가 '이거 스킬로 저장해'라고 하거나 같은 부탁이 반복될 때), " +
        "list(점수순 목록), use(name: 방법 꺼내기), rate(name, good, note: 쓴 뒤 잘 됐는지 👍/👎), share(name, who: 친구 김치에게 보내기), share_top(who, n: 점수 높은 내 스킬 n개를 보내기), offers(친구가 보낸 스킬), install(n: 받은 스킬 설치), delete(name). " +
        "steps 에는 어느 사이트·어떤 도구·순서·주의점을 구체적으로(개인정보·비밀번호는 넣지 않는다). " +
        "🧩 미니앱(사용자가 원하는 기능의 작은 앱을 만들어 폰에 두고 쓰기): app_make(name, emoji, desc, html: HTML 한 장 전체 — 같은 이름이면 고치기), app_list, " +
        "app_get(name: 고치기 전에 지금 코드 읽기), app_open(name: 여는 카드), app_share(name, who: 친구에게 보내 함께 쓰기), app_delete(name)",
        JSONObject()
            .put("action", JSONObject().put("type", "string")
                .put("enum", JSONArray(listOf("suggest","save","list","use","rate","share","share_top","offers","install","delete",
                                              "app_make","app_list","app_get","app_open","app_share","app_delete"))))
            .put("name", ToolKit.s("스킬 이름(12자 안쪽, 일의 이름)"))
            .put("desc", ToolKit.s("한 줄 설명"))
            .put("steps", ToolKit.s("방법(단계별, 한 단계 한 줄, 3~6단계)"))
            .put("emoji", ToolKit.s("스킬 그림 이모지 하나"))
            .put("ask", ToolKit.s("이 스킬을 부를 때 쓸 부탁 한 문장(개인 값 없이)"))
            .put("when", ToolKit.s("이 스킬이 불려야 할 낱말 3~6개, 쉼표로(예: 쿠팡,최저가,재입고). 사이트 이름·일의 이름"))
            .put("html", ToolKit.s("app_make 전용: 미니앱 HTML 한 장 전체(<!doctype html>부터, CSS·JS 는 안에 넣음)"))
            .put("good", JSONObject().put("type", "boolean"))
            .put("note", ToolKit.s("점수 메모"))
            .put("who", ToolKit.s("친구"))
            .put("n", JSONObject().put("type", "integer")),
        listOf("action"))

    override fun label(a: JSONObject): String {
        val act = a.optString("action")
        // This check must stay ahead of the generic "app_" prefix test, or sharing would show the
        // mini app title instead of "name → who".
        if (act == "app_share") return "🧩 ${a.optString("name")} → ${a.optString("who")}"
        // trim drops the trailing space left when no name was given.
        if (act.startsWith("app_")) return "🧩 ${ToolText.t(R.string.ma_title)} ${a.optString("name")}".trim()
        // Actions without their own branch here, such as suggest, list, offers and delete, fall to
        // else and show the raw action string.
        val t = ToolText.t(R.string.t_lb_134) + " · " + when (act) {
            "save"  -> ToolText.t(R.string.t_lb_135) + " " + a.optString("name")
            "use"   -> a.optString("name")
            "rate"  -> a.optString("name") + " " + (if (a.optBoolean("good")) "👍" else "👎")
            "share" -> ToolText.t(R.string.t_lbm_send_to, a.optString("who"))
            "share_top" -> ToolText.t(R.string.t_lbm_send_to, a.optString("who"))
            "install"   -> ToolText.t(R.string.t_lbm_install)
            else    -> act
        }
        return "🧩 $t"
    }

    /**
     * Missing numeric arguments default to 3 for share_top and to 1 for install. Returns inside
     * branches, such as those in suggest, leave run from within the try block.
     */
    override fun run(env: ToolEnv, a: JSONObject): String {
        val ctx = env.ctx
        val n = a.optString("name")
        return try { when (a.optString("action")) {
            "suggest" -> {
                // The checks run in this order: blank name or steps, then an existing skill with
                // the same name, then a privacy scan of steps joined with desc. The card is pushed
                // only if all three pass, and nothing is stored at this point.
                if (n.isBlank() || a.optString("steps").isBlank()) return "이름과 방법(steps)이 필요함"
                if (Skills.byName(ctx, n) != null) return "같은 이름의 스킬이 이미 있음 — 카드를 내지 않았음"
                Skills.privacyIssue(a.optString("steps") + "\n" + a.optString("desc"))
                    ?.let { return "steps 에 ${it}가 들어 있음. 개인 값은 빼고 다시" }
                // Each field is cut to a fixed length in chars: name is trimmed and cut to 40,
                // desc to 200, steps to 4000, emoji to 4, ask to 200 and when to 100. For example,
                // a 50-char name keeps its first 40 chars.
                env.cards.put(JSONObject().put("type", "skill_save").put("name", n.trim().take(40))
                    .put("desc", a.optString("desc").take(200)).put("steps", a.optString("steps").take(4000))
                    .put("emoji", a.optString("emoji").take(4)).put("ask", a.optString("ask").take(200))
                    .put("when", a.optString("when").take(100)))
                "스킬 저장 카드를 보여 줬음. 말로 다시 묻지 말 것"
            }
            "save"   -> Skills.add(ctx, n, a.optString("desc"), a.optString("steps"),
                emoji = a.optString("emoji"), ask = a.optString("ask"), whenWords = a.optString("when"))
            "list"   -> Skills.listText(ctx)
            "use"    -> Skills.use(ctx, n)
            "rate"   -> Skills.rate(ctx, n, a.optBoolean("good"), a.optString("note"))
            "share"  -> Friends.find(ctx, a.optString("who"))?.let { Skills.share(ctx, it, n) } ?: "그런 친구 없음"
            "share_top" -> Friends.find(ctx, a.optString("who"))
                ?.let { Skills.shareTop(ctx, it, a.optInt("n", 3)) } ?: "그런 친구 없음"
            "offers" -> Skills.offersText(ctx)
            "install"-> Skills.install(ctx, a.optInt("n", 1))
            "delete" -> Skills.delete(ctx, n)
            // ── 미니앱 ──
            "app_make" -> {
                // make returns a pair; a null object means the app was not created, and msg
                // becomes the whole reply.
                val (obj, msg) = MiniApps.make(ctx, n, a.optString("emoji"), a.optString("desc"), a.optString("html"))
                if (obj != null) {
                    // The open card is added only after a successful make, so a failed make shows
                    // no card.
                    env.cards.put(MiniApps.card(obj))
                    msg + ". 여는 카드를 보여 줬음 — 코드나 쓰는 법을 길게 설명하지 말고 한 줄로만 알릴 것"
                } else msg
            }
            "app_list" -> {
                val apps = MiniApps.all(ctx)
                // At most eight cards are shown. With 11 apps, eight cards appear and the reply
                // says 8, while listText still covers all 11.
                apps.take(8).forEach { env.cards.put(MiniApps.card(it)) }
                // With no apps, no cards were pushed and only the empty notice is returned.
                if (apps.isEmpty()) "(만든 미니앱 없음)"
                else MiniApps.listText(ctx) + "\n→ 여는 카드 ${apps.size.coerceAtMost(8)}장을 보여 줬음. show_info 로 다시 나열하지 말고 한 줄로만 알릴 것"
            }
            "app_get" -> MiniApps.byName(ctx, n)?.let { "미니앱 '${it.optString("name")}' 지금 코드:\n${MiniApps.html(ctx, it.optString("id"))}" }
                ?: "그런 미니앱 없음. app_list 로 확인"
            "app_open" -> MiniApps.byName(ctx, n)?.let { env.cards.put(MiniApps.card(it)); "여는 카드를 보여 줬음" }
                ?: "그런 미니앱 없음. app_list 로 확인"
            "app_share" -> Friends.find(ctx, a.optString("who"))
                ?.let { MiniApps.byName(ctx, n)?.let { o -> MiniApps.share(ctx, it, o.optString("id")).second } ?: "그런 미니앱 없음. app_list 로 확인" }
                ?: "그런 친구 없음"
            "app_delete" -> MiniApps.byName(ctx, n)?.let { MiniApps.delete(ctx, it.optString("id")); "미니앱 '${it.optString("name")}' 지움" }
                ?: "그런 미니앱 없음"
            else -> "action 확인"
        }} catch (t: Throwable) {
            "스킬 오류: ${t.message}"
        }
    }
}
