package com.dalvodex.kimchi

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * 가이드 검증을 위한 테스트 후크.
 * JSON 명령을 실행하고 결과를 cg_test_out 에 남긴다.
 */
object CallGuideHook {

    /** {"do":"...","id":"x",...} 를 실행하고, 결과를 id 와 함께 cg_test_out 에 저장한다. */
    fun run(ctx: Context, raw: String) {
        // Input that is not JSON is dropped without writing any output.
        val j = runCatching { JSONObject(raw) }.getOrNull() ?: return
        val res = runCatching { exec(ctx, j) }
        // An exception from exec becomes an "오류:" text, so every parsed command leaves a result.
        val out = res.exceptionOrNull()?.let { "오류: ${it.message}" } ?: res.getOrNull()
        // The id is echoed so a caller can match the result to its command. Each run overwrites
        // the previous result.
        ctx.getSharedPreferences("kimchi_prefs", Context.MODE_PRIVATE).edit()
            .putString("cg_test_out", JSONObject().put("id", j.optString("id")).put("out", out).toString())
            .apply()
    }

    private fun exec(ctx: Context, j: JSONObject): String = when (j.optString("do")) {
        "push" -> CallGuideSync.push(ctx, true)
        "reset" -> {  // 녹음 학습 + 제안 상태를 비우고, guide 옵션이면 가이드 자신까지 비움
            // Unless "guide" is true, the guide and its hash are kept.
            ctx.getSharedPreferences("kimchi_prefs", Context.MODE_PRIVATE).edit()
                .remove("call_learn").remove("call_learn_seen").remove("call_learn_last_offer")
                .also { if (j.optBoolean("guide")) { it.remove("call_guide"); it.remove("call_guide_hash") } }
                .apply()
            "ok"
        }
        "instruction" -> CallGuideSync.currentInstruction(ctx)
        "inbound" -> {
            // lines: [[bool, 문장], ...] 를 쌍 목록으로 바꿔 handleInbound 를 직접 실행한다
            val lines = j.optJSONArray("lines") ?: JSONArray()
            // Each entry must be a [bool, text] array. A malformed entry throws, and run reports
            // it as an error.
            val seq = (0 until lines.length()).map { lines.getJSONArray(it) }
                .map { it.getBoolean(0) to it.getString(1) }
            val cap = AiTel.handleInbound(ctx, j.optString("from", "01000000000"), j.optInt("sec", 30),
                j.optString("summary"), seq)
            // A null unanswered question is written as an empty string.
            JSONObject().put("kind", cap.kind).put("urgent", cap.urgent).put("q", cap.unanswered ?: "").toString()
        }
        else -> "모르는 명령"
    }
}
