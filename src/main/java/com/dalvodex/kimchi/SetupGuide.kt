package com.dalvodex.kimchi

import android.app.Activity
import android.content.Context
import android.content.Intent
import org.json.JSONArray
import org.json.JSONObject

/**
 * 처음 설정 안내(phone_more what=setup): 부를 이름 → Google 자동완성 → 아침 브리핑 → AI 전화.
 * 이미 된 단계(이름 있음, Google 자동완성, AI 전화 연결)와 넘긴 단계는 다시 묻지 않는다.
 */
object SetupGuide {

    private val STEPS = listOf("name", "autofill", "briefing", "aitel")
    private const val PASSED = "setup_passed"
    private const val DONE = "setup_done"

    private fun sp(ctx: Context) = ctx.getSharedPreferences("kimchi_prefs", Context.MODE_PRIVATE)
    private fun passed(ctx: Context): Set<String> = sp(ctx).getStringSet(PASSED, emptySet()) ?: emptySet()
    private fun pass(ctx: Context, step: String) = sp(ctx).edit().putStringSet(PASSED, passed(ctx) + step).apply()

    private fun already(ctx: Context, step: String): Boolean = when (step) {
        "name" -> Prefs.getUserName(ctx).isNotBlank()
        "autofill" -> GoogleAutofill.isGoogle(ctx)
        "aitel" -> AiTel.configured(ctx)
        else -> false
    }

    /** 남은 단계(순서대로). 안내를 마쳤으면 빈 목록. */
    fun left(ctx: Context): List<String> {
        if (sp(ctx).getBoolean(DONE, false)) return emptyList()
        val p = passed(ctx)
        return STEPS.filter { it !in p && !already(ctx, it) }
    }

    /** 온보딩의 자동완성 소개를 지났다 — 안내에서 다시 묻지 않는다. */
    fun finishAutofillIntro(ctx: Context) = pass(ctx, "autofill")

    fun run(ctx: Context, action: String, value: String, hour: Int, step: String): String = when (action) {
        "status" -> left(ctx).let {
            if (it.isEmpty()) "처음 설정이 모두 끝났음. 안내를 마칠 것(action=done)"
            else "남은 단계: " + it.joinToString(", ") + ". 첫 단계부터 한 가지씩 물을 것"
        }
        "name" -> if (value.isBlank()) "이름이 비었음. 사용자에게 어떻게 불러 드릴지 물을 것" else {
            Prefs.setUserName(ctx, value.trim()); pass(ctx, "name")
            "이름을 '${value.trim()}'(으)로 저장했음"
        }
        "autofill" -> {
            pass(ctx, "autofill")
            if (GoogleAutofill.open(ctx)) "자동완성 설정 화면을 열었음. 목록에서 Google 을 고르면 된다고 안내"
            else "설정 화면을 열지 못했음. 휴대폰 설정 › 자동완성 서비스에서 Google 을 고르라고 안내"
        }
        "briefing" -> {
            // hour 0 means no briefing; any other hour turns it on at that hour.
            if (hour <= 0) Prefs.setBriefingOn(ctx, false)
            else { Prefs.setBriefingOn(ctx, true); Prefs.setBriefingHour(ctx, hour) }
            BriefingWorker.schedule(ctx); pass(ctx, "briefing")
            if (hour <= 0) "아침 브리핑을 끔" else "매일 ${hour}시에 브리핑을 보내도록 맞췄음"
        }
        "aitel" -> {
            pass(ctx, "aitel")
            val i = Intent(ctx, AiTelActivity::class.java)
            if (ctx !is Activity) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            if (runCatching { ctx.startActivity(i) }.isSuccess) "AI 전화 화면을 열었음. 가입하고 자동으로 연결하기를 누르라고 안내"
            else "AI 전화 화면을 열지 못했음. 설정 › AI 전화에서 연결하라고 안내"
        }
        "skip" -> if (step !in STEPS) "모르는 단계: $step (${STEPS.joinToString("|")})" else {
            pass(ctx, step); "$step 단계를 넘겼음"
        }
        "done" -> { sp(ctx).edit().putBoolean(DONE, true).apply(); "처음 설정 안내를 마쳤음" }
        else -> "모르는 action: $action"
    }

    /** 그 단계를 고르게 하는 카드(type=choices). 단계가 없으면 null. */
    fun card(ctx: Context, step: String?): JSONObject? {
        val (q, options) = when (step) {
            "name" -> tr(ctx, R.string.ob_name_opt) to listOf("이름은 넘어갈게요")
            "autofill" -> tr(ctx, R.string.ob_autofill_title) to listOf(tr(ctx, R.string.ga_btn), tr(ctx, R.string.sg_later))
            "briefing" -> "매일 아침 브리핑을 받을까요?" to listOf("아침 7시에 받을게요", "아침 8시에 받을게요", "브리핑은 안 받을게요")
            "aitel" -> "AI가 대신 전화를 걸고 받게 연결할까요?" to listOf("AI 전화 연결할게요", tr(ctx, R.string.sg_later))
            else -> return null
        }
        return JSONObject().put("type", "choices").put("question", q)
            .put("options", JSONArray(options)).put("recommend", 0)
    }
}
